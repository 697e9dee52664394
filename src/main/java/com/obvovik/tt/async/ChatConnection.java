/*
 * Keeps one TCP chat connection alive for the signed-in user. A ChatReadThread opens the socket,
 * reads frames that end in byte 3, splits them into packets and posts them to a Handler. The
 * Handler drives a small state machine held in the state field: verify, then download, then sends
 * and their acknowledgements. Each outgoing packet is written on its own ChatSendThread, while two
 * Timers send a heartbeat every 10 seconds and retry pending text and file rows from the local
 * sl_message table every 4 seconds. The fields socket, state, sending, disconnected and the
 * counters are read and changed from the Handler's thread, the timer threads and the socket
 * threads.
 */
package com.obvovik.tt.async;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Services.TTReceiver;
import com.obvovik.tt.Utils.LoginInfoHelper;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.ChatPacket;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.tt.model.FriendType;
import com.obvovik.tt.model.HeaderPacket;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.TeamNotifyType;
import com.obvovik.tt.model.TextPacket;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.CodecUtils;
import com.obvovik.utils.FileUtils;
import com.obvovik.utils.LogUtils;
import com.obvovik.utils.NetworkUtils;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.TimeUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatConnection {

    private static ChatConnection instance = null;

    /**
     * Returns the one shared instance, built on the first call. The Context passed then is kept
     * for broadcasts, system services and stores; contexts passed on later calls are ignored.
     */
    public static ChatConnection getInstance(Context context) {
        if (instance == null) {
            instance = new ChatConnection(context);
        }
        return instance;
    }

    private Context context = null;

    /**
     * stopChat sets this to null, which ends the reader loop and stops the Handler from
     * reconnecting. closeSocket closes it but keeps the reference, so the Handler's error branch
     * still reconnects.
     */
    private Socket socket = null;

    /**
     * Supplies the sender and receiver header fields (title and subject) for every packet, and the
     * version code sent by verifyUser. It must be set before connecting, because the heartbeat and
     * send paths dereference it.
     */
    private TextPacket user;

    /**
     * The single reader thread; startConnect creates a new one only when this is null or no longer
     * alive.
     */
    private ChatReadThread readThread = null;

    /**
     * Counts heartbeats sent without an echo. The heartbeat task sends only when this is 0 and
     * treats a nonzero value on its next tick as a lost connection. A heartbeat echo read by
     * ChatReadThread resets it to 0.
     */
    private int missedHeartbeats = 0;

    private Timer heartbeatTimer;
    private Timer resendTimer;

    public void setUser(TextPacket user) {
        this.user = user;
    }

    public TextPacket getUser() {
        return user;
    }

    /**
     * True only while a socket exists, has connected and is not closed. After closeSocket this
     * turns false even though the reference remains.
     */
    public boolean isConnected() {
        if (socket != null) {
            return socket.isConnected() && !socket.isClosed();
        } else {
            return false;
        }
    }

    /**
     * Handler message codes. errorCode is posted by the reader on a read failure or remote close
     * and lands in the default branch. connectedCode works out to -100 + 200 = 100 and is posted
     * after each successful connect. messageCode carries one decoded packet.
     */
    public final int errorCode = -999;
    public final int failedCode = -100;
    public final int connectedCode = failedCode + 200;
    public final int messageCode = 200;

    /**
     * The heartbeat task restarts the connection only while this is below 5; a successful connect
     * resets it to 0.
     */
    public int reconnectCount = 0;
    /**
     * True while a packet is being built and handed to a send thread; the heartbeat task skips its
     * tick while it is set.
     */
    public boolean sending = false;
    /**
     * Which reply handleResponse expects next, as a MessageType value. verifyUser,
     * sendDownloadRequest, sendMessage and sendReadReceipt set it; stopChat and closeSocket reset
     * it to VERIFYUSERDATA.
     */
    public int state = MessageType.VERIFYUSERDATA.getValue();
    /**
     * reconnect acts only while this is true, and the reader loop exits when it finds the socket
     * null with this set.
     */
    public boolean disconnected = true;
    /**
     * Partial wake lock held from startConnect until stopChat; closeSocket leaves it held across a
     * reconnect.
     */
    PowerManager.WakeLock wakeLock = null;

    /**
     * Restarts only a connection marked disconnected. With a network type other than 0 or -1 it
     * counts the attempt and calls startConnect; otherwise it only broadcasts NETWORK_NOT_CONNECT.
     */
    public void reconnect() {
        if (disconnected) {
            try {
                int net = NetworkUtils.getNetworkType(context);
                if (net != 0 && net != -1) {
                    if (DebugConfig.logEnabled)
                        LogUtils.logInfoAndSave("tt", "重启聊天socket！" + disconnected);
                    reconnectCount++;
                    startConnect();
                } else {
                    Intent oIntent = new Intent("com.obvovik.tt.NETWORK_NOT_CONNECT");
                    context.sendBroadcast(oIntent);
                }
            } catch (Exception ex) {
                Log.i("tt", "重启聊天socket失败！");
                ex.printStackTrace();
            }
        } else {
            Log.w("tt", "聊天socket没有关闭，正在正常运行中...");
        }
    }

    /**
     * Full shutdown: closes and drops the socket, cancels both timers and releases the wake lock.
     * A read blocked on the closed socket then throws and posts errorCode, but the Handler's
     * default branch finds no socket and does not reconnect.
     */
    public void stopChat() {
        if (DebugConfig.logEnabled)
            LogUtils.logInfoAndSave("tt", "开始停止聊天服务stopChat！！！");
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException ex) {
            Log.e("tt", "关闭聊天socket失败！");
            ex.printStackTrace();
        }
        try {
            if (heartbeatTimer != null) {
                heartbeatTimer.cancel();
                heartbeatTimer = null;
            }
        } catch (Exception ex) {
            Log.e("tt", "停止心跳Timer失败！");
            ex.printStackTrace();
        }
        try {
            if (resendTimer != null) {
                resendTimer.cancel();
                resendTimer = null;
            }
        } catch (Exception ex) {
            Log.i("tt", "停止发送成功检测Timer失败！");
            ex.printStackTrace();
        }
        this.disconnected = true;
        this.state = MessageType.VERIFYUSERDATA.getValue();
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    // 关闭socket连接
    public void closeSocket() {
        // Same teardown as stopChat, except that the socket reference and the wake lock are kept.
        // The blocked read in ChatReadThread throws and posts errorCode; the Handler then sees a
        // non-null socket and calls reconnect, so this path forces a new connection.
        if (DebugConfig.logEnabled)
            LogUtils.logInfoAndSave("tt", "开始停止聊天服务closeSocket！！！");
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            Log.e("tt", "关闭聊天socket失败！");
            ex.printStackTrace();
        }
        try {
            if (heartbeatTimer != null) {
                heartbeatTimer.cancel();
                heartbeatTimer = null;
            }
        } catch (Exception ex) {
            Log.e("tt", "停止心跳Timer失败！");
            ex.printStackTrace();
        }
        try {
            if (resendTimer != null) {
                resendTimer.cancel();
                resendTimer = null;
            }
        } catch (Exception ex) {
            Log.e("tt", "停止发送成功检测Timer失败！");
            ex.printStackTrace();
        }
        this.disconnected = true;
        this.state = MessageType.VERIFYUSERDATA.getValue();
    }

    public ChatConnection(Context context) {
        this.context = context;
    }

    /**
     * Marks the connection as wanted. Only when no reader thread is running does it start a new
     * ChatReadThread, which does the actual connect, and swap in a fresh wake lock. If a reader is
     * still alive, the call only clears the two flags.
     */
    public void startConnect() {
        sending = false;
        disconnected = false;

        if (readThread == null || !readThread.isAlive()) {
            readThread = new ChatReadThread();
            readThread.start();

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The earlier lock is released before the field is replaced, so the old one is not
            // left held.
            if (wakeLock != null) {
                wakeLock.release();
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TTChatModule");
            wakeLock.acquire();
        }
    }

    /**
     * Creates the timer once per connection. stopChat and closeSocket cancel and null it, so the
     * next connectedCode message starts a new one.
     */
    private void startHeartbeat() {
        if (heartbeatTimer == null) {
            heartbeatTimer = new Timer();
            scheduleHeartbeat();
        }
    }

    private void scheduleHeartbeat() {
        // Runs at once and then every 10000 ms. A tick sends a heartbeat header only when
        // missedHeartbeats is 0. If it is still nonzero, no echo reset it since the previous tick
        // and the connection is restarted. Nothing happens while sending is true.
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    HeaderPacket hp = new HeaderPacket();
                    hp.tag = AppConfig.hbtTag;
                    hp.sender = user.title;
                    hp.receiver = user.subject;
                    hp.code = MessageType.HEART_BEAT_MSG.getValue();
                    if (!sending) {
                        if (missedHeartbeats > 0) {

                            if (DebugConfig.logEnabled) {
                                LogUtils.logInfoAndSave("tt", "收到聊天心跳包回馈超时，掉线了。。startConnect()" + reconnectCount);
                            }

                            missedHeartbeats = 0;

                            // At most 5 restarts come from here before a successful connect resets
                            // reconnectCount. closeSocket runs either way, and the read failure it
                            // causes makes the Handler's default branch call reconnect.
                            if (reconnectCount < 5) {
                                reconnectCount++;
                                startConnect();
                            }

                            closeSocket();
                        } else {
                            if (DebugConfig.logEnabled)
                                LogUtils.logInfoAndSave("tt", "发送聊天心跳包！");
                            readThread.send(hp.serialize());
                            // Counted as missed until ChatReadThread reads a frame of exactly
                            // HeaderPacket.headerSize() bytes that begins with AppConfig.hbtTag.
                            missedHeartbeats++;
                        }
                    } else {
                        if (DebugConfig.logEnabled) {
                            LogUtils.logInfoAndSave("tt", "聊天正忙。。" + state);
                        }
                    }
                } catch (Exception ex) {
                    if (DebugConfig.logEnabled) {
                        LogUtils.logInfoAndSave("tt", "聊天心跳模块出错。。");
                    }
                    ex.printStackTrace();
                }
            }

        }, 0, 10000);
    }

    /**
     * Created once per connection like the heartbeat timer, and cancelled by stopChat and
     * closeSocket.
     */
    private void startResendTimer() {
        if (resendTimer == null) {
            resendTimer = new Timer();
            scheduleResend();
        }
    }

    /**
     * Every 4000 ms, starting at once: starts an upload for the oldest pending file row, then asks
     * the server about the oldest pending text row. ConfirmMessageServerIdThread is given this
     * class's Handler, whose -2 and 0 branches resend a row or mark it sent by its local id.
     */
    private void scheduleResend() {
        resendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadUnsentFile();

                ChatMessage unsent = loadUnsentMessage();
                if (unsent != null) {
                    // tid is the friend id, type the message type, id the local row id (held in
                    // length) and time the stored send time (held in receiverId). The row id is
                    // also passed to the thread on its own.
                    String partUrl = "?tid=" + unsent.ownerId + "&type=" + unsent.msgType + "&id=" + unsent.length + "&time=" + unsent.receiverId + "&ac=" + AppConfig.currentUser.account + "&sb=1";
                    new ServerRequests.ConfirmMessageServerIdThread(handler, partUrl, unsent.length, false).start();
                }
            }

        }, 0, 4000);
    }

    /**
     * Interprets one decoded packet according to state. Under SENDCHATDATA a packet is only
     * checked for a send acknowledgement, and state then moves to DOWNCHATDATA. Under
     * VERIFYUSERDATA only a reply starting with OK matters; it triggers the download request. In
     * any other state the packet may be a message list or an online notice.
     */
    private void handleResponse(String content) {
        if (this.state == MessageType.SENDCHATDATA.getValue()) {
            //发送聊天数据结果
            if (content.endsWith("</msgok>") || content.endsWith("</msgok>\r\n") || content.endsWith("</msgok>\n")) {
                Log.i("tt", "content end with </msgok>");
                handleSendAck(content);
            }
            this.state = MessageType.DOWNCHATDATA.getValue();
        } else if (this.state == MessageType.VERIFYUSERDATA.getValue()) {
            //验证结果
            if (content == "OK" || content.startsWith("OK")) {
                sendDownloadRequest();
            }
        } else {
            Log.i("tt", "聊天最后一位字符为：" + (int) content.charAt(content.length() - 1));

            // A message list must end with the closing messages tag, optionally followed by CRLF
            // or LF. Any other packet is checked for an online element instead.
            if (content.endsWith("</messages>") || content.endsWith("</messages>\r\n") || content.endsWith("</messages>\n")) {
                List<ChatMessage> messages = MessageStore.parseChatMessages(content, "messages");
                List<ChatMessage> resultMessages = new ArrayList<ChatMessage>();
                if (DebugConfig.logEnabled) {
                    Log.i("tt", "聊天消息列表：" + messages);
                }
                if (messages != null) {
                    if (DebugConfig.logEnabled) {
                        Log.i("tt", "聊天消息条数：" + messages.size());
                    }
                    if (messages.size() > 0) {
                        for (ChatMessage message : messages) {
                            MessageStore ms = MessageStore.getInstance(context);
                            // A message is skipped when the store already holds it (a positive id)
                            // or when its sender is in the blacklist group. Skipped messages are
                            // not saved, forwarded or added to the broadcast list.
                            int findDupId = ms.findDuplicateChatMessage(message);
                            if (findDupId > 0) {
                                continue;
                            }
                            FriendStore fs = FriendStore.getInstance(context);
                            int groupId = fs.getGroupId(message.ownerId);
                            if (groupId == FriendType.BLACKLIST.getValue()) {
                                //黑名单用户
                                continue;
                            }
                            // An unknown sender does not block the message: a broadcast requests
                            // that friend's data, and the message is still saved below.
                            if (fs.findUid(message.ownerId) < 0) {
                                Intent intent = new Intent("com.obvovik.tt.REQUEST_LOCAL_FRIEND_DATA");
                                intent.putExtra("message", message.ownerId);
                                context.sendBroadcast(intent);
                            }
                            // length is reused to carry the local row id returned by the save, and
                            // CHAT_RECEIVED_ACTION receivers get it with the message.
                            message.length = ms.saveChatMessage(message);
                            resultMessages.add(message);

                            // INNER_CHAT_MSG and RED_PACKET_OPENED_MSG messages are saved and
                            // broadcast but not passed to TTReceiver.processCustomMessage.
                            if (message.msgType != MessageType.INNER_CHAT_MSG.getValue() && message.msgType != MessageType.RED_PACKET_OPENED_MSG.getValue()) {

                                String ret;
                                try {
                                    JSONObject json = new JSONObject();
                                    // flag becomes id, ownerId becomes userid and receiverId
                                    // becomes posttime. Red packet and red packet transmit
                                    // messages get fixed text instead of their content.
                                    json.put("id", String.valueOf(message.flag));              //消息id
                                    json.put("userid", String.valueOf(message.ownerId));    //对方uid
                                    if (message.msgType == MessageType.RED_PACKET_MSG.getValue() || message.msgType == MessageType.RED_PACKET_TRANSMIT_MSG.getValue()) {
                                        json.put("message", "您收到了一个消息");  //消息体
                                    } else {
                                        json.put("message", String.valueOf(message.content));  //消息体
                                    }
                                    json.put("posttime", String.valueOf(message.receiverId));       //消息时间
                                    ret = json.toString();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A JSON failure skips only this notification; the message is
                                    // already saved and in the result list.
                                    continue;
                                }

                                Bundle bundle = new Bundle();
                                bundle.putString("MESSAGE_JSON", ret);
                                TTReceiver.processCustomMessage(context, bundle);
                                if (DebugConfig.logEnabled) {
                                    LogUtils.logInfoAndSave("dispatch_message", ret + "dispatch_message in run");
                                }
                            }
                        }

                        // Sent once for each non-empty parsed list, even when every entry was
                        // skipped and the array is empty.
                        Intent intent = new Intent("com.obvovik.tt.CHAT_RECEIVED_ACTION");
                        intent.putExtra("list", resultMessages.toArray());
                        context.sendBroadcast(intent);
                    }
                }
            } else if (content.indexOf("<online ") != -1) {
                Log.i("tt", "收到上下线通知：" + content + ", curUser id:" + AppConfig.currentUser.sessionId);
                ContactItem user = MessageStore.getInstance(context).parseUserStatusXml(content);
                // Only a notice naming the current user's own session id with a positive
                // userInfo.length signs this device out. Cookies are cleared, autoLogin is turned
                // off and saved, settings are dropped, both chat connections are stopped and
                // online_somewhere is broadcast.
                if (user != null && user.userInfo.sessionId == AppConfig.currentUser.sessionId && user.userInfo.length > 0) {
                    Log.i("tt", "收到上下线通知(自己)：" + content);
                    if (AppConfig.currentUserActivity != null) {
                        AppConfig.currentUserActivity = null;
                    }
                    CookieSyncManager.createInstance(context.getApplicationContext());
                    CookieManager.getInstance().removeAllCookie();
                    if (AppConfig.settings != null) {
                        //设置推送状态
                        AppConfig.settings.autoLogin = false;
                        AppConfig.settings.save();
                        AppConfig.settings = null;
                    }
                    //断开聊天连接
                    if (AppConfig.chatService != null) {
                        AppConfig.chatService.stopChat();
                    }
                    //断开群聊天连接
                    if (AppConfig.teamService != null) {
                        AppConfig.teamService.stopTeamChat();
                    }
                    Intent msgIntent = new Intent("com.obvovik.tt.COMMON_STRING_ACTION");
                    msgIntent.putExtra("message", "online_somewhere");
                    context.sendBroadcast(msgIntent);
                }
            }
        }
    }

    /**
     * Each msgok entry carries the local row id in status. The oldest matching outgoing row (same
     * uid, id and type, with recvflag and readed still 0) is marked readed, with the server time
     * from receiverId and the server id from flag. A send-result broadcast then carries the entry
     * with length set to that row id. Entries that match no row are skipped, and one database
     * handle serves all of them.
     */
    private void handleSendAck(String content) {
        List<ChatMessage> messages = MessageStore.parseChatMessages(content, "msgok");

        if (messages != null && messages.size() > 0) {
            SQLiteDatabase oDb = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
            ChatMessage msg;

            // The same Intent is reused; each send replaces its object extra before broadcasting.
            Intent intent = new Intent("com.obvovik.tt.CHAT_SEND_RESULT_RECEIVED_ACTION");
            for (int i = 0; i < messages.size(); i++) {
                msg = messages.get(i);
                String getMsgSql = "SELECT [id] FROM [sl_message]"
                        + " WHERE [uid]=" + msg.ownerId
                        + " AND [id]=" + msg.status
                        + " AND [msgtype]=" + msg.msgType
                        + " AND [recvflag]=0 AND [readed]=0"
                        + " ORDER BY [time] ASC limit 1";
                if (DebugConfig.logEnabled) {
                    Log.i("tt", "msgok get msgid sql:" + getMsgSql);
                }
                int sendId = -1;
                Cursor cr = oDb.rawQuery(getMsgSql, null);
                if (cr.moveToNext()) {
                    sendId = cr.getInt(cr.getColumnIndex("id"));
                }
                cr.close();
                if (DebugConfig.logEnabled)
                    Log.i("tt", "msgok get msgid:" + sendId);
                if (sendId > 0) {
                    String sql = "UPDATE [sl_message]"
                            + " SET [readed]=1,[time]=" + msg.receiverId
                            + ", [serverid]=" + msg.flag
                            + " WHERE [id]=" + sendId;
                    oDb.execSQL(sql);
                    msg.length = sendId;
                    intent.putExtra("object", msg);
                    context.sendBroadcast(intent);
                }
            }
            oDb.close();
        }
    }

    /**
     * Sends a read receipt naming fromUid, toUid and the message id in the content field. Setting
     * state to SENDREADEDDATA sends the next reply to the general branch of handleResponse. Does
     * nothing when there is no socket.
     */
    public void sendReadReceipt(int fromUid, int toUid, String messageId) {
        if (socket == null) {
            return;
        }
        sending = true;
        state = MessageType.SENDREADEDDATA.getValue();

        ChatPacket cp = new ChatPacket();

        cp.header.tag = AppConfig.msgTag;
        cp.header.sender = user.title;
        cp.header.receiver = user.subject;
        cp.header.code = state;

        cp.message = new ChatMessage();
        cp.message.ownerId = fromUid;
        cp.message.receiverId = toUid;
        cp.message.content = messageId;

        try {
            Log.i("tt", "发送聊天已读消息");
            readThread.send(cp.serialize());
        } catch (IOException ex) {
            Log.i("tt", "发送聊天已读消息失败了：" + fromUid);
            ex.printStackTrace();
        }
        sending = false;
    }

    /**
     * Returns false only when there is no socket. Otherwise it returns true: the packet is
     * serialized here but written later on a ChatSendThread, so neither a write failure nor a
     * logged serialize failure changes the result. State becomes SENDCHATDATA so that the next
     * reply is read as an acknowledgement.
     */
    public boolean sendMessage(ChatMessage m) {
        boolean result = false;
        if (socket == null) {
            return false;
        }
        sending = true;
        result = true;
        state = MessageType.SENDCHATDATA.getValue();

        ChatPacket cp = new ChatPacket();

        cp.header.tag = AppConfig.msgTag;
        cp.header.sender = user.title;
        cp.header.receiver = user.subject;
        cp.header.code = state;

        cp.message = m;

        try {
            Log.i("tt", "发送聊天消息");
            readThread.send(cp.serialize());
        } catch (IOException ex) {
            if (DebugConfig.logEnabled)
                LogUtils.logInfoAndSave("tt", "发送聊天消息失败了：" + ex.toString() + "=>" + m.content);
            ex.printStackTrace();
        }
        sending = false;
        return result;
    }

    /**
     * Runs after the server answers OK to verifyUser. Only the header is written, with code
     * DOWNCHATDATA, and state stays DOWNCHATDATA so later packets reach the general branch of
     * handleResponse.
     */
    private void sendDownloadRequest() {
        if (socket == null) {
            return;
        }
        sending = true;
        this.state = MessageType.DOWNCHATDATA.getValue();

        ChatPacket cp = new ChatPacket();

        cp.header.tag = AppConfig.msgTag;
        cp.header.sender = user.title;
        cp.header.receiver = user.subject;
        cp.header.code = state;

        try {
            Log.i("tt", "发送下载聊天数据请求");
            readThread.send(cp.header.serialize());
        } catch (Exception ex) {
            Log.i("tt", "发送下载聊天数据请求失败了：");
            ex.printStackTrace();
        }
        sending = false;
    }

    /**
     * First packet after each connect: a header whose code is user.version rather than a
     * MessageType. State is VERIFYUSERDATA, so handleResponse waits for a reply starting with OK.
     */
    private void verifyUser() {
        if (socket == null) {
            return;
        }
        sending = true;
        this.state = MessageType.VERIFYUSERDATA.getValue();

        ChatPacket cp = new ChatPacket();

        cp.header.tag = AppConfig.msgTag;
        cp.header.sender = user.title;
        cp.header.receiver = user.subject;
        cp.header.code = user.version;
        if (DebugConfig.logEnabled)
            LogUtils.logInfoAndSave("tt", "verifyUser:" + cp.header.sender + "," + cp.header.receiver);
        if (DebugConfig.logEnabled)
            LogUtils.logInfoAndSave("tt", "verifyUser:" + CodecUtils.bytesToHex(cp.header.serialize()));

        readThread.send(cp.header.serialize());
        sending = false;
    }

    // 读取最先发送的一条聊天消息
    private ChatMessage loadUnsentMessage() {
        ChatMessage object = null;
        try {
            SQLiteDatabase oDb = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
            int nowTime = TimeUtils.getCurrentTimestamp();
            // Selects the oldest outgoing text row still pending (recvflag 0, readed 0, shouldwait
            // 0) whose time lies within the last 24 hours and at least 2 seconds back. With now =
            // 100000 the window is 13600 <= time < 99998. Any failure is logged and null is
            // returned.
            String sql = "SELECT * FROM [sl_message] WHERE [recvflag]=0 AND [readed]=0 AND [shouldwait]=0 AND [time]>=" + (nowTime - 24 * 3600) + " AND [time]<" + (nowTime - 2) + " ORDER BY time ASC limit 1";

            Cursor cr = oDb.rawQuery(sql, null);
            if (cr.moveToNext()) {
                object = new ChatMessage();
                object.length = cr.getInt(cr.getColumnIndex("id")); // 主键id
                object.ownerId = cr.getInt(cr.getColumnIndex("uid"));   // 好友id
                object.content = cr.getString(cr.getColumnIndex("content")); // 消息内容
                object.receiverId = cr.getInt(cr.getColumnIndex("time"));   //时间
                object.msgType = cr.getInt(cr.getColumnIndex("msgtype"));   //消息类型
                object.incoming = false;
            }
            cr.close();
            oDb.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return object;
    }

    // 读取最先发送的一条文件
    private ChatMessage loadUnsentFile() {
        ChatMessage object = null;
        try {
            SQLiteDatabase oDb = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
            int nowTime = TimeUtils.getCurrentTimestamp();
            // Same window as loadUnsentMessage, but for rows with shouldwait 1, whose localfile
            // column names the file to upload. progress 1 marks the returned object as uploading.
            String sql = "SELECT * FROM [sl_message] WHERE [recvflag]=0 AND [readed]=0 AND [shouldwait]=1 AND [time]>=" + (nowTime - 24 * 3600) + " AND [time]<" + (nowTime - 2) + " ORDER BY time ASC limit 1";
            Cursor cr = oDb.rawQuery(sql, null);
            if (cr.moveToNext()) {
                object = new ChatMessage();
                object.length = cr.getInt(cr.getColumnIndex("id")); // 主键id
                object.ownerId = cr.getInt(cr.getColumnIndex("uid"));   // 好友id
                object.content = cr.getString(cr.getColumnIndex("content")); // 消息内容
                object.receiverId = cr.getInt(cr.getColumnIndex("time"));   //时间
                object.msgType = cr.getInt(cr.getColumnIndex("msgtype"));   //消息类型
                object.incoming = false;
                object.progress = 1;
                object.fileName = cr.getString(cr.getColumnIndex("localfile"));
            }
            cr.close();
            oDb.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (object != null) {
            final String authToken = com.obvovik.jsapi.core.JsBridgeHandlers.getCureToken(context);
            final ChatMessage uploadMessage = object;
            String filePath;
            // Photo messages store a name resolved in the user's cache directory; other types
            // store a full path. When the file is missing nothing is uploaded, but the row is
            // still returned.
            if (uploadMessage.msgType == MessageType.PHOTO_CHAT_MSG.getValue()) {
                filePath = StoragePaths.getCacheFilePath(uploadMessage.fileName, AppConfig.currentUser.account);
            } else {
                filePath = uploadMessage.fileName;
            }
            if (FileUtils.fileExists(filePath)) {
                final File file = new File(filePath);
                final String fileName = file.getName();
                final byte[] fileData = FileUtils.readBytes(file);
                final long fileSize = file.length();
                new ServerRequests.UploadFileThread(new ServerRequests.ResultCallback() {
                    @Override
                    public void onSuccess(int type, String result) {
                        try {
                            // The server's ResponseData value is taken as the file URL. The row's
                            // content becomes JSON holding the old content as filename, the byte
                            // size and that URL, with progress reset to 0. A failure leaves the
                            // row unchanged, so a later tick selects it again.
                            String url = new JSONObject(result).optString("ResponseData");
                            JSONObject json = new JSONObject();
                            json.put("filename", uploadMessage.content);
                            json.put("filesize", fileSize);
                            json.put("url", url);
                            uploadMessage.content = json.toString();
                            uploadMessage.progress = 0;
                            MessageStore.getInstance(context).updateChatMessageContent(uploadMessage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String data) {
                    }
                }, authToken, fileName, fileData).start();
            }
        }
        return object;
    }

    /**
     * Loads one row by local id into the reused ChatMessage fields: length holds the id,
     * receiverId the time, status recvclientid and timestamp innermsg. Returns null when the row
     * is missing or any step throws.
     */
    private ChatMessage loadMessage(int id, boolean isParseContent) {
        ChatMessage object = null;
        try {
            SQLiteDatabase oDb = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
            String sql = "SELECT * FROM [sl_message] WHERE id=" + id;

            Cursor cr = oDb.rawQuery(sql, null);
            if (cr.moveToNext()) {
                object = new ChatMessage();
                object.length = cr.getInt(cr.getColumnIndex("id")); // 主键id
                object.ownerId = cr.getInt(cr.getColumnIndex("uid"));   // 好友id
                object.content = cr.getString(cr.getColumnIndex("content")); // 消息内容
                object.receiverId = cr.getInt(cr.getColumnIndex("time"));   //时间
                object.msgType = cr.getInt(cr.getColumnIndex("msgtype"));   //消息类型
                object.incoming = false;
                object.status = cr.getInt(cr.getColumnIndex("recvclientid"));   //状态
                object.timestamp = cr.getInt(cr.getColumnIndex("innermsg"));
                object.sender.dealFlag = cr.getInt(cr.getColumnIndex("dealflag"));
                String dealId = cr.getString(cr.getColumnIndex("dealid"));
                String dealUrl = cr.getString(cr.getColumnIndex("dealurl"));
                if (dealId != null) object.sender.dealId = dealId;
                if (dealUrl != null) object.sender.dealUrl = dealUrl;
                // With isParseContent set, an opened red packet notice takes its text from
                // buildRedPacketText; an empty result keeps the stored content.
                if (isParseContent) {
                    String newContent = buildRedPacketText(object);
                    if (!TextUtils.isEmpty(newContent)) {
                        object.content = newContent;
                    }
                }
            }
            cr.close();
            oDb.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return object;
    }

    private String buildRedPacketText(ChatMessage object) {
        String ret = "";
        // Returns text only for RED_PACKET_OPENED_MSG rows whose dealFlag is RPOPENED, and an
        // empty string otherwise.
        if (object.msgType == MessageType.RED_PACKET_OPENED_MSG.getValue() && object.sender.dealFlag == TeamNotifyType.RPOPENED.getValue()) {
            //抢红包通知
            ret += AppConfig.currentUser.nickname + "领取了您的红包";
        }
        return ret;
    }

    /**
     * Takes the user from AppConfig.chatService when one is set, otherwise from the saved login
     * info for the current account. It then starts UserLoadThread with user.subject as its version
     * argument and this Handler. Nothing starts when no user is found.
     */
    public void reloadUserData() {
        if (AppConfig.chatService != null) {
            user = AppConfig.chatService.getUser();
        } else {
            user = LoginInfoHelper.getUserByName(context, AppConfig.currentUser.account);
        }
        if (user != null) {
            String version = user.subject;
            ServerRequests.UserLoadThread oThread = new ServerRequests.UserLoadThread(handler, version, null);
            oThread.start();
        }
    }

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * constructed this object. Every branch below runs there, one message at a time.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String s = msg.obj.toString();

            switch (msg.what) {
                // Resend request for the local row id in obj. The message is resent only when its
                // stored time is more than 10 seconds old, after the time is reset and resendnums
                // is incremented. With stored time 985 and now 1000, the gap of 15 exceeds 10, so
                // it is resent and stamped 1000. A non-numeric or non-positive id is ignored.
                case -2: {
                    int msgid = 0;
                    try {
                        msgid = Integer.parseInt(msg.obj.toString());
                    } catch (Exception e) {

                    }
                    if (msgid > 0) {
                        int nowTime = TimeUtils.getCurrentTimestamp();
                        ChatMessage sentMessage = loadMessage(msgid, true);
                        if (sentMessage != null && nowTime - sentMessage.receiverId > 10) {
                            // 超过10秒，先更新下时间，然后重发
                            SQLiteDatabase oDb = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
                            oDb.execSQL("UPDATE [sl_message] SET [time]=" + nowTime
                                    + ",[resendnums]=[resendnums]+1 WHERE [id]=" + msgid);
                            oDb.close();

                            ChatConnection.this.sendMessage(sentMessage);
                        }
                    }
                }
                break;

                // Marks the row as sent (readed 1, current time) and broadcasts the reloaded
                // message. status is copied from length, so both fields hold the row id.
                case 0: {
                    int msgid = 0;
                    try {
                        msgid = Integer.parseInt(msg.obj.toString());
                    } catch (Exception e) {
                    }
                    if (msgid > 0) {
                        SQLiteDatabase oDb = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
                        String sql = "UPDATE [sl_message] SET [readed]=1,[time]=" + TimeUtils.getCurrentTimestamp()
                                + " WHERE [id]=" + msgid;
                        oDb.execSQL(sql);
                        oDb.close();

                        ChatMessage dataObject = loadMessage(msgid, false);
                        if (dataObject == null) {
                            break;
                        }

                        dataObject.status = dataObject.length;

                        Intent intent = new Intent("com.obvovik.tt.CHAT_SEND_RESULT_RECEIVED_ACTION");
                        intent.putExtra("object", dataObject);
                        context.sendBroadcast(intent);
                    }
                    break;
                }
                // After each connect: send the verify header, make sure the heartbeat and resend
                // timers exist and start a SyncThread. The timers are created only when absent, so
                // repeated connects do not stack them.
                case connectedCode: {
                    if (DebugConfig.logEnabled)
                        LogUtils.logInfoAndSave("tt", "聊天服务端连接成功：" + s);

                    verifyUser();
                    startHeartbeat();
                    startResendTimer();

                    ServerRequests.SyncThread syncThread = new ServerRequests.SyncThread();
                    syncThread.start();
                }
                break;
                // One non-heartbeat packet; the end broadcast follows every messageCode message
                // after handling.
                case messageCode: {
                    handleResponse(s);
                    // 广播，可以标志着上次消息已经接收结束
                    Intent oIntent = new Intent("com.obvovik.tt.MESSAGE_RRESHEN_CONNECT_END");
                    context.sendBroadcast(oIntent);
                }
                break;
                // 7000 goes through handleResponse like messageCode, but sends no end broadcast.
                case 7000: {
                    handleResponse(s);
                }
                break;
                // errorCode and any other unhandled code land here. The connection is marked
                // disconnected, and unless stopChat already dropped the socket, reconnect runs. It
                // starts a fresh reader because readThread is cleared.
                default: {

                    if (DebugConfig.logEnabled)
                        LogUtils.logInfoAndSave("tt", "聊天服务端连接异常,或是正常主动退出！Sock：" + socket);
                    disconnected = true;

                    if (socket != null) {
                        // The read thread posts this just before it ends, so it is not reused.
                        readThread = null;
                        reconnect();
                    }
                }
                break;
            }

        }
    };

    /**
     * Writes one buffer on its own thread, so callers on the Handler or timer threads do not wait
     * for the socket write. The stream is the one captured when the send was requested.
     */
    public class ChatSendThread extends Thread {
        private byte[] buffer = null;
        private OutputStream out = null;

        //构造方法
        public ChatSendThread(byte buf[], OutputStream ot) {
            buffer = buf;
            out = ot;
        }

        @Override
        public void run() {
            if (DebugConfig.logEnabled)
                LogUtils.logInfoAndSave("tt", "start ChatSendThread");
            try {
                if (socket != null) {
                    out.write(buffer);
                } else {
                    if (DebugConfig.logEnabled)
                        LogUtils.logInfoAndSave("tt", "聊天服务连接不正确！ connect()");
                    // With no socket, this buffer is not written; a connect is attempted on this
                    // send thread instead.
                    readThread.connect();
                }
            } catch (Exception ex) {
                Log.i("tt", "聊天服务数据发送失败！！" + state + ex.toString());
                ex.printStackTrace();
            } finally {
                Log.i("tt", "聊天服务数据发送完毕");
            }
        }
    }

    /**
     * Owns the socket streams and runs the receive loop. ChatSendThread also calls its connect
     * when the socket is missing.
     */
    public class ChatReadThread extends Thread {
        private BufferedInputStream input = null;
        private OutputStream output = null;

        //构造方法
        public ChatReadThread() {
        }

        /**
         * 向服务器发送数据
         *
         * @param buffer 二进制数据
         */
        public void send(byte[] buffer) {
            // Every send starts a new ChatSendThread bound to the output stream of the current
            // socket.
            ChatSendThread sendThread = new ChatSendThread(buffer, output);
            sendThread.start();
        }

        /**
         * Counts connect attempts; it is reset when a whole frame is a heartbeat echo. After more
         * than 5 failing attempts, connect gives up through stopChat.
         */
        private int retryCount = 0;

        /**
         * 连接到服务器
         */
        public void connect() {
            try {
                int net = NetworkUtils.getNetworkType(context);
                // Broadcasts either that a connect is starting or that the network is down, but
                // tries to connect in both cases. Any previous socket and input are closed first.
                if (net != 0 && net != -1) {
                    Intent intent = new Intent("com.obvovik.tt.MESSAGE_RRESHEN_CONNECT_START");
                    context.sendBroadcast(intent);
                } else {
                    Intent oIntent = new Intent("com.obvovik.tt.NETWORK_NOT_CONNECT");
                    context.sendBroadcast(oIntent);
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
                if (input != null) {
                    input.close();
                    input = null;
                }
                retryCount++;

                socket = new Socket(AppConfig.serverIpChat, AppConfig.filePort);
                socket.setKeepAlive(true);
                // A read that waits 30 seconds with no data throws SocketTimeoutException. It is
                // an IOException but not a SocketException, so run reports it as errorCode through
                // its IOException branch.
                socket.setSoTimeout(30 * 1000);
                input = new BufferedInputStream(new DataInputStream(socket.getInputStream()));
                output = socket.getOutputStream();
                Message m = new Message();
                m.what = connectedCode;
                m.obj = "连接成功";
                // Posting connectedCode lets the Handler send the verify header and start the
                // timers; the counters below then restart from 0.
                handler.sendMessage(m);

                sending = false;
                reconnectCount = 0;
                missedHeartbeats = 0;
                disconnected = false;
            } catch (UnknownHostException e) {
                //需要重新获取
                LogUtils.logInfoAndSave("tt", "聊天连接错误UnknownHostException 重新获取:" + e.toString());
                try {
                    // On failure, wait 2 seconds and call connect again recursively. retryCount
                    // grows on each attempt, so starting from 0 the sixth failure makes it 6 > 5,
                    // and stopChat ends the connection.
                    if (retryCount > 5) {
                        stopChat();
                    } else {
                        Thread.sleep(2000);
                        connect();
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            } catch (IOException e) {
                LogUtils.logInfoAndSave("tt", retryCount + "聊天连接服务器io错误" + e.toString());
                //需要重新获取
                try {
                    if (retryCount > 5) {
                        stopChat();
                    } else {
                        Thread.sleep(2000);
                        connect();
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            } catch (Exception e) {
                LogUtils.logInfoAndSave("tt", retryCount + "聊天连接服务器错误Exception" + e.toString());
                try {
                    if (retryCount > 5) {
                        stopChat();
                    } else {
                        Thread.sleep(2000);
                        connect();
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        /**
         * Connects once, then reads frames in a loop. A frame ends when a read returns a chunk
         * whose last byte is 3; that byte is dropped, and the bytes before it, plus earlier
         * chunks, form the frame. A frame of exactly the header size starting with the heartbeat
         * tag is an echo. Any other frame is split into packets, and each non-heartbeat packet is
         * posted as messageCode.
         */
        @Override
        public void run() {

            if (DebugConfig.logEnabled)
                LogUtils.logInfoAndSave("tt", "start thread --> connect()");
            connect();

            String s;
            ByteArrayOutputStream byteBuffer;
            ByteArrayOutputStream slicedBuffer;
            byte[] buf;
            int len;
            boolean keep;

            try {
                byteBuffer = new ByteArrayOutputStream();
                buf = new byte[1024 * 40];
                keep = true;

                while (keep) {
                    byteBuffer.reset();
                    if (socket != null) {
                        while (keep) {
                            len = input.read(buf);// 从socket输入流中接收数据
                            // A read of -1 means the peer closed. If stopChat already nulled the
                            // socket, the loop just ends; otherwise closeSocket and errorCode hand
                            // the reconnect to the Handler.
                            if (len <= -1) { // 输入流结束标志
                                if (socket == null) {
                                    if (DebugConfig.logEnabled)
                                        LogUtils.logInfoAndSave("tt", "聊天连接主动断开！返回的是：" + len);
                                } else {
                                    if (DebugConfig.logEnabled)
                                        LogUtils.logInfoAndSave("tt", "startConnect() 聊天远程服务器连接跳出！返回的是：" + len);
                                    reconnectCount++;
                                    // socket close; the handler then reconnects
                                    closeSocket();
                                    handler.sendMessage(handler.obtainMessage(errorCode, "聊天远程服务器断开"));
                                }
                                keep = false;
                                break;
                            } else {
                                // Only the last byte of each chunk is checked, so a 3 in the
                                // middle of a chunk does not end the frame here; the split below
                                // handles those.
                                if (buf[len - 1] == 3) { // 判断是否接收完成
                                    byteBuffer.write(buf, 0, len - 1);
                                    if (DebugConfig.logEnabled)
                                        LogUtils.logInfoAndSave("tt", "聊天收到结束符号了！");
                                    break;
                                } else {
                                    byteBuffer.write(buf, 0, len);
                                }
                            }
                        }

                        // 按照GB2312 方式将二进制数据转换为字符串
                        s = new String(byteBuffer.toByteArray(), "GB2312");
                        if (DebugConfig.logEnabled)
                            LogUtils.logInfoAndSave("tt", "收到的聊天服务端内容-1:" + s + "\r\n" + CodecUtils.bytesToHex(byteBuffer.toByteArray()));
                        // The frame is decoded as GB2312. An echo that is the whole frame resets
                        // both missedHeartbeats and retryCount.
                        if (byteBuffer.size() == HeaderPacket.headerSize() && s.startsWith(AppConfig.hbtTag)) {
                            if (DebugConfig.logEnabled)
                                LogUtils.logInfoAndSave("tt", "收到聊天心跳包确认，谢天谢地，我还活着。。");
                            missedHeartbeats = 0;
                            retryCount = 0;
                        } else {

                            //拆包
                            byte[] body = byteBuffer.toByteArray();
                            slicedBuffer = new ByteArrayOutputStream();
                            List<byte[]> packets = new ArrayList<byte[]>();
                            // Splits the frame at each byte 3 and drops one 0 directly after it.
                            // For bytes A B 3 0 C D this yields A B and then C D; the last packet
                            // is added when the final byte is reached.
                            for (int i = 0; i < body.length; i++) {
                                if (body[i] == 3) {
                                    // A 3 at index 2 or later that follows byte 0xe7 is kept as
                                    // data instead of splitting.
                                    if (i > 1 && body[i - 1] == (byte) 0xe7) {
                                        slicedBuffer.write(body[i]);
                                        continue;
                                    }
                                    packets.add(slicedBuffer.toByteArray());
                                    slicedBuffer.reset();
                                    if (i < body.length - 1 && body[i + 1] == 0) {
                                        //\x0003\x0000 结束符，跳过\x0000
                                        i++;
                                    }
                                } else {
                                    slicedBuffer.write(body[i]);
                                }
                                // Adds the trailing bytes that had no closing 3 as a final packet.
                                if (i == body.length - 1 && slicedBuffer.size() > 0) {
                                    packets.add(slicedBuffer.toByteArray());
                                }
                            }
                            for (byte[] p : packets) {
                                s = new String(p, "GB2312");
                                if (DebugConfig.logEnabled)
                                    LogUtils.logInfoAndSave("tt", "收到的聊天服务端内容:" + CodecUtils.bytesToHex(p));
                                if (DebugConfig.logEnabled)
                                    LogUtils.logInfoAndSave("tt", "处理粘包后得到的内容：" + p.length + "," + HeaderPacket.headerSize() + ":" + s);
                                // A heartbeat echo inside a split frame resets only
                                // missedHeartbeats, not retryCount.
                                if (p.length == HeaderPacket.headerSize() && s.startsWith(AppConfig.hbtTag)) {
                                    if (DebugConfig.logEnabled)
                                        LogUtils.logInfoAndSave("tt", "收到聊天心跳包确认，谢天谢地，我还活着。。");
                                    missedHeartbeats = 0;
                                } else {
                                    if (DebugConfig.logEnabled)
                                        LogUtils.logInfoAndSave("tt", "收到非心跳聊天数据：[" + state + "]" + s);

                                    Message m = new Message();
                                    m.what = messageCode;
                                    m.obj = s;
                                    handler.sendMessage(m);
                                }
                            }
                        }
                    } else {
                        // stopChat, also after the connect attempts run out, ends the thread
                        if (disconnected) {
                            break;
                        }
                        if (DebugConfig.logEnabled)
                            LogUtils.logInfoAndSave("tt", "msock is null connect()");
                        try {
                            // With no socket and a connection still wanted, another connect is
                            // tried every 2 seconds.
                            Thread.sleep(2000);
                            connect();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (UnknownHostException e) { //连接错误处理
                LogUtils.logInfoAndSave("tt", "连接错误UnknownHostException");
                // Each of these catch branches posts errorCode and lets the thread end, leaving
                // the Handler to decide whether to reconnect.
                Message m = new Message();
                m.what = errorCode;
                m.obj = "Socket未知的服务器主机！";
                handler.sendMessage(m);
            } catch (SocketException e) {
                LogUtils.logInfoAndSave("tt", "Socket异常，返回的是：" + socket + ",MSG:" + e.toString());
                Message m = new Message();
                m.what = errorCode;
                m.obj = "网络套字节错误";
                handler.sendMessage(m);
            } catch (IOException e) {
                LogUtils.logInfoAndSave("tt", "网络/IO错误");
                Message m = new Message();
                m.what = errorCode;
                m.obj = "网络/IO错误";
                handler.sendMessage(m);
            } catch (Exception e) {
                LogUtils.logInfoAndSave("tt", "Socket未知错误");
                Message m = new Message();
                m.what = errorCode;
                m.obj = "Socket未知错误";
                handler.sendMessage(m);
            }
        }
    }
}
