/*
 * Displays and sends the messages of one team chat, backed by the sl_teammessage table in the
 * current user's local database. messageRecords holds the rows the ChatMessageAdapter draws, and
 * chatMessages holds one ContactItem per sender the adapter can show. Sender ids seen in incoming
 * rows go into unreadSenderIds until loadUnknownFriends or FriendFetchThread supplies a contact
 * for them. Incoming packets become ChatMessage records, are staged in pendingMessages and are
 * flushed by the handler on MSG_LOAD_DONE, which also marks the team read. Outgoing text, shares,
 * files, voice and images are saved locally, sent through TeamChatManager and announced by
 * broadcast, with uploads finishing in persistMessage.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obvovik.tt.Base.ChatActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.View.chat.ChatMessageAdapter;
import com.obvovik.tt.Utils.FaceUtils;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.async.TeamChatManager;
import com.obvovik.tt.async.UserModule;
import com.obvovik.tt.async.ServerRequests.FetchSingleTeamThread;
import com.obvovik.tt.async.ServerRequests.FetchTeamMemberThread;
import com.obvovik.tt.async.ServerRequests.ResultCallback;
import com.obvovik.tt.async.ServerRequests.UploadFileThread;
import com.obvovik.tt.contact.CompanyStore;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.share.ShareDialog;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.tt.model.ExtendedMessage;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.ContentType;
import com.obvovik.tt.model.SyncOperation;
import com.obvovik.tt.model.TeamMessagePacket;
import com.obvovik.tt.model.TeamNotifyType;
import com.obvovik.tt.model.TextPacket;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.FileUtils;
import com.obvovik.utils.ImageLoadTask;
import com.obvovik.utils.RoundBitmapUtils;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class ChatTeamActivity extends ChatActivity {
	 
 
	/**
	 * Handler code that moves pendingMessages into messageRecords; onChatReceived posts it 200 ms
	 * after staging incoming records.
	 */
	public static final int	MSG_LOAD_DONE	= 200;
	/**
	 * Created lazily by the first refreshAdapter call. sendMessage, buildMessage,
	 * sendRedPacketOpenedNotice and handler case 30 use it directly, so refreshAdapter must have
	 * run before them.
	 */
	private ChatMessageAdapter chatAdapter;
	/**
	 * Records built by appendMessageRecord wait here in arrival order until the MSG_LOAD_DONE case
	 * appends them all and clears the list.
	 */
	private List<ChatMessage> pendingMessages = new ArrayList<ChatMessage>();
 

	//联系人数据层
	private FriendStore friendDao;
	//用户自己的用户名
	String ownerName = "";

    /**
     * Sender ids of incoming rows whose contact may not be loaded yet. Worker threads read and
     * change the set, so each access is wrapped in a lock on the set itself.
     */
    private  HashSet<Integer> unreadSenderIds = new HashSet<Integer>();
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that constructs the
	 * activity, so handleMessage runs there and may touch the views and lists.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
 
			// msg.obj must be an ExtendedConfigState; anything else leaves state null and the case
			// does nothing. The new state replaces chatItem.team, the title becomes name plus
			// member count in brackets (name "Dev" with 5 members gives "Dev(5)"), and the config
			// is written through TeamDao.
			case 10: {
					ExtendedConfigState state =null;
					if (msg.obj instanceof ExtendedConfigState) { 
						state = (ExtendedConfigState) msg.obj;
					}					
					if (state != null) {
						// Keeps the previous team data when the incoming state carries none, so
						// the replacement below does not lose it.
						if(state.data==null)
							state.data = chatItem.team.data; 
						chatItem.team = state;
						titleView.setText(chatItem.team.config.name + "("
								+ chatItem.team.config.memberCount + ")");
						// 保存数据库
						TeamDao.getInstance(context).updateTeam(state.config);
					}
				}
				break;
			// Upserts a UserInfoPacket: FriendStore saves it when findUidByNameOrId returns 0 or
			// less and updates it otherwise. Then it either replaces userInfo on the first
			// ContactItem with the same sessionId or appends a new ContactItem. In both branches a
			// non-empty token asks MessageStore to fetch the icon.
			case 20:
				if (msg.obj instanceof UserInfoPacket) {
					UserInfoPacket profile = (UserInfoPacket) msg.obj;					 
					if (profile != null) {
						if (friendDao.findUidByNameOrId(profile.account,
								profile.sessionId) <= 0) {
							friendDao.saveFriend(profile);
						} else {
							friendDao.updateFriend(profile);
						}					 
						if (hasItemForUid(profile.sessionId)) {
							for (int i = 0; i < chatMessages.size(); i++) {
								if (chatMessages
										.get(i).userInfo.sessionId == profile
										.sessionId) {
									chatMessages
											.get(i).userInfo = profile;
									break;
								}
							}						 
							if (!TextUtils.isEmpty(profile.token)) {
								MessageStore.getInstance(context)
										.downloadTeamIconIfMissing(
												profile.sessionId);
							}
						} else {
							ContactItem newItem = new ContactItem();
							newItem.userInfo = profile;
							chatMessages.add(newItem);
							if (!TextUtils.isEmpty(profile.token)) {
								MessageStore.getInstance(context)
										.downloadTeamIconIfMissing(
												profile.sessionId);
							}
						}
					}
					refreshAdapter();
				}
				break;
			// msg.obj's text is parsed into a result code, and the adapter's current position
			// picks the red-packet record. The record is marked opened whatever the code is, but
			// the opened notice is sent only when the code equals "0000". The details screen then
			// opens with the sender's contact item, the team id and the record.
			case 30:
				 
					String code=UserRedPacketDetailsActivity.parseResultCode(
							msg.obj.toString()); 
					int  position= chatAdapter.getPosition();
					 
					markRedPacketOpened(position);
					if(!TextUtils.isEmpty(code)&&code.equals("0000")){
						sendRedPacketOpenedNotice(messageRecords.get(position));
					}
					refreshAdapter();
					 
					Intent intent = new Intent(context,
							TeamRedPacketDetailsActivity.class);
					intent.putExtra("friendlistitem",
							getItemAt(position));
					intent.putExtra("teamid",
							chatItem.team.config.id);
					intent.putExtra("info",
							messageRecords.get(position));
					startActivity(intent);
				 
				break;
			// msg.obj's text must be an integer id, because Integer.parseInt throws
			// NumberFormatException otherwise. A UserModule request for USERDATA_GET on that id is
			// started with the current login packet.
			case 40: {
				String uid = msg.obj.toString();
				TextPacket loginSettings = ChatConnection.getInstance(context)
						.getUser();
				UserModule module = new UserModule(context);
				module.setLoginInfo(loginSettings);
				UserInfoPacket userInfo = new UserInfoPacket();
				userInfo.sessionId = Integer.parseInt(uid);
				module.setUserInfo(userInfo);
				module.startRequest(SyncOperation.USERDATA_GET.getCode());
				refreshAdapter();
			}

				break;
			// Order matters here. The staged records are appended before the list is cleared, and
			// markMessagesRead runs last because its read receipt uses the newest record in
			// messageRecords.
			case MSG_LOAD_DONE:
				messageRecords.addAll(pendingMessages);
				refreshAdapter();
				scrollToBottom();
				pendingMessages.clear();
				markMessagesRead();
				break;
			}
		}
	};

	/**
	 * Only sets context and chatItem. friendDao and ownerName stay unset, because they are filled
	 * in onCreate.
	 */
	public ChatTeamActivity(Context context, ChatItem item) {
		this.context = context;
		this.chatItem = item;
	}


	public ChatTeamActivity() {}

	@Override
	protected void onCreate(Bundle savedState) {
		// Set before the base's first refresh, which already loads unknown members with them.
		context = this;
		friendDao = FriendStore.getInstance(context);
		// ownerName is the subject of the logged-in user's packet; it is passed to each
		// FetchTeamMemberThread started from this class.
		ownerName = ChatConnection.getInstance(context).getUser().subject;			
		super.onCreate(savedState);
	}
 
    /**
     * Builds a ContactItem for the sender of the record at pos, which must be a valid index. The
     * current user gets AppConfig.currentUser and the cached icon file decoded, rounded and
     * converted to PNG bytes. Any other sender gets the last matching entry in chatMessages, or a
     * bare item carrying only the sessionId when none matches.
     */
    public ContactItem getItemAt(int pos) {
		int member_uid = messageRecords.get(pos).ownerId;
		ContactItem item = new ContactItem();
		item.userInfo.sessionId = member_uid;
  
		if (member_uid == AppConfig.currentUser.sessionId) {
			item.userInfo = AppConfig.currentUser;
			// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
			Bitmap b = BitmapFactory.decodeFile(StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE,
					AppConfig.currentUser.account));
			byte[] icon = BitmapUtil.toPngBytes(RoundBitmapUtils.roundCornersCompact((b)));
			item.avatar = icon;
		} else {
			for (int i = 0; i < chatMessages.size(); i++) {
 
				if (chatMessages.get(i).userInfo.sessionId == member_uid) {
					item = chatMessages.get(i);
				} 
			}
		}
		return item;
	}
    
    /**
     * Records that the current user opened the red packet of data.ownerId. fileName carries that
     * owner id as text, teamId the current timestamp, and timestamp is set to 1. The notice is
     * stored only when the team is joined; when the store returns a positive id, a reworded copy
     * goes to the team (unless the packet is the user's own) and the local notice is broadcast.
     * The local record is appended whatever the outcome.
     */
    private void sendRedPacketOpenedNotice(ChatMessage data){
    	ExtendedMessage msg = new ExtendedMessage();
		msg.teamId = TimeUtils.getCurrentTimestamp();
		msg.fromUid = chatItem.team.config.id;
		msg.toUid = AppConfig.currentUser.sessionId;
		msg.msgSeq = MessageType.RED_PACKET_OPENED_MSG.getValue();
		msg.read = false;
		msg.deleted = false;
		msg.status =TeamNotifyType.RPOPENED.getValue();
		msg.fileName =String.valueOf(data.ownerId);
		msg.timestamp =1;
		
		if(data.ownerId == AppConfig.currentUser.sessionId){
			msg.content="您领取了自己的红包"; 
			msg.deleted = true;
		}
		else
		 msg.content="您领取了"+friendDao.getNickname(data.ownerId)+"的红包";
		
		// A joinStatus of 0 or less means the user is no longer in the team, so nothing is stored
		// or sent.
		if (chatItem.team.config.joinStatus > 0) {
			int flag = MessageStore.getInstance(context).saveTeamMessage(msg);
			if (flag > 0) {
				msg.flag = flag;
				if(data.ownerId != AppConfig.currentUser.sessionId){
					// A copy is sent so that changing its content does not alter msg, which is
					// broadcast and shown locally afterwards.
					ExtendedMessage msg2=msg.copy();
					msg2.content=AppConfig.currentUser.nickname+"领取了您的红包";
					TeamChatManager.getInstance(context).sendTeamMessage(msg2);
				}
				// 发送广播
				Intent intent = new Intent(
						"com.obvovik.tt.COMMON_OBJECT_ACTION");
				intent.putExtra("object", msg);
				context.sendBroadcast(intent);
			} else {
				msg.read = false;
				msg.deleted = true;
			}
		} else {
			msg.deleted = false;
		}
		
		// This mapping recurs throughout the class: ownerId comes from toUid, receiverId from
		// teamId (the time), incoming from read, and read from deleted. It mirrors how
		// refreshMessages maps the table columns, so the two must change together.
		ChatMessage chat_message = new ChatMessage();
		chat_message
				.ownerId = msg.toUid;
		chat_message.receiverId= msg.teamId;
		chat_message.incoming = msg.read;
		chat_message.msgType = msg.msgSeq;
	 
		chat_message.read = msg.deleted;
		chat_message.content = msg.content;
		chat_message.timestamp = msg.timestamp;
	 
		messageRecords.add(chat_message);
		chatAdapter.notifyDataSetChanged();
		// Scrolls to the last row, the notice just added.
		messageList.setSelection(messageList.getCount() - 1);
    }
    
    
	/**
	 * Sets the in-memory dealFlag to RPOPENED and marks the stored packet opened by its dealId, so
	 * the list and the database agree.
	 */
	public void markRedPacketOpened(int index) {
		 
		messageRecords.get(index).sender.dealFlag= TeamNotifyType.RPOPENED
				.getValue();		
		String no = messageRecords.get(index).sender.dealId;
		MessageStore.getInstance(context).markTeamRedPacketOpened(no);
	}


	/**
	 * Merges a broadcast ContactItem into the first chatMessages entry with the same sessionId. It
	 * keeps that entry's deviceId and sequence, keeps the old avatar when the new one is null, and
	 * keeps the old payload when the new payload code is 0 or less. An item with no matching entry
	 * is not added, but the adapter is refreshed for any ContactItem.
	 */
	@Override
	protected void onCommonObject(Object obj) {
		if (obj instanceof ContactItem) {

			if (chatItem.type == ChatType.TEAM.getValue()) {
				ContactItem current = (ContactItem) obj;
				for (int i = 0; i < chatMessages.size(); i++) {
					if (chatMessages.get(i).userInfo.sessionId == current.userInfo.sessionId) {
						current.userInfo.deviceId = chatMessages.get(i).userInfo.deviceId;
						current.userInfo.sequence = chatMessages.get(i).userInfo.sequence;
                        if(current.avatar==null)
                            current.avatar = chatMessages.get(i).avatar;
						if(current.userInfo.payload.code<=0) {
							current.userInfo.payload = chatMessages.get(i).userInfo.payload;
						}
						chatMessages.get(i).userInfo = current.userInfo ;
						chatMessages.get(i).avatar =current.avatar;
						break;
					}
				}
			}
			refreshAdapter();
		}
	}

	/**
	 * The first call creates the adapter over messageRecords and chatMessages, attaches it to the
	 * list and also stores it in the base class's adapter field. Later calls only notify it, so
	 * they must run on the UI thread.
	 */
	@Override
	protected void refreshAdapter() {
		if (chatAdapter != null) {
			chatAdapter.notifyDataSetChanged();
		} else {
			chatAdapter = new ChatMessageAdapter(this, chatItem,
					messageRecords, chatMessages, handler);
			messageList.setAdapter(chatAdapter);
			adapter = chatAdapter;
		}		 
	}

	@Override
	protected void initViews() {
		super.initViews();
	}

	/**
	 * The inner query takes the 10 newest rows by time and the outer query re-sorts them oldest
	 * first. For example, with times 1 to 15 stored, rows 6 to 15 are shown in ascending order.
	 */
	@Override
	protected void refreshMessages() {
		try {			 
			messageRecords.clear();
			SQLiteDatabase slDB = SQLiteDatabase.openOrCreateDatabase(
					StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			String sql = "SELECT * FROM (SELECT * FROM [sl_teammessage] WHERE [teamid]="
					+ chatItem.team.config.id
					+ " ORDER BY [time] DESC limit 10) AS A ORDER BY [time] ASC";
			Cursor cursor = slDB.rawQuery(sql, null);
  
			while (cursor.moveToNext()) {
				ChatMessage chat_message = new ChatMessage();
				// The column mapping here is shared with hasMorePages: time goes to receiverId,
				// innermsg to timestamp, id to length (the local id that send results match on),
				// recvclientid to status, shouldwait to progress, and localfile to fileName.
				chat_message
						.ownerId = cursor
						.getInt(cursor.getColumnIndex("uid"));
				chat_message.receiverId= cursor.getInt(cursor
						.getColumnIndex("time"));
 
				chat_message.msgType = cursor.getInt(cursor
						.getColumnIndex("msgtype"));				 
				chat_message.incoming = cursor.getInt(cursor
						.getColumnIndex("recvflag")) == 1;
				chat_message.read = cursor.getInt(cursor
						.getColumnIndex("readed")) == 1;
				chat_message.content = cursor.getString(cursor
						.getColumnIndex("content"));
				chat_message.timestamp = cursor.getInt(cursor.getColumnIndex("innermsg"));
				chat_message.sender.dealFlag = cursor.getInt(cursor
						.getColumnIndex("action"));
				chat_message.sender.dealId = cursor
						.getString(cursor.getColumnIndex("actvalue")); 
				// Forwarded red packets also carry actvalue in extraValue, as appendMessageRecord
				// does for live ones.
				if (chat_message.msgType  ==
						MessageType.RED_PACKET_TRANSMIT_MSG.getValue())// 红包转发
				{
					chat_message.sender.extraValue = chat_message.sender.dealId;
				}
				chat_message.length = cursor
						.getInt(cursor.getColumnIndex("id"));
				chat_message.status = cursor.getInt(cursor
						.getColumnIndex("recvclientid"));

				chat_message.progress = cursor.getInt(cursor.getColumnIndex("shouldwait"));
				chat_message.fileName = cursor.getString(cursor
						.getColumnIndex("localfile"));
				messageRecords.add(chat_message);
				// Only incoming rows register their sender, so loadUnknownFriends can fetch
				// contacts that are not in chatMessages yet.
				synchronized (unreadSenderIds) {
					if(chat_message.incoming)
						unreadSenderIds.add(chat_message.ownerId);
				}
			}
			cursor.close();
			slDB.close();
			 // On a worker thread, collects the serverid of every unread incoming row of the team,
			 // marks those rows read, and sends one receipt with the time taken when the thread
			 // started and the ids joined by commas. Ids 7, 9 and 12 give "7,9,12". When no row
			 // matches, nothing is updated or sent.
			 new Thread(){
				 @Override
				 public void run() {
					 int checkTime =TimeUtils.getCurrentTimestamp();					 
						SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
								StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
					 	boolean isExisted=false;
					 	String sql;
						List<Integer> serverIds = new ArrayList<Integer>();
							sql ="SELECT [serverid] FROM [sl_teammessage] WHERE [teamid]="+chatItem.team.config.id
									+" AND [recvflag]=1 AND [readed]=0";
							Cursor cursor = db.rawQuery(sql, null);
							 
							while (cursor.moveToNext()) {
								isExisted=true;
								 try{
								 serverIds.add(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("serverid"))));							 
								 }catch(Exception e){
									 e.printStackTrace();
								 }
							}	
	                        if(isExisted){
									sql= "UPDATE [sl_teammessage] SET [readed]=1 WHERE [teamid]="+chatItem.team.config.id
											+" AND [recvflag]=1 AND [readed]=0";
							db.execSQL(sql);
							String ids = "";
							int i = 0;
							for (i = 0; i < serverIds.size(); i++) {
								ids += serverIds.get(i);
								if (i < serverIds.size() - 1)
									ids += ",";
							}
							TeamChatManager.getInstance(context).sendReadReceipt(
									chatItem.team.config.id,
									checkTime, ids);
	                        }
							cursor.close();
							db.close();
			 }}.start();
		} catch (Exception e) {
			Log.i("tt", "读取数据库异常！！" + e);
		}
		// These three run after the records are loaded; loadUnknownFriends depends on the
		// unreadSenderIds just collected.
		super.refreshMessages();
		setListeners();

		loadUnknownFriends();
	}

	/**
	 * Loads the page at pageIndex, 10 rows per page, newest first with OFFSET pageIndex*10. With
	 * pageIndex 2 this gives the 21st to 30th newest rows. It returns true only when at least one
	 * row was read; an empty page or a failure returns false.
	 */
	@Override
	public boolean hasMorePages() {
		try {
			SQLiteDatabase sl_DB = SQLiteDatabase
					.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);

			int index = 0;
			String sql = "SELECT * FROM [sl_teammessage] WHERE [teamid]="+chatItem.team.config.id+" ORDER BY [time] DESC limit 10"
					+ " OFFSET " + pageIndex * 10;
			Cursor cursor = sl_DB.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				ChatMessage chat_message = new ChatMessage();
				chat_message
						.ownerId = cursor
						.getInt(cursor.getColumnIndex("uid"));
				chat_message.receiverId= cursor.getInt(cursor
						.getColumnIndex("time"));
				chat_message.msgType = cursor.getInt(cursor
						.getColumnIndex("msgtype"));
				chat_message.incoming = cursor.getInt(cursor
						.getColumnIndex("recvflag")) == 1;
				chat_message.read = cursor.getInt(cursor
						.getColumnIndex("readed")) == 1;
				chat_message.content = cursor.getString(cursor
						.getColumnIndex("content"));
				chat_message.timestamp = cursor.getInt(cursor.getColumnIndex("innermsg"));
				chat_message.sender.dealFlag = cursor.getInt(cursor
						.getColumnIndex("action"));
				chat_message.sender.dealId = cursor
						.getString(cursor.getColumnIndex("actvalue")); 
				if (chat_message.msgType == MessageType.RED_PACKET_TRANSMIT_MSG.getValue())
				{
					chat_message.sender.extraValue = chat_message.sender.dealId;
				}
				chat_message.length = cursor
						.getInt(cursor.getColumnIndex("id"));
				chat_message.status = cursor.getInt(cursor
						.getColumnIndex("recvclientid"));
				chat_message.progress = cursor.getInt(cursor.getColumnIndex("shouldwait"));
				chat_message.fileName = cursor.getString(cursor
						.getColumnIndex("localfile"));
				// Rows arrive newest first, so inserting each at index 0 leaves the page in
				// ascending time order ahead of the records already shown.
				messageRecords.add(0, chat_message);
				synchronized (unreadSenderIds) {
					if(chat_message.incoming)
						unreadSenderIds.add(chat_message.ownerId);
				}
				index++;
			}

			cursor.close();
			sl_DB.close();
			if (index > 0) {
				refreshAdapter();
				// index-1 is the newest row of the page just inserted, the one right above the
				// earlier top, so the view stays near where the user was reading.
				messageList.setSelection(index - 1);
				loadUnknownFriends();
				return true;
			}
		} catch (Exception e) {
			Log.i("tt", "读取数据库异常！！" + e);
		}
		return false;
	}

	/**
	 * Starts a thread whose only work is to start FetchSingleTeamThread with the team id, the
	 * context and the handler.
	 */
	private void setListeners() {
		Thread getTeamThread = new Thread() {
			@Override
			public void run() {
				FetchSingleTeamThread thread_GetTeamInfo = new FetchSingleTeamThread(
						chatItem.team.config.id, context, handler);
				thread_GetTeamInfo.start();
			}
		};
		getTeamThread.start();
	}

	/**
	 * On a worker thread, and while holding the set's lock, looks up each listed uid without a
	 * contact in sl_friends. A found row becomes a ContactItem with its company payload from
	 * CompanyStore and any cached avatar bytes. Found ids leave the set; ids still left are handed
	 * to FriendFetchThread.
	 */
	private void loadUnknownFriends() {
		Thread thd = new Thread() {
			@Override
			public void run() {
				SQLiteDatabase slDB = SQLiteDatabase.openOrCreateDatabase(
						StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
				final List<ContactItem> loaded = new ArrayList<ContactItem>();
				synchronized (unreadSenderIds) {
					HashSet<Integer> loadIds = new HashSet<Integer>();
					for (int uid : unreadSenderIds) {
						if (!hasItemForUid(uid)) {
							String sql = "SELECT * FROM [sl_friends] WHERE [uid]="
									+ uid;
							Cursor cursor = slDB.rawQuery(sql, null);
							if (cursor.moveToNext()) {
								ContactItem friend_item = new ContactItem();

								friend_item.userInfo.token = cursor
										.getString(cursor.getColumnIndex("icon"));
								friend_item.userInfo.nickname = cursor.getString(cursor
										.getColumnIndex("nickname"));
								 
								friend_item.userInfo.signature = cursor.getString(cursor
										.getColumnIndex("sign"));
								friend_item.userInfo.sessionId = cursor.getInt(cursor
										.getColumnIndex("uid"));
								friend_item.userInfo.sequence = cursor.getInt(cursor
										.getColumnIndex("groupid"));
								friend_item.userInfo.account = cursor.getString(cursor
										.getColumnIndex("username"));
								friend_item.userInfo.status = cursor.getInt(cursor
										.getColumnIndex("isrealman"));
								friend_item.userInfo.code = cursor.getInt(cursor
										.getColumnIndex("sex"));

								friend_item.userInfo.title = cursor.getString(cursor
										.getColumnIndex("surname"));

								TeamMessagePacket teamInfo = CompanyStore
										.getInstance(context).loadCompany(
												friend_item.userInfo.sessionId, slDB);
								if (teamInfo != null) {
									friend_item.userInfo.payload = teamInfo;
								}
								// loadAvatarBytes returns null when no cached avatar file exists,
								// leaving the avatar unset.
								if (loadAvatarBytes(friend_item.userInfo) != null) {

									friend_item.avatar = loadAvatarBytes(friend_item.userInfo);
								}
								loaded.add(friend_item);
								loadIds.add(uid);
							}
							cursor.close();
						} 
					}
					// The ids are removed only after the loop, because removing from a HashSet
					// while a for-each iterates it throws ConcurrentModificationException.
					unreadSenderIds.removeAll(loadIds);
				}
				// chatMessages backs the adapter, so items are added on the UI thread.
				// hasItemForUid is checked again because another path may have added the same
				// sender meanwhile.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (ContactItem friend_item : loaded) {
							if (!hasItemForUid(friend_item.userInfo.sessionId))
								chatMessages.add(friend_item);
						}
						refreshAdapter();						
					}
				});	
				// The database is closed after the runnable is posted, which is fine because the
				// runnable uses only the in-memory items.
				slDB.close();
				if(unreadSenderIds.size()>0){
					new FriendFetchThread().start();
				}
				 
			}
		};
		thd.start();
	}

	/**
	 * Linear scan of chatMessages by sessionId; it is called for every sender id considered, so
	 * cost grows with the member count.
	 */
	private boolean hasItemForUid(int uid) {
		boolean contains=false;
		for (int i = 0; i < chatMessages.size(); i++) {
			if (chatMessages.get(i).userInfo.sessionId == uid) {
				contains=true;				
				break;
			}
		}
		return contains;
	}

	/**
	 * Dispatches a shared event by type. A red-packet link in a team chat becomes a
	 * RED_PACKET_TRANSMIT_MSG with RPUNOPENED status and the url in fileName; it is sent and
	 * broadcast only when saving returns a positive id, and no local record is appended here. A
	 * plain red packet only shows a toast, an image is loaded and then goes through saveImage, an
	 * image link goes to onEventUpdated, and text goes to sendMessage.
	 */
	@Override 
	public void onEventAdded(ShareDialog.ChatEvent event) {
		if (chatItem != null) {
			if (event.type  == ContentType.RedPackageUrl) { 
				if (chatItem.type == ChatType.TEAM.getValue()) {
					ExtendedMessage msg = new ExtendedMessage();
					msg.fromUid = chatItem.team.config.id;
					msg.toUid = AppConfig.currentUser.sessionId;
					msg.read = false;
					msg.msgSeq = MessageType.RED_PACKET_TRANSMIT_MSG.getValue();
					msg.deleted = false;
					msg.content =event.desc;					 
					msg.status =  TeamNotifyType.RPUNOPENED.getValue();
					msg.fileName =event.url;
					msg.teamId= TimeUtils.getCurrentTimestamp();
					int flag = MessageStore.getInstance(context).saveTeamMessage(msg);
					if (flag > 0) {
						msg.flag = flag; 
						 
						TeamChatManager.getInstance(context).sendTeamMessage(
								msg);
						// 发送广播
						Intent intent = new Intent(
								"com.obvovik.tt.COMMON_OBJECT_ACTION");
						intent.putExtra("object", msg);
						context.sendBroadcast(intent);
					}
				}
			} else if (event.type == ContentType.RedPackage) {
				Toast.makeText(context, "暂不支持", Toast.LENGTH_SHORT).show();
			} else if (event.type  == ContentType.ImageOnly) {
				ImageLoadTask.BitmapLoadListener loadLisnener = new ImageLoadTask.BitmapLoadListener() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap) {
						saveImage(bitmap);
					}
				};
				ImageLoadTask loadTask = new ImageLoadTask();
				loadTask.setBitmapLoadListener(loadLisnener);
				loadTask.execute(event.image);
			} else if (event.type == ContentType.ImageUrl) {
				onEventUpdated(event);
			} else if (event.type == ContentType.TextOnly) {
				sendMessage(event.desc);
			} else if (event.type == ContentType.TextUrl) { 
				// Wraps the link as an HTML anchor: url "u" and desc "d" give <a href="u">d</a>.
				sendMessage("<a href=\""+ event.url +"\">"+ event.desc +"</a>");
			}
		}
	}

	/**
	 * Appends a red-packet record for this team only, carrying status and fileName as the deal
	 * flag and id that markRedPacketOpened later uses.
	 */
	@Override
	protected void onTeamRedPacket(Object obj) { 
		if(obj instanceof ExtendedMessage){
			ExtendedMessage msg = (ExtendedMessage)obj;
			if(msg.fromUid == chatItem.team.config.id){
				ChatMessage message = new ChatMessage();
				message.ownerId = msg.toUid;
				message.receiverId=msg.teamId;
				message.content = msg.content;				
				message.msgType = msg.msgSeq; 
				message.length= msg.flag;
				message.incoming = msg.read;
				message.read = msg.deleted;
				message.sender.dealFlag = msg.status;
				message.sender.dealId = msg.fileName;
				messageRecords.add(message);
				refreshAdapter();
			}
		}
	}
	/**
	 * Empty content is ignored. Content longer than one character goes through
	 * FaceUtils.emojistring, and a single character is kept as it is. The message is stored and
	 * sent only when the team is joined and both ids are positive. The record's fields are copied
	 * from msg only inside the successful-save branch.
	 */
	@Override
	public void sendMessage(String content) {
		if (content.length() > 0) {
			String newContent = null;
			if (content.length() > 1) {
				newContent = FaceUtils.emojistring(content); // 对Unicode表情字符换成Int型字符
			} else {
				newContent = content;
			}
			ExtendedMessage msg = new ExtendedMessage();
			ChatMessage message = new ChatMessage();
			msg.teamId = TimeUtils.getCurrentTimestamp();
			msg.content = newContent;
			if (chatItem.type == ChatType.TEAM.getValue()) {
				msg.fromUid = chatItem.team.config.id;
				msg.toUid = AppConfig.currentUser.sessionId;
				msg.read = false;
				msg.msgSeq = MessageType.COMMON_CHAT_MSG.getValue();
				msg.deleted = false;
				if (chatItem.team.config.joinStatus > 0 && msg.toUid > 0
						&& msg.fromUid > 0) {
					int flag = MessageStore.getInstance(context).saveTeamMessage(msg);
					if (flag > 0) {
						msg.flag = flag;
						message.length = msg.flag;
						message.ownerId = msg.toUid;
						message.receiverId = msg.teamId;
						message.incoming = msg.read;
						message.msgType = msg.msgSeq;
						message.read = msg.deleted;
						message.content = msg.content;
						TeamChatManager.getInstance(context).sendTeamMessage(msg);
						// 发送广播
						Intent intent = new Intent(
								"com.obvovik.tt.COMMON_OBJECT_ACTION");
						intent.putExtra("object", msg);
						context.sendBroadcast(intent);
					} else { // 存入失败
						msg.read = false;
						msg.deleted = true;
					}
				} else { // 参数不足
					msg.deleted = false;
				}
				// While loading or sharing, the record is not added to the visible list.
				if (!loading && !isShare) {
					messageRecords.add(message);
					chatAdapter.notifyDataSetChanged();
					messageList.setSelection(messageList.getCount() - 1);
				}
			}
		}
	}

	/**
	 * Sends a voice message. buildMessage stores it with extra 2, then the bytes are uploaded. On
	 * success the content becomes JSON with filename, url (the response's ResponseData) and
	 * filesize set to the time argument rather than the byte count; the matching record is updated
	 * and persistMessage sends it. On failure a toast is shown and extra 1 is stored.
	 */
	@Override
	public void onFileProgress(final File audiofile, int time) {
		int msgType = MessageType.VOICE_CHAT_MSG.getValue();
		String sporttoken = com.obvovik.jsapi.core.JsBridgeHandlers.getCureToken(context);
		if (audiofile != null) {
			byte[] audio = FileUtils.readBytes(audiofile);
			String filename = audiofile.getName();
			String audiofilename = audiofile.getAbsolutePath();
			long audiolength = time;
			final ExtendedMessage msg = buildMessage(filename, audiofilename, msgType);
			ResultCallback sportsuccesscallback = new ResultCallback() {
				@Override
				public void onSuccess(int statusCode, final String response) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject js = new JSONObject(response);
								String rsp = js.optString("ResponseData");
								JSONObject newjs = new JSONObject();
								newjs.put("filename", msg.content);
								newjs.put("filesize", audiolength);
								newjs.put("url", rsp);
								msg.content = newjs.toString();
								// Only the voice path updates the shown record's content, matching
								// it by length, which holds the saved local id.
								for (ChatMessage chatMessage : messageRecords) {
									if (chatMessage.length == msg.flag) {
										chatMessage.content = msg.content;
										break;
									}
								}
								persistMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}

				@Override
				public void onFailure(int statusCode, String response) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "语音发送失败", Toast.LENGTH_SHORT).show();
							msg.extra = 1;
							MessageStore.getInstance(context)
									.updateTeamMessageContent(msg);
						}
					});
				}
			};
			new UploadFileThread(sportsuccesscallback,
					sporttoken, filename, audio).start();
		}
	}

	/**
	 * Same upload flow as onFileProgress, but as FILE_CHAT_MSG with filesize taken from the file's
	 * byte length, and without updating the shown record.
	 */
	@Override
	public void onFileReady(final File audiofile) {
		int msgType = MessageType.FILE_CHAT_MSG.getValue();
		String sporttoken = com.obvovik.jsapi.core.JsBridgeHandlers.getCureToken(context);
		if (audiofile != null) {
			byte[] audio = FileUtils.readBytes(audiofile);
			String filename = audiofile.getName();
			String audiofilename = audiofile.getAbsolutePath();
			long audiolength = audiofile.length();
			final ExtendedMessage msg = buildMessage(filename, audiofilename, msgType);
			ResultCallback sportsuccesscallback = new ResultCallback() {
				@Override
				public void onSuccess(int statusCode, final String response) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject js = new JSONObject(response);
								String rsp = js.optString("ResponseData");
								JSONObject newjs = new JSONObject();
								newjs.put("filename", msg.content);
								newjs.put("filesize", audiolength);
								newjs.put("url", rsp);
								msg.content = newjs.toString();
								persistMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}

				@Override
				public void onFailure(int statusCode, String response) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "文件传输失败", Toast.LENGTH_SHORT).show();
							msg.extra = 1;
							MessageStore.getInstance(context)
									.updateTeamMessageContent(msg);
						}
					});
				}
			};
			new UploadFileThread(sportsuccesscallback,
					sporttoken, filename, audio).start();
		}
	}

	/**
	 * The file name returned by the base save serves as both the content and the file path. The
	 * bytes uploaded are a scaled-down PNG, and filesize is their length. When bitmap is null,
	 * only the base result is returned and nothing is sent.
	 */
	@Override
	public String saveImage(Bitmap bitmap) {
		String filename = super.saveImage(bitmap);

		int msgType = MessageType.PHOTO_CHAT_MSG.getValue();
		String sporttoken = com.obvovik.jsapi.core.JsBridgeHandlers.getCureToken(context);
		if (bitmap != null) {
			Bitmap sportcircleBitmaps = BitmapUtil.scaleDown(bitmap);
			byte[] sportcircleimg = BitmapUtil
					.toPngBytes(sportcircleBitmaps);
			long imgLength = sportcircleimg.length;
			final ExtendedMessage msg = buildMessage(filename, filename, msgType);
			ResultCallback sportsuccesscallback = new ResultCallback() {
				@Override
				public void onSuccess(int statusCode, final String response) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject js = new JSONObject(response);
								String rsp = js.optString("ResponseData");
								JSONObject newjs = new JSONObject();
								newjs.put("filename", msg.content);
								newjs.put("filesize", imgLength);
								newjs.put("url", rsp);
								msg.content = newjs.toString();
								persistMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();

							}
						}
					});
				}

				@Override
				public void onFailure(int statusCode, String response) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "照片传输失败", Toast.LENGTH_SHORT).show();
							msg.extra = 1;
							MessageStore.getInstance(context)
									.updateTeamMessageContent(msg);
						}
					});
				}
			};
			new UploadFileThread(sportsuccesscallback,
					sporttoken, filename, sportcircleimg).start();

		}
		return filename;
	}

	/**
	 * Stores an outgoing file message and shows it before its upload finishes. It returns null
	 * only for empty content; when the save fails or the team is not joined it still returns msg
	 * with no positive flag, and persistMessage then refuses to send it.
	 */
	public ExtendedMessage buildMessage(String newContent, final String fileName, int msgType) {
		ExtendedMessage msg = null;
		if (newContent.length() > 0) {
			if (newContent.length() > 1) {
				newContent = FaceUtils.emojistring(newContent); // 对Unicode表情字符串转换成Int型字符
			}
			msg = new ExtendedMessage();
			ChatMessage message = new ChatMessage();
			msg.teamId = TimeUtils.getCurrentTimestamp();
			msg.content = newContent;
			msg.remark = fileName;
			if (chatItem.type == ChatType.TEAM.getValue()) {
				msg.fromUid = chatItem.team.config.id;
				msg.toUid = AppConfig.currentUser.sessionId;
				msg.read = false;
				msg.msgSeq = msgType;
				msg.deleted = false;
				msg.timestamp = 0;
				msg.extra = 2; // 上传中为2，失败为1，发送后为0
				if (chatItem.team.config.joinStatus > 0 && msg.toUid > 0
						&& msg.fromUid > 0) {
					int flag = MessageStore.getInstance(context).saveTeamMessage(msg);
					if (flag > 0) {
						msg.flag = flag;
						message.length = msg.flag;
						message.ownerId = msg.toUid;
						message.receiverId = msg.teamId;
						message.incoming = msg.read;
						message.msgType = msg.msgSeq;
						message.read = msg.deleted;
						message.content = msg.content;
						message.timestamp = msg.timestamp;
						message.fileName = msg.remark;
						message.progress = message.progress;
						Intent intent = new Intent(
								"com.obvovik.tt.COMMON_OBJECT_ACTION");
						intent.putExtra("object", msg);
						context.sendBroadcast(intent);
					} else { // 存入失败
						msg.read = false;
						msg.deleted = true;
					}
				} else { // 参数不足
					msg.deleted = false;
				}
				if (!loading && !isShare) {
					messageRecords.add(message);
					chatAdapter.notifyDataSetChanged();
					messageList.setSelection(messageList.getCount() - 1);
				}
			}
		}
		return msg;
	}

	/**
	 * Marks the upload done (extra 0), rewrites the stored content that now holds the uploaded
	 * url, and only then sends. Messages with no positive local id are skipped.
	 */
	public void persistMessage(ExtendedMessage msg) {
		if (msg != null && msg.flag > 0) {
			msg.extra = 0;
			MessageStore.getInstance(context).updateTeamMessageContent(msg);
			TeamChatManager.getInstance(context).sendTeamMessage(msg);
		}
	}

	/**
	 * Packs title, desc, type, image and url into JSON content and sends it as NEWS_CHAT_MSG,
	 * using the same join check, save, send and broadcast steps as sendMessage. A failure shows a
	 * toast only when DebugConfig.logEnabled is set.
	 */
	@Override
	public void onEventUpdated(ShareDialog.ChatEvent event) {
		try {
			if (event != null) {
				JSONObject js = new JSONObject();
				js.put("title", event.title);
				js.put("desc", event.desc);
				js.put("type", event.type);
				js.put("image", event.image);
				js.put("url", event.url);
				ExtendedMessage msg = new ExtendedMessage();
				ChatMessage message = new ChatMessage();
				msg.teamId = TimeUtils.getCurrentTimestamp();
				msg.content = js.toString();
				if (chatItem.type == ChatType.TEAM.getValue()) {
					msg.fromUid = chatItem.team.config.id;
					msg.toUid = AppConfig.currentUser.sessionId;
					msg.read = false;
					msg.msgSeq = MessageType.NEWS_CHAT_MSG.getValue();
					msg.deleted = false;

					if (chatItem.team.config.joinStatus > 0 && msg.toUid > 0
							&& msg.fromUid > 0) {

						int flag = MessageStore.getInstance(context)
								.saveTeamMessage(msg);

						if (flag > 0) {
							msg.flag = flag;
							message.length = msg.flag;
							message.ownerId = msg.toUid;
							message.receiverId = msg.teamId;
							message.incoming = msg.read;
							message.msgType = msg.msgSeq;
							message.read = msg.deleted;
							message.content = msg.content;

							TeamChatManager.getInstance(context)
									.sendTeamMessage(msg);


							Intent intent = new Intent(
									"com.obvovik.tt.COMMON_OBJECT_ACTION");
							intent.putExtra("object", msg);
							context.sendBroadcast(intent);
						} else { // 存入失败
							msg.read = false;
							msg.deleted = true;
						}
					} else { // 参数不足
						msg.deleted = false;
					}
					if (!loading && !isShare) {
						messageRecords.add(message);
						chatAdapter.notifyDataSetChanged();
						messageList.setSelection(messageList.getCount() - 1);
					}
				}
			}
		} catch (Exception ex) {
			if (DebugConfig.logEnabled)
				Toast.makeText(context, "发送图文信息失败"+ex.toString(), Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Accepts one ExtendedMessage or an array of them and stages this team's records. It then
	 * posts MSG_LOAD_DONE 200 ms later, so a burst is drawn and marked read in one pass. If
	 * several batches arrive within the delay, the first flush takes everything staged and the
	 * later ones append nothing.
	 */
	@Override
	protected void onChatReceived(Object obj) {
		if (obj.getClass().isArray()) {									 
			for(Object item: (Object[])obj){
				if (item instanceof ExtendedMessage) {
					appendMessageRecord(item);
				}							
			}
		} else if (obj instanceof ExtendedMessage) {
			appendMessageRecord(obj);									
		}
		// This local Handler uses the calling thread's Looper and shadows the field handler, so
		// the runnable names ChatTeamActivity.this.handler explicitly.
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ChatTeamActivity.this.handler
						.sendEmptyMessage(MSG_LOAD_DONE); 
			}
		};
		handler.postDelayed(r, 200L);
	}
	
	/**
	 * Appends this team's record straight away, without staging or marking it read; status comes
	 * from post.length.
	 */
	@Override
	protected void onTeamMessage(Object obj) {		 
		if (obj instanceof ExtendedMessage) {
			ExtendedMessage post = (ExtendedMessage) obj; 
			if (post.fromUid == chatItem.team.config.id) {
				ChatMessage message = new ChatMessage(); 
				message.ownerId = post.toUid;
				message.receiverId = post.teamId;
				message.msgType = post.msgSeq;
				message.incoming = post.read;
				message.read = post.deleted;
				message.content = post.content; 
				message.timestamp= post.timestamp;				
				message.length = post.flag;
				message.status = post.length; 
				 	messageRecords.add(message);
					refreshAdapter();				 	
			}
		}
	}

	/**
	 * Setting joinStatus to 0 makes later sends in this screen skip saving and sending, because
	 * each send checks joinStatus > 0. The removal notice is then appended like any team message.
	 */
	@Override
	protected void onTeamRemoved(Object obj) {		 
		if (obj instanceof ExtendedMessage) {				
					ExtendedMessage post = (ExtendedMessage) obj;
				  
					if (post.fromUid ==  chatItem.team.config.id) {
						chatItem.team.config.joinStatus =0; 
	
						ChatMessage message = new ChatMessage();
						message.ownerId = post.toUid;
						message.receiverId = post.teamId;
						message.msgType = post.msgSeq;
						message.incoming = post.read;
						message.read = post.deleted;
						message.content = post.content; 
						message.timestamp= post.timestamp;				
						message.length = post.flag;
						message.status = post.length;  
						messageRecords.add(message);
						refreshAdapter();					 
					}				
			
		}
	}

	/**
	 * Replaces the team state when the ids match. Unlike handler case 10, it does not keep old
	 * data, update the title or write the database.
	 */
	@Override
	protected void onTeamDataReady(Object obj) { 
		if (obj instanceof ExtendedConfigState) {
			ExtendedConfigState state  = (ExtendedConfigState) obj;
			if (state.config.id == chatItem.team.config.id) {
				chatItem.team = state;
			}
		 
		}
	}

	/**
	 * Returns null when the path is empty, the file does not exist, or reading it throws.
	 */
	public static byte[] loadAvatarBytes(UserInfoPacket profile) {
		byte[] buf = null;
		String path = buildAvatarPath(profile.sessionId, profile.token,
				profile.account);
		if (!TextUtils.isEmpty(path)) {
			try {
				File file = new File(path);
				if (file.exists()) {
					buf = BitmapUtil.fileToBytes(file);
				}
			} catch (Exception e) {

			}
		}
		return buf;
	}

	/**
	 * obj must be an ExtendedMessage, because the cast throws otherwise, and only this team's
	 * messages are used. The record goes to pendingMessages, not messageRecords, until
	 * MSG_LOAD_DONE. For a sender with no contact, a local FriendStore profile is used when one
	 * exists; otherwise a placeholder is added and a member fetch starts.
	 */
	public void appendMessageRecord(Object obj) {
		ExtendedMessage post = (ExtendedMessage) obj;

		if (post.fromUid == chatItem.team.config.id) {
			ChatMessage message = new ChatMessage();
			message.ownerId = post.toUid;
			message.receiverId = post.teamId;
			message.incoming = post.read;
			message.msgType = post.msgSeq;

			message.read = post.deleted;
			message.content = post.content;
			message.sender.dealFlag = post.status;
			message.sender.dealId = post.fileName;
			message.length = post.flag;
			message.status = post.length;
			message.flag = post.progress;
			if (message.msgType == MessageType.RED_PACKET_TRANSMIT_MSG.getValue())// 红包转发
			{
				message.sender.extraValue = post.fileName;
			}
			// timestamp becomes 1 for any status other than COMMON and RPUNOPENED. A COMMON
			// message gives 0, and an RPOPENED one gives 1.
			message.timestamp = (post.status!=TeamNotifyType.COMMON.getValue()&&post.status !=TeamNotifyType.RPUNOPENED.getValue())?1:0;
			 
			if (!hasItemForUid(message.ownerId))
			{
				ContactItem newItem = new ContactItem();
		 
			 	
				newItem.userInfo = friendDao.findLocalProfile(message.ownerId);
				if(newItem.userInfo !=null ){
					newItem.avatar = loadAvatarBytes( newItem.userInfo);					
					chatMessages.add(newItem);
				}
				else{
				 	// The placeholder is added at once so that later messages from the same sender
				 	// in this batch see hasItemForUid as true and start no second fetch.
				 	ContactItem newItem2= new ContactItem();
				 	newItem2.userInfo.sessionId=message.ownerId;
					chatMessages.add(newItem2);
					FetchTeamMemberThread thread = new FetchTeamMemberThread(
							handler, String.valueOf(message.ownerId),  ownerName, String.valueOf(chatItem.team.config.id));
					thread.start(); 
				}				 
			}
			 
			pendingMessages.add(message); 
		
		}
	}
 

	/**
	 * Marks every unread incoming message of the team read, then sends a read receipt for the
	 * latest record's time and server id. The receipt is skipped when messageRecords is empty.
	 */
	private void markMessagesRead() {
		// The update runs even when messageRecords is empty; a failure is only logged and the
		// receipt still follows.
		try {		 
			SQLiteDatabase slDB = SQLiteDatabase.openOrCreateDatabase(
					StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			String sql = "UPDATE [sl_teammessage] SET [readed]=1 WHERE [teamid]="+chatItem.team.config.id
					+" AND [recvflag]=1 AND [readed]=0";
			slDB.execSQL(sql);			 
			slDB.close();
		} catch (Exception e) {
			Log.i("tt", "接收到的消息出错" + e.toString());
		}
		if (messageRecords.isEmpty())
			return;
		ExtendedMessage mgx = new ExtendedMessage();
		mgx.fromUid = chatItem.team.config.id;
		mgx.toUid = messageRecords.get(messageRecords.size() - 1).ownerId;
		mgx.teamId = messageRecords.get(messageRecords.size() - 1).receiverId; 
	 
		// The receipt uses the newest record's receiverId (its time) and its flag as the id list.
		TeamChatManager.getInstance(context).sendReadReceipt(
				chatItem.team.config.id, messageRecords.get(messageRecords.size() - 1).receiverId, String.valueOf( messageRecords.get(messageRecords.size() - 1).flag));
		// Tells other screens listening for this action to refresh after the team has been marked
		// read.
		Intent intent = new Intent(
				"com.obvovik.tt.COMMON_STRING_ACTION");
		intent.putExtra("message", "refresh");
		context.sendBroadcast(intent);
	}

	/**
	 * Uses the icon stored in FriendStore, not the item's in-memory token, together with the
	 * item's account, to find the cached avatar file. Only the first matching item is updated, and
	 * its avatar is left as it is when the file is missing.
	 */
	public void loadAvatarForUid(int uid) {
		 
		if (chatItem.type == ChatType.TEAM.getValue()) {
			String icon = friendDao.getIcon(uid);
			for (int i = 0; i < chatMessages.size(); i++) {
				if (chatMessages.get(i).userInfo.sessionId == uid) {
					String path = buildAvatarPath(
							chatMessages.get(i).userInfo.sessionId, icon,
							chatMessages.get(i).userInfo.account);
					if (!TextUtils.isEmpty(path)) {
						File file = new File(path);
						if (file.exists()) {
							chatMessages.get(i).avatar = BitmapUtil
									.fileToBytes(file);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Takes the part of icon after the last '/', drops the extension from the last '.', and
	 * appends "64" before asking StoragePaths for the path. For example, "a/b/face.png" gives
	 * "face64". A name with no dot, or one starting with a dot, gives an empty path. A null icon
	 * throws.
	 */
	public static String buildAvatarPath(int uid, String icon, String account) {
		String path = "";
		int index = icon.lastIndexOf("/");
		String against = icon.substring(index + 1, icon.length());

		int pointIndex = against.lastIndexOf(".");
		if(pointIndex>0){		
			String iconname =against.substring(0, pointIndex);
			path = StoragePaths.getAvatarPath(account, iconname + "64");
		}
		return path;
	}

	@Override
	protected void onUserIconLoaded(int uid) {
		// The avatar is reloaded before the redraw so the adapter picks up the new bytes.
		loadAvatarForUid(uid);
		refreshAdapter();
	}

	/**
	 * A send result carries the local id in length. The first matching outgoing record not yet
	 * marked is flagged done through its read field.
	 */
	@Override
	protected void onSendResult(Object obj) {
		if (obj instanceof ExtendedMessage) {
			ExtendedMessage post = (ExtendedMessage) obj;		 
			for (ChatMessage message : messageRecords) {
				if (message.length == post.length&&
						!message.incoming&&!message.read) {
					message.read=true;
					break;
				}
			}		
			// The adapter is refreshed even when no record matched.
			refreshAdapter(); 
		} 
	}

	@Override
	protected void onTeamHybrid(String m, String p, String score, String reason) {
		// Runs only when m equals this team's id as text. reason must be JSON with title, image,
		// url and message. The event is typed ImageUrl, so onEventAdded hands it to onEventUpdated
		// and it is sent as a news message. Parse errors are only printed.
		if (m.equals(String.valueOf(chatItem.team.config.id))) {
			try {
				JSONObject js = new JSONObject(reason);
				if (js != null) {
					ShareDialog.ChatEvent event = new ShareDialog.ChatEvent();
					event.name = js.optString("title");
					event.title = js.optString("title");
					event.image = js.optString("image");
					event.url = js.optString("url");
					event.desc = js.optString("message");
					event.type = (ContentType.ImageUrl);
					onEventAdded(event);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Takes a snapshot of unreadSenderIds under its lock, then on the UI thread adds a placeholder
	 * and starts a member fetch for each id still without a contact. It does not remove ids from
	 * the set.
	 */
	private class FriendFetchThread extends Thread {
		public FriendFetchThread() {

		}

		@Override
		public void run() {
			final List<Integer> uids;
			synchronized (unreadSenderIds) {
				uids = new ArrayList<Integer>(unreadSenderIds);
			}
			runOnUiThread(new Runnable() {
			@Override
			public void run() {
			for (int uid : uids) {
				if (!hasItemForUid(uid)) {
					ContactItem newItem = new ContactItem();
					newItem.userInfo.sessionId = uid;
					chatMessages.add(newItem);

					FetchTeamMemberThread thread = new FetchTeamMemberThread(
							handler, ""+uid,  ownerName,  ""+chatItem.team.config.id);
					thread.start();
				}
			}
			}
			});
		}
	}
}
