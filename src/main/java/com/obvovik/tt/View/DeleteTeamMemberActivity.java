/*
 * Lists a team's members so the owner can tick several and remove them from the team. onCreate
 * reads the teamId extra, loads members from TeamDao and starts PinyinLoadThread to fill cached
 * avatars; that thread posts what=2, and the handler then refreshes the list on the main thread.
 * Typing in the search box narrows the adapter's list, and row clicks keep selectedIds and
 * selectedCount in step with the checkboxes. Confirm checks ownership, then removeMembers passes
 * the joined ids and the handler to TeamManageThread. The handler's case 1 takes the returned id
 * list, updates local team data, saves and sends a removal notice, broadcasts updates and closes
 * the screen.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.Base.SearchEditText;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.PinyinComparator;
import com.obvovik.tt.View.ContactListAdapter3.ViewHolder;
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
import com.obvovik.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class DeleteTeamMemberActivity extends BaseActivity implements TextWatcher {
	private Context context;
	public PinyinComparator pinyinComparator = new PinyinComparator();
	public final int mode = 2;
	private TextView titleText = null;
	private ListView memberList;
	private ContactListAdapter3 adapter;
	private FriendStore contactManager;
	private int teamId = 0;  //群ID
	/**
	 * Raised and lowered by the row click listener together with selectedIds; shown in the confirm
	 * label.
	 */
	private int selectedCount = 0;  //已选择的群成员数
	private TextView checkedCountText; //确定(选择数)
	List<ContactItem> members = new ArrayList<ContactItem>();
	/**
	 * Holds sessionIds as strings, added and removed by value on each toggle; removeMembers joins
	 * them, and the handler's case 1 reads them back to build the names.
	 */
	public List<String> selectedIds = new ArrayList<String>();  //被选中(准备踢出群的群成员userId集合)
	private String myUserId = "";

	private SearchEditText searchEdit;
	/**
	 * Set by the first non-empty search and not cleared in this class; once set, clicks take the
	 * id from the adapter's item rather than from members at the clicked position.
	 */
	private boolean filtering = false;
	private LinearLayout confirmLayout;
	/**
	 * Used only by PinyinLoadThread to read cached avatars.
	 */
	private AvatarDownloader pinyinManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delteammember);
		context = this;
		myUserId = ChatConnection.getInstance(context).getUser().subject;
		contactManager = FriendStore.getInstance(context);
		pinyinManager = AvatarDownloader.getInstance(context);
		titleText = (TextView) findViewById(R.id.txtTitle);
		titleText.setText("删除群成员");
		memberList = (ListView) findViewById(R.id.select_deletemember_list);
		confirmLayout = (LinearLayout) findViewById(R.id.btn_ok);
		checkedCountText = (TextView) findViewById(R.id.tv_checked);
		searchEdit = (SearchEditText) findViewById(R.id.txt_deletemember_edit);
		searchEdit.addTextChangedListener(this);
		LinearLayout btnBack = (LinearLayout) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		confirmLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				  //首先判断当前是不是群主
				if (TeamDao.getInstance(context).getTeamAdminId(teamId) != AppConfig.currentUser.sessionId) 
				{
		    	     showNotOwnerDialog();
				}
				else
				{
					removeMembers();
				}
			}
		});

		Intent intent = getIntent();
		// With no teamId extra, teamId stays 0, members stays empty and refreshList builds an
		// empty list; a non-numeric extra makes Integer.valueOf throw.
		if(intent!=null&&(!TextUtils.isEmpty(intent.getStringExtra("teamId")))){
		  teamId = Integer.valueOf(intent.getStringExtra("teamId"));
		  members = TeamDao.getInstance(context).getTeamMembers(teamId);
		  PinyinLoadThread loadThread = new PinyinLoadThread();    //load contact avatar thread
		  loadThread.start();
		}
		refreshList();
	}
	
	public class PinyinLoadThread extends Thread{
		public void run()
		{
			// Runs off the main thread and writes each member's avatar in place; rows are redrawn
			// only once the what=2 message reaches the handler.
			for (int j = 0; j < members.size(); j++) {
				members.get(j).avatar = pinyinManager.readCachedContactAvatar(members.get(j).userInfo.account, members.get(j).userInfo.token);
			}
			Message msg = new Message();
			msg.what = 2;
			msg.obj = new String("");
			handler.sendMessage(msg);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			filterMembers(s.toString());
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}

	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	/**
	 * Empty text restores the full members list. Otherwise an item matches when nickname plus
	 * account contains the text, or its PinyinUtils.toPinyin form starts with the text as typed or
	 * upper-cased; for example, typing zh keeps items whose pinyin starts with zh or ZH.
	 */
	private void filterMembers(String filterStr) throws BadHanyuPinyinOutputFormatCombination {
		List<ContactItem> filterList=new ArrayList<ContactItem>();
		
		if(TextUtils.isEmpty(filterStr)){
			filterList=members;
		}else{
			filterList.clear();
			
			for(ContactItem item : members){
				String userDisPlayStr = item.userInfo.nickname + item.userInfo.account;
				
				if(userDisPlayStr.indexOf(filterStr.toString()) != -1 
						|| PinyinUtils.toPinyin(userDisPlayStr).startsWith(filterStr.toString()) 
						|| PinyinUtils.toPinyin(userDisPlayStr).startsWith(filterStr.toUpperCase().toString()))
				{
					filterList.add(item);
				}
				
			}
			filtering = true;
		}
		if (filterList != null) {
			adapter.setContacts(filterList);
		}
	}
	
	//确认提示框，当前若不是群主，暂不支持移除群友
	private void showNotOwnerDialog(){
		// As in the other dialog, show() comes before setContentView so the custom layout stays.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		// 设置布局
		window.setContentView(R.layout.dialog_confirm_delmember);
		Button yesButton=(Button) window.findViewById(R.id.btn_ok);
		TextView titleview=(TextView) window.findViewById(R.id.title);
		titleview.setText("您不是群主，暂不支持移除群友");
		yesButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
		         dialog.cancel();
			}
		});
	}
	/**
	 * 踢群成员
	 */
	public void removeMembers() {
		String uids = "";
		for (int i = 0; i <selectedIds.size(); i++) {
			// Your own id is skipped with a toast; the others are joined with commas, so selected
			// ids 12 and 34 give "12,34".
			if(AppConfig.currentUser.sessionId==Integer.parseInt(selectedIds.get(i)))
			{
				Toast.makeText(context, "您不能删除自己", Toast.LENGTH_SHORT).show();
			}
			else
			{
			   if (uids.length() > 0) {
					uids += ",";
				}
				uids += selectedIds.get(i);
			}
		}
		// If nothing, or only your own id, was selected, no request is made.
		if (TextUtils.isEmpty(uids)) {
			return;
		}
		// The request runs on its own thread and reports back through handler, whose case 1
		// handles the result.
		TeamManageThread manageThread = new TeamManageThread(handler,myUserId,String.valueOf(teamId),"removeuser",uids);
		manageThread.start();
		
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// result is the comma-separated id list returned for the removal; it drives both
				// the local removal and the member count change.
				String result = msg.obj.toString();
				TeamDao.getInstance(context).removeTeamUsers(teamId, result);
				
				String removeNames="";
				// Names come from selectedIds, separated by 、 with none after the last; three ids
				// give A、B、C.
				for(int i=0;i<selectedIds.size();i++){
					if(i+1==selectedIds.size()){
						removeNames+=contactManager.getNickname((Integer.parseInt(selectedIds.get(i))));
					}else{
						removeNames+=contactManager.getNickname((Integer.parseInt(selectedIds.get(i))))+"、";
					}
				}
				//群里添加通知
				ExtendedMessage msgNotify = new ExtendedMessage();
				msgNotify.teamId = (int) (new Date().getTime() / 1000);
				msgNotify.content = "您从群聊中移除了" + removeNames;
				msgNotify.fromUid = teamId;
				msgNotify.toUid = AppConfig.currentUser.sessionId;
				msgNotify.status = TeamNotifyType.REMOVE_SOMEONE.getValue();
				msgNotify.timestamp = 1;
				msgNotify.read = false;
				msgNotify.msgSeq = MessageType.INNER_CHAT_MSG.getValue();
				msgNotify.deleted = true;
				msgNotify.fileName=result;

				//添加消息记录到本地
				MessageStore ims = MessageStore.getInstance(context);
				int localID = ims.saveTeamMessage(msgNotify);
				// Only after the notice saves with a positive local id does it get that id, go to
				// the team as a copy worded from the remover's side, and broadcast locally with
				// the "you removed" wording.
				if (localID > 0) {
					msgNotify.flag = localID;
					//通知群成员
					ExtendedMessage  removeMsg= msgNotify.copy();
					removeMsg.content = AppConfig.currentUser.nickname + "将" + removeNames + "移除了群聊";
					TeamChatManager.getInstance(context).sendTeamMessage(removeMsg);

					Intent intent = new Intent("com.obvovik.tt.COMMON_OBJECT_ACTION");
					intent.putExtra("object" , msgNotify);
					context.sendBroadcast(intent);
				}

				// The member count drops by the number of ids in result, so "12,34" gives -2; this
				// runs even when the save above failed.
				TeamDao.getInstance(context).changeMemberCount(teamId, 0 - (result.split(",").length));
				TeamInfo teamInfo = TeamDao.getInstance(context).getTeam(teamId);
				ExtendedConfigState configState = new ExtendedConfigState();
				configState.config = teamInfo;
				Intent i = new Intent("com.obvovik.tt.TEAM_UPDATE_ITEM");
				i.putExtra("object", configState);
				context.sendBroadcast(i);
				Intent it = new Intent("com.obvovik.tt.DELETE_TEAMMEMBER_SEND_SETTING");
				it.putExtra("message", "updateteammember");
				context.sendBroadcast(it);
				finish();
				
				break;
			case 2:
				synchronized(members) {
					refreshList();
				}
				break;
			default:
				break;

			}
		};
	};
	
	private void refreshList()
	{
		// The adapter and its click listener are built once; later calls only notify the existing
		// adapter.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
		    adapter = new ContactListAdapter3(this, members);
		    memberList.setAdapter(adapter);
			memberList.setOnItemClickListener(new OnItemClickListener() {
			//点击群成员列表，选择准备踢出群的
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ViewHolder holder = (ViewHolder) view.getTag();
				ContactItem user = (ContactItem) adapter.getItem(position);
				if(user == null)return;
				
				holder.checkBox.toggle();

				// The shared checked map is keyed by row position in the list currently shown,
				// filtered or not.
				ContactListAdapter3.getCheckedMap().put(position, holder.checkBox.isChecked());//选中状况
				if(holder.checkBox!=null)
				{
					if (holder.checkBox.isChecked()) {
						//将选中的群成员加入准备踢出群的集合
						if (filtering == true) {
							selectedIds.add(Integer.toString(user.userInfo.sessionId));
						} else {
							selectedIds.add(Integer.toString(members.get(position).userInfo.sessionId));//加上userId不加position
						}

						selectedCount += 1;
						//确定	

						checkedCountText.setText("确定(" + selectedCount+")");

						checkedCountText.setTextColor(0xFF4E9AFC);
					} else {
						if (filtering == true) {
							selectedIds.remove(Integer.toString(user.userInfo.sessionId));
						} else {
							selectedIds.remove(Integer.toString(members.get(position).userInfo.sessionId));//加上userId不加position
						}

						// Unticking lowers the count and removes the id by value, so a duplicate
						// id entry loses one copy per untick.
						selectedCount -= 1;

						checkedCountText.setText("确定(" + selectedCount+")");

						checkedCountText.setTextColor(0xFF4E9AFC);
					}
				}
			}
		});
	}
		
}

}
