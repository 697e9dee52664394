/*
 * Lets the team owner hand ownership of a team to another member. onCreate reads the team id from
 * the intent, loads the members from TeamDao, shows them at once and starts LoadMembersThread to
 * fill in cached avatars, which posts message 2 back to the handler to redraw the list. Tapping
 * another member opens a confirmation dialog whose OK button starts TeamManageThread with this
 * class's handler. The handler's case 5 then records the new owner locally, saves and sends a
 * notice, broadcasts the notice and the updated team, and closes the screen.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.PinyinComparator;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.async.TeamChatManager;
import com.obvovik.tt.async.ServerRequests.TeamManageThread;
import com.obvovik.tt.contact.AvatarDownloader;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ExtendedMessage;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.TeamInfo;
import com.obvovik.tt.model.TeamNotifyType;
import com.obvovik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectNewTeamleaderActivity extends BaseActivity {

    private Context context;
    private FriendStore groupCache;
    private TeamDao teamDao;

    private TextView titleView = null;

    /**
     * Shared by the adapter, the click listener and LoadMembersThread; onCreate replaces it with
     * the team's member list before the adapter is built, so the adapter and the thread work on
     * the same list object.
     */
    List<ContactItem> members = new ArrayList<ContactItem>();

    private ListView memberListView;
    private int teamId = 0;
    private SelectTeamLeaderAdapter adapter;
    public PinyinComparator pinyinComparator = new PinyinComparator();// 根据拼音来排列ListView里面的数据类
    private String selectedMemberName = null;
    private String currentUserId = "";

    private AvatarDownloader contactManager = null;
    /**
     * Set by showTransferDialog and read by the handler's case 5 to build both notice texts, so it
     * holds the name last shown in the dialog.
     */
    private String newLeaderName = null;

    // 定义Handler对象
    private Handler handler = new Handler() {
        // 主线程中处理消息
        @Override
        public void handleMessage(Message msg) {
            // Message 2 (loadedWhat) comes from LoadMembersThread after avatars are read; message
            // 5 must carry the chosen member's id in msg.obj as a numeric string, or toString or
            // Integer.valueOf will throw.
            switch (msg.what) {
                case 2:
                    // Holds the member list's lock while the adapter redraws from it.
                    synchronized (members) {
                        refreshList();
                    }
                    break;

                case 5:
                    // 执行更新UI的代码
                    String selectedMemberId = msg.obj.toString();
                    // The local team record is updated before the notice is saved, so later reads
                    // of the team already show the new owner.
                    TeamDao.getInstance(context).updateAdminId(teamId, Integer.valueOf(selectedMemberId));
                    ExtendedMessage message = new ExtendedMessage();
                    message.teamId = TimeUtils.getCurrentTimestamp();
                    message.content = "您把群主转让给了" + newLeaderName;
                    message.fromUid = teamId;
                    message.toUid = AppConfig.currentUser.sessionId;
                    message.status = TeamNotifyType.TRANSFER_ADMIN.getValue();
                    message.timestamp = 1;
                    message.read = false;
                    message.msgSeq = MessageType.INNER_CHAT_MSG.getValue();
                    message.deleted = true;
                    message.fileName = selectedMemberId;
                    // Only a positive returned id counts as saved; it is kept in flag, and only
                    // then is a copy sent to the other members and the owner's own wording
                    // broadcast, so a failed save sends nothing.
                    int msgId= MessageStore.getInstance(context).saveAndNotifyTeamMessage(message);
                    if (msgId > 0) {
                        message.flag=msgId;
                        //发送给其他成员，群主转让,转让人ID=》受让人ID
                        ExtendedMessage tmpMessage = message.copy();
                        tmpMessage.content = AppConfig.currentUser.nickname + "把群聊转让给了" + newLeaderName;
                        TeamChatManager.getInstance(context).sendTeamMessage(tmpMessage);
                        Intent msgIntent = new Intent(
                                "com.obvovik.tt.COMMON_OBJECT_ACTION");
                        msgIntent.putExtra("object", message);
                        context.sendBroadcast(msgIntent);
                    }
                    TeamInfo team = new TeamInfo();
                    // The team is reloaded after updateAdminId and its adminId set from the chosen
                    // id before being broadcast, whether or not the notice was saved.
                    team = TeamDao.getInstance(context).getTeam(teamId);
                    team.adminId = Integer.valueOf(selectedMemberId);
                    Intent teamDetailIntent = new Intent(
                            "com.obvovik.tt.COMMON_OBJECT_ACTION");
                    teamDetailIntent.putExtra("object", team);
                    context.sendBroadcast(teamDetailIntent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
    public final int loadedWhat = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_select_new_teamleader);
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText("选择新群主");
        this.context = this;
        currentUserId = ChatConnection.getInstance(context).getUser().subject;
        contactManager = AvatarDownloader.getInstance(context);
        LinearLayout backLayout = (LinearLayout) this.findViewById(R.id.btnBack);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        groupCache = FriendStore.getInstance(this.context);
        memberListView = (ListView) this
                .findViewById(R.id.select_groupleader_list);
        Intent intent = this.getIntent();
        // Without a non-empty teamId extra the member list stays empty and no loading thread
        // starts; a non-numeric value makes Integer.valueOf throw.
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("teamId"))) {
            teamId = Integer.valueOf(intent.getStringExtra("teamId"));
            members = TeamDao.getInstance(context).getTeamMembers(teamId);
            new LoadMembersThread().start();
        }
        // Called in both cases so the adapter and click listener exist even before
        // LoadMembersThread reports back.
        refreshList();
    }

    private void showTransferDialog(String username, final String selectedArgs) {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_confirm);
        Button ok = (Button) window.findViewById(R.id.btn_ok);
        TextView title_dialog = (TextView) window.findViewById(R.id.title);
        title_dialog.setText("选择" + username + "为新群主，您将自动放弃群主身份");
        newLeaderName = username;
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            @SuppressLint("ShowToast")
            public void onClick(View v) {
                dlg.cancel();
                // The dialog is closed first; the transfer request then runs on TeamManageThread,
                // given the handler, the current user's id, the team id, the action string
                // "modmaster" and the chosen member id.
                new TeamManageThread(handler, currentUserId, String.valueOf(teamId), "modmaster", selectedArgs).start();
            }

        });
        Button btncancel = (Button) window.findViewById(R.id.btn_cancel);
        btncancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.cancel();
            }

        });
    }

    /**
     * Creates the adapter and its click listener only once, over the shared members list; later
     * calls just tell the adapter the list contents changed.
     */
    private void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new SelectTeamLeaderAdapter(this, members);
            memberListView.setAdapter(adapter);
            memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Picking the current user's own row closes the screen without a transfer; any
                    // other row opens the confirmation dialog with that member's nickname and id.
                    if (members.get(position).userInfo.sessionId == AppConfig.currentUser.sessionId) {
                        finish();
                    } else {
                        selectedMemberName = members.get(position).userInfo.nickname;
                        String selectedMemberId = String.valueOf(members.get(position).userInfo.sessionId);
                        showTransferDialog(selectedMemberName, selectedMemberId);
                    }
                }
            });
        }
    }

    /**
     * Runs off the main thread: sets each member's avatar from AvatarDownloader's cached copy,
     * keyed by account and token, then posts loadedWhat so the list is redrawn on the main thread.
     */
    public class LoadMembersThread extends Thread {
        @Override
        public void run() {
            for (int i = 0; i < members.size(); i++) {
                members.get(i).avatar = contactManager.readCachedContactAvatar(members.get(i).userInfo.account, members.get(i).userInfo.token);
            }
            Message updateMsg = new Message();
            updateMsg.what = loadedWhat;
            updateMsg.obj = "";
            handler.sendMessage(updateMsg);
        }
    }
}
