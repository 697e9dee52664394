/*
 * Shows the profile of a team the current user has not joined yet and lets them join it. Started
 * with a "teamid" extra, it jumps straight to ChatTeamActivity when the stored join status is 1.
 * Otherwise, background threads report to one main-thread Handler: team details (message 10) are
 * cached in TeamDao and start the member download (message 20), which fills FriendStore and the
 * member grid. The apply button starts a request whose replies (10030, 8, 10040) add the user,
 * record the join, post a join notice and open the chat. A broadcast receiver swaps in the team
 * avatar when its image data arrives.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.ExpandGridView;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.R;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.async.TeamChatManager;
import com.obvovik.tt.async.ServerRequests.FetchSingleTeamThread;
import com.obvovik.tt.async.ServerRequests.FetchTeamInfoThread;
import com.obvovik.tt.async.ServerRequests.FetchTeamUsersThread;
import com.obvovik.tt.async.ServerRequests.TeamManageThread;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.ExtendedMessage;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.TeamInfo;
import com.obvovik.tt.model.TeamNotifyType;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.ImageLoadTask;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.TimeUtils;
import com.obvovik.utils.ActivityHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApplyforTeamQrActivity extends BaseActivity {
    public final int mode = 2;
    private TextView titleView = null;
    private TextView teamNameView = null;
    private TextView introView = null;
    private TextView subtitleView = null;
    private ImageView avatarView = null;
    private ExpandGridView gridView;

    /**
     * Admin id from FriendStore, set in refreshMemberGrid; 0 means no admin is known and the grid
     * is left unchanged.
     */
    private int ownerId = 0;
    /**
     * Counts non-admin members put in the grid. It is a field and is not reset at the start of
     * refreshMemberGrid, so its value carries over between calls.
     */
    private int addedCount = 0;
    private TextView totalView = null;
    Button applyButton = null;

    /**
     * Added to team.id to form the number shown beside the team name; for example, id 12 is shown
     * as 65547.
     */
    public static final int GROUP_NUMBER_OFFSET = 65535;

    private Context context;
    //数据库访问
    private TeamDao teamDb;
    private FriendStore friendDb;
    private TeamMemberAdapter adapter;

    List<ContactItem> members = new ArrayList<ContactItem>();
    private String userAccount = "";
    /**
     * The single current team record. Every handler case reads it, and message 10 replaces the
     * whole object with the downloaded config.
     */
    TeamInfo team = new TeamInfo();
    /**
     * Join status read from FriendStore for the given team id; the value 1 sends the user straight
     * to the chat screen.
     */
    private int joinState = 0;
    private TeamDataReceiver teamDataReceiver;
    private com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD progressHud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_applyforteam_activity);
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText("经验交流群");
        totalView = (TextView) findViewById(R.id.tv_grouptotal);
        teamNameView = (TextView) findViewById(R.id.tv_teamusername);
        introView = (TextView) findViewById(R.id.tv_introduce_detail);
        avatarView = (ImageView) findViewById(R.id.iv_avatar);

        context = this;
        friendDb = FriendStore.getInstance(context);
        // The lowercased user title is sent as the account argument of the member and manage
        // requests below.
        userAccount = ChatConnection.getInstance(context).getUser().title.toLowerCase();
        friendDb = FriendStore.getInstance(context);
        teamDb = TeamDao.getInstance(context);
        progressHud = new com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD(context);
        Intent idata = getIntent();
        // A missing or empty "teamid" leaves team.id at 0, so the apply button only shows an
        // error. A non-numeric value makes Integer.valueOf throw.
        if(idata!=null&&!TextUtils.isEmpty(idata.getStringExtra("teamid"))){
            team.id = Integer.valueOf(idata.getStringExtra("teamid"));
            joinState =  FriendStore.getInstance(context).getJoinStatus(team.id);
            if(joinState==1){
                TeamInfo joinedTeam = teamDb.getTeam(team.id);
                ChatItem item = new ChatItem();
                item.type=ChatType.TEAM.getValue();
                item.team.config = joinedTeam;
                Intent i = new Intent(context, ChatTeamActivity.class);
                i.putExtra("withitem", item);
                startActivity(i);
                // Closing here keeps this screen out of the back stack once the chat screen is
                // open.
                finish();
            }else{
                // Team details come back to handler as message 10.
                new FetchSingleTeamThread(team.id, context, handler).start();
            }

        }
        LinearLayout backBtn=(LinearLayout)findViewById(R.id.btnBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        applyButton = (Button) findViewById(R.id.btn_apply_forteam);
        applyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A team id of 0 means no id was passed in, so no request is sent.
                if(team.id>0) {
                    progressHud.show();
                    // The progress indicator shown here is dismissed in the message 8 path or
                    // replaced by the error in 10040.
                    new FetchTeamInfoThread(team.id, context, handler).start();
                }else{
                    progressHud.showErrorWithStatus("群组资料下载失败");
                }
            }
        });
        registerTeamDataReceiver();
        gridView = (ExpandGridView) findViewById(R.id.gridview);
        // Runs before any download returns, so it shows whatever the new TeamInfo holds until
        // message 10 calls it again.
        showTeamInfo();
    }

    private void showTeamInfo(){
        // Example: team "Runners" with id 3 reads "Runners(65538)".
        teamNameView.setText(team.name+"("+(GROUP_NUMBER_OFFSET+team.id)+")");
        titleView.setText(team.name);
        introView.setText(team.sign);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void refreshMemberGrid() {
        int idx = 0;
        List<ContactItem> membersTemp = new ArrayList<ContactItem>();

        // The grid is built only once an id is known.
        if(team.id == 0) return;//暂无群组

        //一行可显示的头像数
        int  width = (int)(gridView.getWidth()/(46.0F*ttapplication.BASE_DENSITY*ttapplication.scaleX));
        //成员列表
        List<ContactItem> users = teamDb.getTeamMembers(team.id);
        List<ContactItem> origUsers = new ArrayList<ContactItem>();

        //管理员
        ownerId = FriendStore.getInstance(context).getTeamAdminId(team.id);
        // Both early returns leave the previous adapter and count text in place.
        if(ownerId==0) return;
        //1、把群组管理员放第一个
        ContactItem admin = new ContactItem();
        admin.userInfo = FriendStore.getInstance(context).loadFriend(ownerId);
        if(admin.userInfo==null) return;
        //取本地
        if(AppConfig.currentUser.sessionId==ownerId){
            String sAvatarfile = StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE, AppConfig.currentUser.account);
            if (new File(sAvatarfile).exists()) {
                admin.avatar = BitmapUtil.toPngBytes(BitmapFactory.decodeFile(sAvatarfile));
            }
        }
        membersTemp.add(admin);
        //2、把其他成员顺序排列起来
        for (idx=0;idx<users.size();idx++) {
            if(users.get(idx).userInfo.sessionId!=ownerId) {
                ContactItem contact = new ContactItem();
                contact.userInfo = users.get(idx).userInfo;
                membersTemp.add(contact);
                addedCount++;
                // On a first call with width 7, the list holds the admin plus at most 7 others.
                if (addedCount >= width)
                    break;
            }

        }

        adapter = new TeamMemberAdapter(ApplyforTeamQrActivity.this, membersTemp);
        gridView.setAdapter(adapter);
        //刷新群成员数量

        int amount = users.size();
        // The count uses the full stored member list, not the shortened grid list.
        totalView.setText("(" + amount + "人)");

    }

    /**
     * Binds each ContactItem to a grid cell showing its avatar. avatarView and avatarUrl are
     * overwritten by each getView call and hold the last cell drawn.
     */
    public class TeamMemberAdapter extends BaseAdapter {
        List<ContactItem> members;
        Context context;
        public ImageView avatarView;
        public String avatarUrl;
        public boolean loaded;
        private TeamMemberAdapter(Context context, List<ContactItem> members) {
            this.members = members;
            this.context = context;
            this.loaded = false;
        }
        @Override
        public int getCount() {
            return members == null ? 0 : members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bitmap bitMap = null;
            // Reuses a recycled cell when the grid offers one, so only the image is reset.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.social_chatsetting_gridview_item, null);
            }

            avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);
            avatarUrl = members.get(position).userInfo.token;
            // Stored avatar bytes take priority; otherwise the image is loaded from
            // userInfo.token, with the default face as fallback.
            if(members.get(position).avatar != null) {
                bitMap = BitmapUtil.decodeBytes(members.get(position).avatar);
                avatarView.setImageBitmap(bitMap);
            } else {
                new ImageLoadTask(avatarView, R.drawable.defaultface).execute(avatarUrl);
            }
            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        // 注销广播接收
        if (teamDataReceiver != null) {
            // Registration in onCreate creates the receiver, so the null check covers only a
            // failed onCreate.
            unregisterReceiver(teamDataReceiver);
        }
        super.onDestroy();
    }

    public void registerTeamDataReceiver() {
        teamDataReceiver = new TeamDataReceiver();
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.obvovik.tt.TEAM_DATA_READY");
        ActivityHelper.registerAppReceiver(this, teamDataReceiver, filter);
    }

    public class TeamDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver gets every TEAM_DATA_READY broadcast; those for other teams or without
            // image data are ignored below.
            if ("com.obvovik.tt.TEAM_DATA_READY".equals(intent.getAction())) {
                Serializable object = intent.getSerializableExtra("object");
                if (object instanceof ExtendedConfigState) {
                    ExtendedConfigState extendedConfig = (ExtendedConfigState)object;
                    // avatarView here is the activity's header image, not the adapter's field.
                    if((extendedConfig.config.id == team.id) && (extendedConfig.data != null)) {
                        avatarView.setImageBitmap(BitmapUtil.decodeBytes(extendedConfig.data));
                    }
                }
            }
        }
    }
    /**
     * Created during construction on the main thread, so every case runs on the UI thread and can
     * touch views directly.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10: //群组资料下载完成
                    // If obj is some other type, the previous team object is kept and still
                    // written to the database below.
                    if (msg.obj instanceof ExtendedConfigState) {
                        ExtendedConfigState extendedConfig = (ExtendedConfigState)msg.obj;
                        team = extendedConfig.config;

                    }

                    // 不存在，添加入数据库
                    if(teamDb.teamExists(team.id) == 0) {
                        teamDb.insertTeam(team);
                    } else {
                        // 存在，更新
                        teamDb.updateTeam(team);
                    }
                    Log.i("tt", "群组信息下载完成");

                    showTeamInfo();
                    //开始下载群成员
                    new FetchTeamUsersThread(handler, userAccount, team.id + "").start();
                    break;
                case 10030:
                    // Any non-null reply leads to an "adduser" request for the current session id.
                    // Its result comes back through this handler.
                    if(msg.obj !=null){
                        //可以直接添加
                        new TeamManageThread(handler, userAccount, team.id+"", "adduser", AppConfig.currentUser.sessionId + "").start();
                    }

                    break;
                case 20:  //群成员列表下载完成
                    // A null parse result ends the case before anything is saved or redrawn.
                    List<UserInfoPacket> malist = ChatRoomSettingActivity.parseMemberList(msg.obj.toString());
                    if (malist == null) {
                        break;
                    }
                    for (int i = 0; i < malist.size(); i++) {
                        // 保存用户信息到本地数据库
                        friendDb.saveFriend(malist.get(i));
                        // 保存群组用户
                        if (teamDb.getTeamUserId(team.id,
                                malist.get(i).sessionId) <= 0) {
                            teamDb.addTeamUser(team.id,
                                    malist.get(i).sessionId);
                        }
                    }
                    refreshMemberGrid();
                    break;
                case 8: //申请入群结果
                    int teamId = 0;
                    try {
                        // A reply that is not an integer hides the progress indicator and ends the
                        // case.
                        teamId = Integer.parseInt(msg.obj.toString());
                    } catch (Exception e) {
                        progressHud.dismiss();
                        break;
                    }
                    // Local state is changed only when the team still has members. Otherwise nothing
                    // happens and this screen stays open.
                    if (team.memberCount>0) {
                        // 加入群组成功
                        teamDb.addTeamUser(team.id, teamId);
                        // The stored member count grows by 1 to match the user added just above.
                        teamDb.changeMemberCount(team.id, 1);
                        // 展示加入群聊的消息
                        ExtendedMessage message = new ExtendedMessage();
                        message.teamId = TimeUtils.getCurrentTimestamp();
                        message.content  = "您加入了群聊";
                        message.fromUid = team.id;
                        message.toUid = AppConfig.currentUser.sessionId;
                        message.status = TeamNotifyType.INVITE_SOMEONE.getValue();
                        message.timestamp = 1;
                        message.read = false;
                        message.msgSeq = MessageType.INNER_CHAT_MSG.getValue();
                        message.deleted = true;
                        message.fileName = AppConfig.currentUser.sessionId + "";
                        // A result above 0 gates both the outgoing copy and the broadcast. With 0
                        // or less, the user still moves on to the chat.
                        int result = MessageStore.getInstance(context).saveTeamMessage(message);
                        if (result > 0) {
                            // Sending a copy keeps the locally saved notice's text while the
                            // outgoing one names the user by nickname.
                            ExtendedMessage messageToSend = message.copy();
                            messageToSend.content = AppConfig.currentUser.nickname + "加入了群聊";
                            TeamChatManager.getInstance(context).sendTeamMessage(messageToSend);
                            // 广播消息
                            Intent intentObject = new Intent("com.obvovik.tt.COMMON_OBJECT_ACTION");
                            intentObject.putExtra("object", message);
                            context.sendBroadcast(intentObject);
                        }
                        //跳转到chatteamactivity
                        ChatItem item = new ChatItem();
                        item.type=ChatType.TEAM.getValue();
                        // item.team.config points to the same object as team, so the next line
                        // also sets team.joinStatus.
                        item.team.config= team;
                        item.team.config.joinStatus=1;
                        // Saving join status 1 makes the next launch with this team id skip to the
                        // chat in onCreate.
                        teamDb.updateJoinStatus(team.id,1);
                        progressHud.dismiss();
                        Intent i = new Intent(context, ChatTeamActivity.class);
                        i.putExtra("withitem", item);
                        startActivity(i);
                        finish();

                    }

                    break;
                case  10040:
                    if (msg.obj == null) {
                        // Only a null reply shows the dissolved-team error. The indicator stays on
                        // screen with that status.
                        progressHud.showErrorWithStatus("该群已解散");
                    }
                    break;

            }
        }
    };

}
