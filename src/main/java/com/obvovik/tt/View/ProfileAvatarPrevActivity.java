/*
 * Shows a large avatar for the contact, group or official account passed in the profileavatar
 * extra. onCreate first shows the avatar bytes already in the ChatItem, or a default image for
 * contacts and groups. For contacts and groups it then looks for a cached large image file named
 * after the icon URL. A cached file is shown at once through imageHandler with message 100;
 * otherwise AvatarDownloadThread fetches the image, writes a PNG to that path and posts the same
 * message. imageHandler and avatarView are static, so posted paths draw into the view of the most
 * recently created instance.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.PhotoViewControl.PhotoView;
import com.obvovik.tt.R;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.TeamInfo;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ProfileAvatarPrevActivity extends BaseActivity
{

    /**
     * Static so that the static imageHandler can reach it; each onCreate replaces it with the new
     * screen's view.
     */
    private static PhotoView avatarView;

    private LinearLayout navMoreLayout;
    private TextView titleView = null;
   
    private ChatItem profile;
    private Context context;

    /**
     * Message 100 (loadImageWhat) carries a file path in obj; the file is decoded and shown only
     * if the path is non-empty and the file exists, and other what values do nothing.
     */
    public static Handler imageHandler = new Handler()
    {

        public void handleMessage(android.os.Message msg)
        {
            String path = msg.obj.toString();
            switch (msg.what)
            {
                case 100:

                    if (!TextUtils.isEmpty(path))
                    {
                        File f = new File(path);
                        if (f.exists())
                        {
                            avatarView.setImageBitmap(BitmapUtil.decodeFileStream(path));
                        }
                    }
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatarpreview);
        context = this;
        avatarView = (PhotoView) findViewById(R.id.avatar_preview);
        avatarView.initialize();
        
        this.titleView = (TextView) findViewById(R.id.txtTitle);
        this.navMoreLayout = (LinearLayout) findViewById(R.id.navmore);
        navMoreLayout.setVisibility(View.GONE);
        Intent in = getIntent();
        if (in != null)
        {
            profile = (ChatItem) in.getSerializableExtra("profileavatar");
            // The type picks one of three branches; any other type leaves the title and image as
            // the layout set them.
            if (profile.type == ChatType.CONTACT.getValue())
            {
                this.titleView.setText("个人头像");
                byte[] imageData = profile.contact.avatar;
                if (imageData != null)
                {

                    // Bytes that fail to decode fall back to the default face, the same as having
                    // no bytes at all.
                    Bitmap bm = BitmapUtil.decodeBytes(imageData);
                    if (bm == null)
                    {
                        Log.e("tt", "ProfileAvatarPrevActivity bitmap is NULL !");
                        Bitmap defaultBitmap = BitmapFactory.decodeResource(ProfileAvatarPrevActivity.this.getResources(), R.drawable.defaultface);
                        avatarView.setImageBitmap(defaultBitmap);
                    }
                    else
                    {
                        avatarView.setImageBitmap(bm);
                    }
                }
                else
                {
                    Bitmap defaultBitmap = BitmapFactory.decodeResource(ProfileAvatarPrevActivity.this.getResources(), R.drawable.defaultface);
                    avatarView.setImageBitmap(defaultBitmap);
                }
               
                // The stored bytes are shown first; the larger cached or downloaded file replaces
                // them when message 100 arrives.
                loadUserAvatar();
            }
            else if (profile.type == ChatType.TEAM.getValue())
            {
            	this.titleView.setText("群聊头像");
                byte[] imageData = profile.team.data;
                if (imageData != null)
                {

                    Bitmap bm = BitmapUtil.decodeBytes(imageData);
                    if (bm == null)
                    {
                        Bitmap defaultBitmap = BitmapFactory.decodeResource(ProfileAvatarPrevActivity.this.getResources(), R.drawable.groupdefault);
                        avatarView.setImageBitmap(defaultBitmap);
                    }
                    else
                    {
                        avatarView.setImageBitmap(bm);
                    }
                }
                else
                {
                    Bitmap defaultBitmap = BitmapFactory.decodeResource(ProfileAvatarPrevActivity.this.getResources(), R.drawable.groupdefault);
                    avatarView.setImageBitmap(defaultBitmap);
                }
                
                loadGroupAvatar();
            }
            else if (profile.type == ChatType.OFFICAL.getValue())
            {
            	// Official accounts only show the bytes already held. Nothing is downloaded and
            	// there is no default image, so missing or undecodable data leaves the view as the
            	// layout set it.
            	this.titleView.setText("公众号头像");
                byte[] imageData = profile.official.data;
                Bitmap bitmap=null;
                if(imageData!=null){
                	bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                }
                if(bitmap==null)
                {
                	Log.e("tt", "ProfileAvatarPrevActivity bitmap is NULL !");
                }
                else
                {
                	avatarView.setImageBitmap(bitmap);
                }
            }

        }
        LinearLayout btnBack = (LinearLayout) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    private void loadUserAvatar()
    {
        // The icon URL is read from the packet's token field and the cache folder from its
        // account; a null packet or an empty token leaves the stored image in place.
        UserInfoPacket upacket = profile.contact.userInfo;
        if (upacket != null)
        {
            int id = upacket.sessionId;
            String iconUrl = upacket.token;
            String account = upacket.account;
            if (!TextUtils.isEmpty(iconUrl))
            {
                String iconImg = iconUrl.substring(iconUrl.lastIndexOf("/") + 1, iconUrl.length());
                int index = iconImg.lastIndexOf(".");
                if (index > 0)
                {
                    String imageName = iconImg.substring(0, index);
                    String filePath = StoragePaths.getAvatarPath(account, imageName);
                    File f = new File(filePath);
                    // A missing file starts a download and an existing one is posted straight
                    // away, so both routes end in the same handler message.
                    if (!f.exists())
                    {
                        AvatarDownloadThread avatarDownloadThread = new AvatarDownloadThread(filePath, iconUrl);
                        avatarDownloadThread.start();
                    }
                    else
                    {
                        Message msg = new Message();
                        msg.what = 100;
                        msg.obj = filePath;
                        imageHandler.sendMessage(msg);
                    }

                }

            }

        }
    }

    private void loadGroupAvatar()
    {
        // Groups use the same naming but store the file under the group id through
        // getRootAvatarPath.
        TeamInfo info = profile.team.config;
        if (info != null)
        {
            int id = info.id;
            String iconUrl = info.icon;
           
            if (!TextUtils.isEmpty(iconUrl))
            {
                String iconImg = iconUrl.substring(iconUrl.lastIndexOf("/") + 1, iconUrl.length());
                int index = iconImg.lastIndexOf(".");
                if (index > 0)
                {
                    String imageName = iconImg.substring(0, index);
                    String filePath = StoragePaths.getRootAvatarPath(String.valueOf(id), imageName);
                    File f = new File(filePath);
                    if (!f.exists())
                    {
                        AvatarDownloadThread avatarDownloadThread = new AvatarDownloadThread(filePath, iconUrl);
                        avatarDownloadThread.start();
                    }
                    else
                    {
                        Message msg = new Message();
                        msg.what = 100;
                        msg.obj = filePath;
                        imageHandler.sendMessage(msg);
                    }

                }

            }
        }
    }
    
    /**
     * Downloads one image URL to a fixed path and tells imageHandler when a file is there.
     */
    public class AvatarDownloadThread extends Thread
    {
        private String filePath;
        private String avatarUrl;

        public AvatarDownloadThread(String filePath, String avatarUrl)
        {
            this.filePath = filePath;
            this.avatarUrl = avatarUrl;
        }

        public void run()
        {
            try
            {
                URL url = new URL(avatarUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // A value of 0 means there is no connect timeout.
                conn.setConnectTimeout(0);
                conn.setDoInput(true);
                conn.connect();
                Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                if (bitmap != null)
                {
                    FileOutputStream fos = new FileOutputStream(filePath);
                    // The image is always stored as PNG, whatever extension the URL had.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                }
                conn.disconnect();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.i("tt", "好友/群组大头像下载异常" + e.toString());
            }
            finally
            {
                // The finally block posts whenever the file exists, even if this download failed,
                // so a file written earlier is still shown.
                File f = new File(filePath);
                if (f.exists())
                {
                    Message msg = new Message();
                    msg.what = 100;
                    msg.obj = filePath;
                    imageHandler.sendMessage(msg);
                }
            }

        }

    }

    /**
     * Same value as the literal 100 used by imageHandler and its senders.
     */
    public static final int loadImageWhat = 100;
}
