/*
 * Lets the user pick contacts from a pinyin-sorted, letter-indexed list, either to start a new
 * group chat or to add people to an existing team whose id arrives in the "teamId" intent extra.
 * Checking a row in ContactAdapter calls addSelectedAvatar or removeSelectedAvatar, which keep
 * selectedUserIds, selectedItems, a strip of avatar thumbnails and the confirm count in step.
 * submit then takes one of three paths: it opens a one-to-one chat, or it starts a create or
 * add-user request that is handed resultHandler. resultHandler stores the team and its members
 * locally, saves and sends a notice message, broadcasts updates and then opens the team chat or
 * closes the screen.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.face.emoji.EmojiTextView;
import com.obvovik.thirdpart.ListViewSideBar.SideBar;
import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD;
import com.obvovik.tt.R;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.Utils.FaceUtils;
import com.obvovik.tt.Utils.PinyinComparator;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.async.TeamChatManager;
import com.obvovik.tt.async.ServerRequests.CreateTeamThread;
import com.obvovik.tt.async.ServerRequests.TeamManageThread;
import com.obvovik.tt.contact.AvatarDownloader;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.ExtendedMessage;
import com.obvovik.tt.model.FriendType;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.TeamInfo;
import com.obvovik.tt.model.TeamNotifyType;
import com.obvovik.tt.model.TextHolder;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.PinyinUtils;
import com.obvovik.utils.RoundBitmapUtils;
import com.obvovik.utils.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class CreatChatRoomActivity extends BaseActivity {
    /**
     * Number of thumbnails in the selection strip; addSelectedAvatar raises it and
     * removeSelectedAvatar lowers it, and it drives the strip and search-box widths and the count
     * on the confirm label.
     */
    int selectedCount = 0;

    private ContactAdapter adapter;
    private ListView contactListView;
    private LinearLayout searchLayout, okButton, selectedContainer;
    private HorizontalScrollView menuScroll;
    private SideBar sideBar;
    private TextView checkedText, titleText, dialogText;
    private ImageView searchIcon;
    private LinearLayout inviteHeaderContainer;
    /**
     * Set in onCreate: true when the intent carries no "teamId" extra (start a new group), false
     * when members are being added to an existing team.
     */
    protected boolean isCreateMode;
    /**
     * Session ids of the current team's members as decimal strings, so they compare directly with
     * selectedUserIds; filled only in add mode. Rows for these ids stay checked and are kept out
     * of the selection.
     */
    private List<String> existingMemberIds = new ArrayList<String>();
    private boolean singleChoice;
    private Context context;
    private String currentUserId;
    private FriendStore contactDao;
    /**
     * Id of the existing team as a string, straight from the intent; null means create mode. The
     * add-member paths parse it with Integer.parseInt or Integer.valueOf.
     */
    private String teamId = null;

    private String draftTeamId = null;
    /**
     * Chosen session ids as decimal strings, in the order they were checked. submit joins them
     * with commas for the request, and case 0 of resultHandler uses the first three for the team's
     * member summary.
     */
    public List<String> selectedUserIds = new ArrayList<String>();
    private String pendingTag;
    private String pendingName;

    /**
     * Full contact list built by loadContacts and sorted in onCreate; the search filter builds
     * sublists from it and restores it when the filter is cleared.
     */
    private List<TextHolder> contactItems = new ArrayList<TextHolder>();

    /**
     * Selected rows in check order; the single-contact path of submit opens a chat with the first
     * entry.
     */
    public List<TextHolder> selectedItems = new ArrayList<TextHolder>();
    List<ContactItem> teamMembers = new ArrayList<>();
    private TextView countText = null;
    /**
     * Member count read from the local team record just before an add request; zero or below is
     * handled as the user having been removed from the team.
     */
    private int memberCount = 0;
    private AvatarDownloader userDao = null;
    private SVProgressHUD progressHud;
    private String draftName = null;
    private TextView headerText;
    public PinyinComparator pinyinComparator = new PinyinComparator();
    /**
     * Built as a field, so it is bound to the main thread's looper and handleMessage runs on the
     * UI thread; the request objects started in createOrAddMembers are given this handler, and its
     * cases show errors or apply the result.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // msg.obj is an XML reply whose root element carries the new team's id. An
                    // empty or missing id counts as 0 and ends in the failure branch. For example,
                    // a root with id="57" gives teamId 57. This local int shadows the String field
                    // of the same name within this case.
                    String id = msg.obj.toString();
                    String parsedId = parseXmlId(id);
                    String names = "";
                    int teamId = TextUtils.isEmpty(parsedId) ? 0 : Integer.parseInt(parsedId);
                    if (teamId > 0) {
                        progressHud.dismiss();
                        // Builds a short member summary from at most three nicknames joined by
                        // "、": ids [a,b,c,d] give "A、B、C" (stops when nameCount reaches 3), and
                        // [a,b] give "A、B" (stops when nameCount equals the list size, so no
                        // trailing separator).
                        int nameCount = 0;
                        for (int k = 0; k < selectedUserIds.size(); k++) {
                            names = names + contactDao.getNickname(Integer.parseInt(selectedUserIds.get(k)));
                            nameCount++;
                            if (nameCount == 3 || nameCount == selectedUserIds.size()) {
                                break;
                            }
                            names = names + "、";
                        }

                        // The chat item is built locally rather than read back. The current user
                        // is recorded as admin, and memberCount is the selection plus one for the
                        // current user: three picks give 4.
                        ChatItem item = new ChatItem();
                        item.type = ChatType.TEAM.getValue();
                        item.team.config.adminId = AppConfig.currentUser.sessionId;
                        item.team.config.id = teamId;
                        item.team.config.name = "群聊";
                        item.team.config.members = names;
                        item.team.config.memberCount = selectedUserIds.size() + 1;
                        item.team.config.joinStatus = 1;
                        Intent intent = new Intent(context, ChatTeamActivity.class);
                        intent.putExtra("withitem", item);
                        // Records each invited user against the new team id in the local team
                        // store, and then inserts the team itself.
                        for (int n = 0; n < selectedUserIds.size(); n++) {
                            TeamDao.getInstance(context).addTeamUser(teamId, Integer.parseInt(selectedUserIds.get(n)));
                        }

                        TeamDao.getInstance(CreatChatRoomActivity.this.context).insertTeam(item.team.config);
                        // Joins the ids with "," and the nicknames with "、", leaving no separator
                        // after the last one: ids ["5","9"] give uids "5,9".
                        String uids = "";
                        String invitednames = "";
                        for (int i = 0; i < selectedUserIds.size(); i++) {
                            if (i + 1 == selectedUserIds.size()) {
                                uids = uids + selectedUserIds.get(i);
                                invitednames = invitednames + contactDao.getNickname(Integer.parseInt(selectedUserIds.get(i)));
                            } else {
                                uids = uids + selectedUserIds.get(i) + ",";
                                invitednames = invitednames + contactDao.getNickname(Integer.parseInt(selectedUserIds.get(i))) + "、";
                            }
                        }
                        // Local notice message for the new team. As the code sets it, fromUid
                        // holds the team id, toUid the current user, fileName the comma-joined
                        // invited ids, and status the new-team notice value.
                        ExtendedMessage message = new ExtendedMessage();
                        message.teamId = TimeUtils.getCurrentTimestamp();
                        message.content = "您邀请了" + invitednames + "加入了群聊";
                        message.fromUid = teamId;
                        message.toUid = AppConfig.currentUser.sessionId;
                        message.status = TeamNotifyType.NEW_TEAM_CREATED.getValue();
                        message.timestamp = 1;
                        message.read = false;
                        message.msgSeq = MessageType.INNER_CHAT_MSG.getValue();
                        message.deleted = true;
                        message.fileName = uids;
                        // saveTeamMessage returns the stored row id. Only when it is positive is
                        // the id copied into flag, a copy reworded for the invitees sent to the
                        // team, and the original broadcast so open screens can show it. If the
                        // save fails, the team is still opened.
                        int sqlid = MessageStore.getInstance(context).saveTeamMessage(
                                message);
                        if (sqlid > 0) {
                            message.flag = sqlid;
                            ExtendedMessage pmd = message.copy();
                            pmd.content = AppConfig.currentUser.nickname + "邀请您加入了群聊";
                            TeamChatManager.getInstance(
                                    CreatChatRoomActivity.this.context)
                                    .sendTeamMessage(pmd);
                            Intent intent2 = new Intent(
                                    "com.obvovik.tt.COMMON_OBJECT_ACTION");
                            intent2.putExtra("object", message);
                            context.sendBroadcast(intent2);

                        }
                        // Broadcasts the new team config so listeners can add it, then opens the
                        // team chat and finishes so Back does not return to the picker.
                        Intent intent3 = new Intent("com.obvovik.tt.TEAM_UPDATE_ITEM");
                        intent3.putExtra("object", item.team.config);
                        context.sendBroadcast(intent3);
                        startActivity(intent);
                        finish();

                    } else {
                        progressHud.showErrorWithStatus("建群失败");
                    }

                    break;
                }
                // Failure codes show an error state on the progress HUD; the screen stays open so
                // the user can retry.
                case -1:
                    progressHud.showErrorWithStatus("邀请入群失败");
                    break;
                case 1:
                    progressHud.showErrorWithStatus("建群失败");
                    break;
                // Add-to-existing-team success. Here teamId is the String field from the intent,
                // not the parsed reply used in case 0, and each selected user is stored against
                // that team locally.
                case 8: {
                    for (int i = 0; i < selectedUserIds.size(); i++) {
                        TeamDao.getInstance(context).addTeamUser(
                                Integer.parseInt(teamId),
                                Integer.parseInt(selectedUserIds.get(i)));
                    }

                    progressHud.dismiss();
                    String uids = "";
                    String invitednames = "";
                    // Same joining as in case 0: the last id and name get no trailing separator.
                    for (int i = 0; i < selectedUserIds.size(); i++) {
                        if (i + 1 == selectedUserIds.size()) {
                            uids = uids + selectedUserIds.get(i);
                            invitednames = invitednames + contactDao.getNickname(Integer.parseInt(selectedUserIds.get(i)));
                        } else {
                            uids = uids + selectedUserIds.get(i) + ",";
                            invitednames = invitednames + contactDao.getNickname(Integer.parseInt(selectedUserIds.get(i))) + "、";
                        }
                    }

                    // Notice message for the invitation, with the same layout as case 0 but an
                    // invite status; the copy sent to the team names the inviter and the invitees.
                    ExtendedMessage message = new ExtendedMessage();
                    message.teamId = TimeUtils.getCurrentTimestamp();
                    message.content = "您邀请了" + invitednames + "加入了群聊";
                    message.fromUid = Integer.valueOf(teamId);
                    message.toUid = AppConfig.currentUser.sessionId;
                    message.status = TeamNotifyType.INVITE_SOMEONE.getValue();
                    message.timestamp = 1;
                    message.read = false;
                    message.msgSeq = MessageType.INNER_CHAT_MSG.getValue();
                    message.deleted = true;
                    message.fileName = uids;
                    int sqlid = MessageStore.getInstance(context).saveTeamMessage(
                            message);
                    if (sqlid > 0) {
                        message.flag = sqlid;
                        ExtendedMessage pmd = message.copy();
                        pmd.content = AppConfig.currentUser.nickname + "邀请了" + invitednames + "加入了群聊";
                        TeamChatManager.getInstance(context).sendTeamMessage(pmd);
                        Intent intent2 = new Intent("com.obvovik.tt.COMMON_OBJECT_ACTION");
                        intent2.putExtra("object", message);
                        context.sendBroadcast(intent2);

                    }
                    // Passes the number of users just added so the stored member count of the team
                    // matches the invitation.
                    TeamDao.getInstance(context).changeMemberCount(Integer.valueOf(teamId).intValue(),
                            selectedUserIds.size());

                    // Reads the updated team record back and wraps it in ExtendedConfigState; this
                    // broadcast carries the wrapper, while case 0 broadcasts the bare TeamInfo.
                    TeamInfo item = TeamDao.getInstance(context).getTeam(Integer.valueOf(teamId).intValue());
                    ExtendedConfigState tc = new ExtendedConfigState();
                    tc.config = item;

                    Intent intent3 = new Intent("com.obvovik.tt.TEAM_UPDATE_ITEM");
                    intent3.putExtra("object", tc);
                    context.sendBroadcast(intent3);
                    // Tells listeners of this action to reload the member list, then closes the
                    // picker without opening a chat.
                    Intent intent4 = new Intent("com.obvovik.tt.DELETE_TEAMMEMBER_SEND_SETTING");
                    intent4.putExtra("message", "updateteammember");
                    context.sendBroadcast(intent4);
                    finish();
                    break;
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatroom);
        // Kept for the handler, the adapter and the dialogs, which all run while this activity is
        // alive.
        this.context = this;
        progressHud = new SVProgressHUD(context);
        userDao = AvatarDownloader.getInstance(context);
        LinearLayout backButton = (LinearLayout) findViewById(R.id.btnBack);
        titleText = (TextView) findViewById(R.id.txtTitle);
        // The current user's id is sent as the requester in both the create and add-user requests.
        currentUserId = ChatConnection.getInstance(this).getUser().subject;
        contactDao = FriendStore.getInstance(this);

        sideBar = (SideBar) findViewById(R.id.sidebar);
        dialogText = (TextView) findViewById(R.id.txt_dialog);
        sideBar.setmTextDialog(dialogText);
        Intent intent = this.getIntent();
        if (intent != null) {
            // The presence of the teamId extra picks the mode. In add mode the current members are
            // loaded so their rows render checked and cannot be reselected.
            teamId = intent.getStringExtra("teamId");

            if (teamId != null) {
                isCreateMode = false;
                teamMembers = TeamDao.getInstance(context).getTeamMembers(Integer
                        .valueOf(teamId));
                if (teamMembers != null) {

                    for (int i = 0; i < teamMembers.size(); i++) {
                        existingMemberIds.add(Integer
                                .toString(teamMembers.get(i).userInfo.sessionId));
                    }

                }
                titleText.setText("选择联系人");
            } else {
                isCreateMode = true;
                titleText.setText("发起群聊");
            }
        }

        // Touching a letter jumps to the first row whose section character matches; -1 means no
        // row starts with that letter. This works because adapter and contactListView are assigned
        // later in onCreate, before any touch can arrive.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    contactListView.setSelection(position);
                }
            }
        });
        // Sorting has to happen before the adapter is built: getPositionForSection returns the
        // first match, and headers only group correctly when rows with the same letter are
        // adjacent.
        loadContacts();
        Collections.sort(contactItems, pinyinComparator);
        contactListView = (ListView) findViewById(R.id.publiclist);
        okButton = (LinearLayout) findViewById(R.id.btn_ok);
        selectedContainer = (LinearLayout) findViewById(R.id.linearLayoutMenu);
        searchLayout = (LinearLayout) findViewById(R.id.linearLayout_search);
        menuScroll = (HorizontalScrollView) findViewById(R.id.horizonMenu);
        checkedText = (TextView) findViewById(R.id.tv_checked);
        searchIcon = (ImageView) findViewById(R.id.iv_search);
        final EditText filterEdit = (EditText) findViewById(R.id.txt_filter_edit);
        // A non-empty filter keeps contacts whose nickname followed by account contains the
        // trimmed text; an empty filter restores the full list. A new adapter is created for the
        // filtered list, and getView re-checks rows from selectedUserIds, so the selection
        // survives filtering.
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.length() > 0) {
                    String userNickname = filterEdit.getText().toString().trim();
                    List<TextHolder> filterList = new ArrayList<TextHolder>();
                    for (TextHolder contact : contactItems) {
                        String nickname = contact.info.userInfo.nickname + contact.info.userInfo.account;
                        if (nickname.contains(userNickname)) {
                            filterList.add(contact);
                        }
                        adapter = new ContactAdapter(CreatChatRoomActivity.this, R.layout.item_contactlist_listview_checkbox, filterList);
                        contactListView.setAdapter(adapter);
                    }
                } else {
                    adapter = new ContactAdapter(CreatChatRoomActivity.this, R.layout.item_contactlist_listview_checkbox, contactItems);
                    contactListView.setAdapter(adapter);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent and added as the list header. Its invite container is shown
        // only in create mode, and its text opens UserTeamActivity.
        View headerView = inflater.inflate(R.layout.item_chatroom_header, null);
        inviteHeaderContainer = (LinearLayout) headerView.findViewById(R.id.item_container);
        if (isCreateMode) {
            inviteHeaderContainer.setVisibility(View.VISIBLE);
        } else {
            inviteHeaderContainer.setVisibility(View.GONE);
        }
        headerText = (TextView) headerView.findViewById(R.id.tv_header);
        contactListView.addHeaderView(headerView);
        adapter = new ContactAdapter(this, R.layout.item_contactlist_listview_checkbox, contactItems);
        contactListView.setAdapter(adapter);
        // Tapping a row toggles its checkbox, which fires the checkbox listener in getView and so
        // updates the selection.
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ((CheckBox) view.findViewById(R.id.checkbox)).toggle();

            }
        });

        headerText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(CreatChatRoomActivity.this, UserTeamActivity.class));
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The confirm area runs submit with whatever is currently selected.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * An empty selection shows a toast. With a teamId the ids are sent as an add request. A single
     * pick without a team opens a one-to-one chat instead of creating a group. Otherwise the ids
     * are joined and a progress message matching the mode is shown before the request.
     */
    public void submit() {
        if (selectedUserIds.size() == 0) {
            Toast.makeText(this, "请选择用户", 1).show();
        } else if (!TextUtils.isEmpty(teamId)) {
            String ids = "";
            // Comma-joins the ids with no trailing comma: ["12","34","56"] gives "12,34,56".
            for (int i = 0; i < selectedUserIds.size(); i++) {
                if (i + 1 == selectedUserIds.size()) {
                    ids = ids + selectedUserIds.get(i);
                } else {
                    ids = ids + selectedUserIds.get(i) + ",";
                }
            }
            createOrAddMembers(ids);
        } else if (selectedUserIds.size() == 1) {
            // Opens a private chat with the one selected contact and finishes the picker.
            if (selectedItems.size() != 0) {
                ChatItem item = new ChatItem();
                item.type = ChatType.CONTACT.getValue();
                item.contact = selectedItems.get(0).info;
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("withitem", item);
                startActivity(intent);
                finish();
            }
        } else {
            String ids = "";
            for (int i = 0; i < selectedUserIds.size(); i++) {
                if (i + 1 == selectedUserIds.size()) {
                    ids = ids + selectedUserIds.get(i);
                } else {
                    ids = ids + selectedUserIds.get(i) + ",";
                }
            }
            if (isCreateMode) {
                progressHud.showWithStatus("正在创建群聊...");
            } else {
                progressHud.showWithStatus("正在加人...");
            }


            createOrAddMembers(ids);
        }
    }

    /**
     * Create mode starts CreateTeamThread with the requester and the joined ids. Add mode first
     * checks the locally stored member count: a positive count starts TeamManageThread with
     * "adduser", while zero or below dismisses the HUD and shows the removed dialog. Both requests
     * are handed resultHandler.
     */
    private void createOrAddMembers(String ids) {
        if (isCreateMode) {
            new CreateTeamThread(resultHandler, currentUserId, ids).start();
        } else {
            memberCount = TeamDao.getInstance(context).getTeam(Integer.parseInt(teamId)).memberCount;
            if (memberCount > 0) {
                new TeamManageThread(resultHandler, currentUserId, teamId, "adduser", ids).start();
            } else {
                progressHud.dismiss();
                showRemovedDialog();
            }
        }
    }

    private void showRemovedDialog() {
        // The dialog is shown before its window content is replaced, because AlertDialog installs
        // its own layout when it is first shown; the custom layout set afterwards is what stays.
        // Its button simply cancels the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_confirm_delmember);
        Button confirmButton = (Button) window.findViewById(R.id.btn_ok);
        TextView text = (TextView) window.findViewById(R.id.title);
        text.setText("您已被移出了群聊");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ShowToast")
            @Override
            public void onClick(View view) {
                dialog.cancel();

            }
        });
    }

    /**
     * Returns early for a user who is already a member of the existing team or already selected.
     * That makes repeat calls from re-rendered rows harmless for the strip and for
     * selectedUserIds.
     */
    public void addSelectedAvatar(Bitmap bitmap, TextHolder textHolder) {
        if ((existingMemberIds.contains("" + textHolder.info.userInfo.sessionId) && teamId != null)
                || selectedUserIds.contains("" + textHolder.info.userInfo.sessionId))
            return;
        LinearLayout.LayoutParams imageParams;
        selectedCount++;
        // Up to four thumbnails, the strip gets count×60×scaleX and the search box the rest of the
        // screen; from the fifth on, the search box is fixed at 240×scaleX and the strip takes the
        // remainder and scrolls. With screenWidth 720 and scaleX 1: count 3 gives strip 180 and
        // search 540, and count 5 gives search 240 and strip 480.
        if (selectedCount > 4) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) searchLayout
                    .getLayoutParams();
            LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) menuScroll
                    .getLayoutParams();
            linearParams.width = (int) (240 * ttapplication.scaleX);
            searchLayout.setLayoutParams(linearParams);
            scrollParams.width = (int) (ttapplication.screenWidth - 240
                    * ttapplication.scaleX);
            menuScroll.setLayoutParams(scrollParams);

        } else {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) searchLayout
                    .getLayoutParams();
            LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) menuScroll
                    .getLayoutParams();
            linearParams.width = (int) (ttapplication.screenWidth - selectedCount
                    * 60 * ttapplication.scaleX);
            searchLayout.setLayoutParams(linearParams);
            scrollParams.width = (int) (selectedCount * 60 * ttapplication.scaleX);
            menuScroll.setLayoutParams(scrollParams);
        }
        // Thumbnail of 55×60 scaled, with a 5-unit right margin. It is tagged with the TextHolder
        // so removeSelectedAvatar can find it by that tag. A missing bitmap falls back to the
        // shared default avatar.
        imageParams = new LinearLayout.LayoutParams((int) (55 * ttapplication.scaleX),
                (int) (60 * ttapplication.scaleX));
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageParams.setMargins(0, 0, (int) (5 * ttapplication.scaleX), 0);
        imageView.setLayoutParams(imageParams);
        imageView.setTag(textHolder);
        if (null == bitmap) {
            imageView.setImageBitmap(MainActivity.DEFAULT_AVATAR);

        } else {
            imageView.setImageBitmap(bitmap);

        }
        selectedContainer.addView(imageView);
        // Keeps the newest thumbnail in view; the confirm label shows the new count, and the
        // search icon is hidden once anything is selected.
        scrollMenuToEnd(menuScroll, selectedContainer);
        checkedText.setText("确定(" + selectedCount + ")");
        checkedText.setTextColor(0xff4e9afc);
        if (selectedCount > 0 && searchIcon.getVisibility() == View.VISIBLE) {
            searchIcon.setVisibility(View.GONE);
        }
        // The id is added last, after the duplicate guard and the view work, so the guard above
        // tests the state before this pick.
        selectedUserIds.add(Integer.toString(textHolder.info.userInfo.sessionId));

    }

    /**
     * The thumbnail is found through the TextHolder tag set in addSelectedAvatar. Below four
     * remaining thumbnails the widths return to count×60×scaleX for the strip; otherwise the fixed
     * 240×scaleX search width is kept. The id string is removed, and the search icon comes back
     * when nothing is left.
     */
    public void removeSelectedAvatar(TextHolder textHolder) {
        View thisView = (View) selectedContainer.findViewWithTag(textHolder);
        selectedContainer.removeView(thisView);
        selectedCount--;
        if (selectedCount < 4) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) searchLayout
                    .getLayoutParams();
            LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) menuScroll
                    .getLayoutParams();
            linearParams.width = (int) (ttapplication.screenWidth - selectedCount
                    * 60 * ttapplication.scaleX);
            searchLayout.setLayoutParams(linearParams);
            scrollParams.width = (int) (selectedCount * 60 * ttapplication.scaleX);
            menuScroll.setLayoutParams(scrollParams);
        } else {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) searchLayout
                    .getLayoutParams();
            LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) menuScroll
                    .getLayoutParams();
            linearParams.width = (int) (240 * ttapplication.scaleX);
            searchLayout.setLayoutParams(linearParams);
            scrollParams.width = (int) (ttapplication.screenWidth - 240
                    * ttapplication.scaleX);
            menuScroll.setLayoutParams(scrollParams);
        }
        checkedText.setText("确定(" + selectedCount + ")");
        selectedUserIds.remove(Integer.toString(textHolder.info.userInfo.sessionId));
        if (selectedCount < 1 && searchIcon.getVisibility() == View.GONE) {
            searchIcon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Posts to a Handler on the calling thread so the scroll runs after the pending layout pass
     * has measured the newly added view. The offset is the inner width minus the visible width,
     * clamped at 0: inner 400 and scroll 300 give scrollTo(100).
     */
    public static void scrollMenuToEnd(final View scroll, final View inner) {
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                int offset = inner.getMeasuredWidth() - scroll.getWidth();
                if (offset < 0) {
                    offset = 0;
                }
                scroll.scrollTo(offset, 0);
            }
        });
    }

    /**
     * Returns the root element's id attribute. It returns null for empty input or when the parser
     * fails (the exception is only printed), and DOM getAttribute returns "" when the attribute is
     * absent. The caller treats both null and "" as id 0.
     */
    private String parseXmlId(String xml) {
        if (TextUtils.isEmpty(xml) || xml.length() == 0) {
            return null;
        }
        String tId = null;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(
                xml.getBytes());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations where the parser supports this feature
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            try {
                Document document = builder.parse(inputStream);
                Element root = document.getDocumentElement();
                tId = root.getAttribute("id");
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return tId;
    }

    /**
     * Appends to contactItems without clearing it, so it is meant to run once, from onCreate. Each
     * row gets a section key: the uppercased first letter of the nickname's pinyin, or "#" when
     * the pinyin is empty or does not start with A–Z. Its avatar bytes come from the cache, keyed
     * by account and token.
     */
    public void loadContacts() {
        List<TextHolder> contacts = contactDao.listGroupedFriends();
        for (int i = 0; i < contacts.size(); i++) {
            TextHolder textHolder = new TextHolder();
            textHolder.info = contacts.get(i).info;
            String pinyin = PinyinUtils.toPinyin(
                    textHolder.info.userInfo.nickname);
            pinyin = TextUtils.isEmpty(pinyin) ? "#" : pinyin.substring(0, 1)
                    .toUpperCase();
            if (pinyin.matches("[A-Z]")) {
                textHolder.setText(pinyin.toUpperCase()); // 是就用这个
            } else {
                textHolder.setText("#");
            }
            textHolder.info.avatar = userDao.readCachedContactAvatar(
                    textHolder.info.userInfo.account, textHolder.info.userInfo.token);
            contactItems.add(textHolder);

        }

    }

    /**
     * Checkbox list over a list of TextHolders. Its sections are the character codes of each
     * holder's first text character, which the side bar and the catalog headers use.
     */
    private class ContactAdapter extends BaseAdapter implements SectionIndexer {
        private List<TextHolder> items = null;
        private int layoutRes;
        /**
         * Check state parallel to items, sized when the adapter is built, so the list passed in
         * must not grow afterwards; each new adapter from the filter starts with all false.
         */
        private boolean[] checkedStates;
        private LayoutInflater inflater = null;
        private Context context;

        public ContactAdapter(Context context, int layoutRes, List<TextHolder> items) {
            this.context = context;
            this.items = items;
            this.layoutRes = layoutRes;
            inflater = LayoutInflater.from(context);
            checkedStates = new boolean[items.size()];
        }

        @Override
        public int getCount() {
            return (null == items) ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0) {
                return "";
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void finishActivity(View v) {
            CreatChatRoomActivity.this.finish();
        }

        /**
         * Inflates a fresh row on every call rather than reusing convertView, so the listener
         * attached below belongs to this position alone.
         */
        @Override
        @SuppressLint("NewApi")
        public View getView(int position, View convertView, ViewGroup viewgroup) {
            TextHolder entry;

            convertView = inflater.inflate(layoutRes, null);
            entry = items.get(position);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
            EmojiTextView nickText = (EmojiTextView) convertView.findViewById(R.id.tv_name);
            TextView catalog = (TextView) convertView.findViewById(R.id.catalogTv);
            TextView text = (TextView) convertView.findViewById(R.id.txtcontactnum);
            Button addButton = (Button) convertView.findViewById(R.id.btn_contactadd);
            ImageView realnameIcon = (ImageView) convertView.findViewById(R.id.contact_list_icon);
            ImageView realnameIcon_girl = (ImageView) convertView.findViewById(R.id.contact_list_icon_girl);
            TextView realnameText = (TextView) convertView.findViewById(R.id.contact_list_sure_name);
            // Shows the letter header only on the first row of its section: for rows with texts A,
            // A, B, positions 0 and 2 show a header.
            int section = getSectionForPosition(position);
            if (position == getPositionForSection(section)) {
                catalog.setVisibility(View.VISIBLE);
                catalog.setText(entry.text);
            } else {
                catalog.setVisibility(View.GONE);
            }
            // Decoded avatar bytes are rounded; if there are no bytes the default avatar is used.
            // If rounding runs out of memory, the unrounded decoded bitmap is shown instead.
            Bitmap bitmap = BitmapUtil.decodeBytes(items.get(position).info.avatar);
            try {
                if (null != bitmap) {
                    bitmap = RoundBitmapUtils.roundCorners(bitmap);
                    imageView.setImageBitmap(bitmap);
                } else {
                    bitmap = MainActivity.DEFAULT_AVATAR;
                    imageView.setImageBitmap(bitmap);
                }
            } catch (OutOfMemoryError ex) {
                imageView.setImageBitmap(bitmap);
            }
            // Friends show their nickname and account. Strangers also get an orange "陌生人" badge,
            // and their nickname is passed through the emoji converter. Other types are shown like
            // friends.
            if (entry.info.userInfo.sequence == FriendType.FRIEND.getValue()) {
                addButton.setVisibility(View.GONE);
                nickText.setText(items.get(position).info.userInfo.nickname);
                text.setText(items.get(position).info.userInfo.account);
            } else if (entry.info.userInfo.sequence == FriendType.STRANGER.getValue()) {
                addButton.setText("陌生人");
                addButton.setTextColor(0xffffa500);
                addButton.setBackground(context.getResources().getDrawable(
                        R.drawable.btn_orange_border_bg));

                addButton.setVisibility(View.VISIBLE);
                String signature = items.get(position).info.userInfo.nickname;
                SpannableStringBuilder sp = new SpannableStringBuilder(
                        signature);
                nickText.setText(FaceUtils.emojicodestring(sp, context));
                text.setText(items.get(position).info.userInfo.account);
            } else {
                addButton.setVisibility(View.GONE);
                nickText.setText(items.get(position).info.userInfo.nickname);
                text.setText(items.get(position).info.userInfo.account);
            }
            catalog.setText(items.get(position).getText());
            // A verified title is shown when status is positive and the title is non-empty; code 1
            // uses the pink icon and text colour, and any other code uses the plain icon.
            if (entry.info.userInfo.status > 0
                    && !TextUtils.isEmpty(entry.info.userInfo.title)) {
                realnameText.setText(entry.info.userInfo.title);
                if (entry.info.userInfo.code != 1) {
                    realnameIcon.setVisibility(View.VISIBLE);
                } else {
                    realnameIcon_girl.setVisibility(View.VISIBLE);
                    realnameText.setTextColor(context.getResources().getColor(
                            R.color.pink));
                }
            } else {
                realnameIcon.setVisibility(View.GONE);
                realnameIcon_girl.setVisibility(View.GONE);
            }
            CheckBox checkBox = (CheckBox) convertView
                    .findViewById(R.id.checkbox);
            // Existing team members get a different checkbox background so they read as already in
            // the team.
            if (null != existingMemberIds && existingMemberIds.contains(Integer.toString(items.get(position).info.userInfo.sessionId))) {
                checkBox.setBackgroundResource(R.drawable.btn_check);
            } else {
                checkBox.setBackgroundResource(R.drawable.btn_contactlist_checkbox);
            }
            // Restores the check from selectedUserIds before the listener is attached, so this
            // setChecked does not trigger any selection callback.
            if (null != selectedUserIds && selectedUserIds.contains("" + items.get(position).info.userInfo.sessionId)) {
                checkBox.setChecked(true);
                checkedStates[position] = true;
            }
            if (checkBox != null) {
                // Existing members are forced back to checked and can't be unchecked. A checked
                // row goes into the thumbnail strip and selectedItems, and an unchecked one is
                // removed from both. When singleChoice is set, all other rows are cleared and the
                // list redrawn.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (existingMemberIds.contains(Integer.toString(ContactAdapter.this.items.get(position).info.userInfo.sessionId))) {
                            checkBox.setChecked(true);
                            isChecked = true;
                        }
                        ContactAdapter.this.checkedStates[position] = isChecked;
                        if (singleChoice && isChecked) {

                            for (int i = 0; i < checkedStates.length; i++) {
                                if (i != position) {
                                    checkedStates[i] = false;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        if (isChecked) {
                            addSelectedAvatar(
                                    BitmapUtil.decodeBytes(ContactAdapter.this.items.get(position).info.avatar),
                                    ContactAdapter.this.items.get(position));
                            selectedItems.add(ContactAdapter.this.items.get(position));
                        } else {
                            removeSelectedAvatar(ContactAdapter.this.items.get(position));
                            selectedItems.remove(ContactAdapter.this.items.get(position));

                        }
                    }
                });
                // Runs after the listener is attached, so checking an unchecked box here fires it;
                // for existing members in add mode the guard in addSelectedAvatar returns early.
                if (existingMemberIds.contains(Integer.toString(ContactAdapter.this.items.get(position).info.userInfo.sessionId))) {
                    checkBox.setChecked(true);
                    checkedStates[position] = true;
                } else {
                    checkBox.setChecked(this.checkedStates[position]);
                }
            }

            return convertView;
        }

        @Override
        public int getPositionForSection(int section) {
            for (int i = 0; i < getCount(); i++) {
                String sortStr = items.get(i).getText().toUpperCase();
                char firstChar = sortStr.toUpperCase()
                        .charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            return items.get(position).getText().charAt(0);
        }

        @Override
        public Object[] getSections() {
            return null;
        }
    }
}
