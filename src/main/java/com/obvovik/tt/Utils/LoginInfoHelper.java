/*
 * Keeps the saved logins in the private SharedPreferences file SETTING_Infos under the key
 * "members". They are stored as one Java-serialized String of comma-separated "title/subject"
 * entries, Base64-encoded. get decodes that string and splits it into TextPacket objects, and
 * every other method starts from get. save depends on checkUser to rebuild the static
 * memberBaseInfos list with the new entry at the end, then rewrites the whole string from that
 * list. remove writes a filtered copy back in the same format.
 */
package com.obvovik.tt.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.tt.model.TextPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * 登录用户信息本地保存帮助类
 */
public class LoginInfoHelper {

    public static final String SETTING_INFOS = "SETTING_Infos";

    /**
     * Working list that checkUser, save and getUserByName each replace with a fresh result of get,
     * so it only reflects the latest such call.
     */
    private static List<TextPacket> memberBaseInfos = new ArrayList<>();

    /**
     * Returns null when the key is absent or empty, or when the decoded string is empty. If a
     * caught exception interrupts reading, the list built so far is returned. Each entry is split
     * on "/" into title (first part) and subject (second part).
     */
    public static List<TextPacket> get(Context context) {
        List<TextPacket> result = new ArrayList<>();
        SharedPreferences pre = context.getSharedPreferences(SETTING_INFOS, Context.MODE_PRIVATE);
        String multiUser = pre.getString("members", "");
        if (TextUtils.isEmpty(multiUser)) {
            return null;
        } else {
            // The stored value is decoded by Base64.decodeBase64 and then read back as one serialized String,
            // matching what save and remove write with Base64.encodeBase64.
            byte[] base64 = Base64.decodeBase64(multiUser.getBytes());

            ByteArrayInputStream bais= new ByteArrayInputStream(base64);
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(bais);
                String str = (String) ois.readObject();
                if(!TextUtils.isEmpty(str)){
                    // A string without a comma holds one entry: "u1/s1" gives one packet, while
                    // "u1/s1,u2/s2" gives two in stored order.
                    if (str.contains(",")){
                        String[] items = str.split(",");

                        for (String item : items) {
                            TextPacket packet = new TextPacket();
                            String[] infos = item.split("/");
                            packet.title = infos[0];
                            packet.subject = infos[1];
                            // remark is not stored; it is filled in from the device manufacturer
                            // on every read.
                            packet.remark = "android-" + Build.MANUFACTURER;
                            result.add(packet);
                        }
                    }else{
                        TextPacket packet = new TextPacket();
                        String[] infos = str.split("/");
                        packet.title = infos[0];
                        packet.subject = infos[1];
                        packet.remark = "android-" + Build.MANUFACTURER;
                        result.add(packet);
                    }
                }else {
                    return null;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (EOFException e) {
                Log.i("tt", "读取用户登录数据已到达文件结尾.");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 根据title删除用户登录信息
     */
    public static void remove(Context context, String title) {
        // When nothing is stored there is nothing to remove, and the preferences are left
        // untouched.
        List<TextPacket> packets = get(context);
        if (packets != null && packets.size() > 0) {
            for (int i = 0; i < packets.size(); i++) {
                if (packets.get(i).getTitle().equals(title))
                    packets.remove(i);
            }

            // Joins the remaining entries with commas in list order, so [u1/s1, u2/s2] becomes
            // "u1/s1,u2/s2". An empty list stores an empty string, which get then reports as null.
            String MultiMembers = "";
            for (TextPacket option : packets) {
                String userStr = option.title + "/" + option.subject;
                if (MultiMembers != "") {
                    userStr = MultiMembers + "," + userStr;
                }
                MultiMembers = userStr;
            }

            ByteArrayOutputStream baos= new ByteArrayOutputStream();
            ObjectOutputStream oos;
            String userBase64 = null;
            try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(MultiMembers);
                userBase64 = new String(Base64.encodeBase64(baos.toByteArray()));

                SharedPreferences pre = context.getSharedPreferences(SETTING_INFOS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pre.edit();
                editor.putString("members", userBase64);
                // If serialization throws an IOException, the write is skipped and the old stored
                // value stays.
                editor.commit();
            } catch (IOException e) {
            }
        }
    }

    public static void save(Context context,String title,String subject){
        // Must run first, because it reloads memberBaseInfos and moves this login to the end. For
        // example, with "u1/s1,u2/s2" stored, save(ctx, "u1", "s9") stores "u2/s2,u1/s9".
        checkUser(context, title, subject);

        String members = "";
        for (TextPacket option : memberBaseInfos) {
            String userStr = option.title + "/" + option.subject;
            if (members != "") {
                userStr = members + "," + userStr;
            }
            members = userStr;
        }

        String userBase64=null;
        ByteArrayOutputStream baos= new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(members);
            userBase64 = new String(Base64.encodeBase64(baos.toByteArray()));

            SharedPreferences pre = context.getSharedPreferences(SETTING_INFOS,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pre.edit();
            editor.putString("members",userBase64);
            editor.commit();
        } catch (IOException e) {
        }
    }

    /**
     * 检查用户是否已经存在，存在则删除；插入最新的用户信息
     */
    public static void checkUser(Context context,String title,String subject){
        // Only the first entry with a matching title is dropped before the new one is appended.
        memberBaseInfos = get(context);
        if (memberBaseInfos != null) {
            int idx = -1;
            if (memberBaseInfos.size() > 0) {
                for (int i = 0; i < memberBaseInfos.size(); i++) {
                    if (memberBaseInfos.get(i).getTitle().equals(title)) {
                        idx = i;
                        break;
                    }
                }
            }
            if (idx >= 0) {
                memberBaseInfos.remove(idx);
            }

            TextPacket packet = new TextPacket();
            packet.title = title;
            packet.subject = subject;
            memberBaseInfos.add(packet);
        } else {
            // get returned null because nothing is stored, so the list starts with only this
            // login.
            memberBaseInfos = new ArrayList<TextPacket>();

            TextPacket packet = new TextPacket();
            packet.title = title;
            packet.subject = subject;
            memberBaseInfos.add(packet);
        }
    }

    /**
     * 通过用户名获取在手机上保存用户信息
     * @param title 所输入的用户名
     */

    public static TextPacket getUserByName(Context context,String title){
        // Returns the first stored entry whose title matches, including the remark set by get.
        // Returns null when nothing matches or nothing is stored.
        memberBaseInfos = get(context);
        if (memberBaseInfos != null) {
            if (memberBaseInfos.size() > 0) {
                for (int i = 0; i < memberBaseInfos.size(); i++) {
                    if (memberBaseInfos.get(i).getTitle().equals(title)) {
                        return memberBaseInfos.get(i);
                    }
                }
            }
        }
        return null;
    }
}
