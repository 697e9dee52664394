/*
 * Stores and reads the current account's contacts in the sl_friends table and a few team fields in
 * sl_team, mapping columns onto UserInfoPacket fields: token is icon, signature is sign, sessionId
 * is uid, sequence is groupid, account is username, status is isrealman, code is sex, title is
 * surname, checksum is usertype and length is onlinestatus. A groupid above zero puts a contact in
 * the grouped list. Each method opens the per-account database, runs its statement, closes it and
 * logs instead of throwing. Listing and detail lookups attach company data from CompanyStore
 * through the same open handle.
 */
package com.obvovik.tt.contact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.TextHolder;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.TimeUtils;
import com.obvovik.utils.LogUtils;
import com.obvovik.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 用户好友信息存储
 */
public class FriendStore {
	
	private Context context;
	/**
	 * Shared instance; getInstance creates it once and replaces its context on later calls, and
	 * that context is what notifyFriendAdded and the company and avatar lookups use.
	 */
	private static FriendStore instance = null;

	public static FriendStore getInstance(Context context) {
		if (instance == null)
			instance = new FriendStore(context);
		else
			instance.context = context;
		return instance;
	}

	public FriendStore(Context context) {
		super();
		this.context = context;
	}


	/**
	 * 添加另外一个通讯录
	 * @param user
	 */
	public void saveFriend(UserInfoPacket user) {
		if(DebugConfig.logEnabled){
			LogUtils.logInfoAndSave("tt","保存好友信息 saveContact"+user.account);
		}

		// Inserts only when neither the uid nor the username is already stored; an existing
		// contact is left unchanged here, and changes go through updateFriend or
		// updateFriendWithGroup.
		if (findUidByNameOrId(user.account, user.sessionId) <= 0) {
			SQLiteDatabase db;

			try {
				db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
				// The five ? placeholders are bound in order icon, nickname, sign, username,
				// surname from token, nickname, signature, account and title, while the numeric
				// columns are concatenated in; String.valueOf stores a null text field as "null".
				db.execSQL("INSERT INTO [sl_friends] ([id],[icon],[nickname],[sign],[uid],[groupid],[username],[isrealman],[sex],[surname],[usertype],[onlinestatus]) VALUES ("
						+ "NULL,?,?,?,"
						+user.sessionId + ","
						+user.sequence + ",?,"
						+user.status + ","
						+user.code+",?,"
						+user.checksum+","
						+user.length
						+")",
						new Object[] {
								String.valueOf(user.token),
								String.valueOf(user.nickname),
								String.valueOf(user.signature),
								String.valueOf(user.account),
								String.valueOf(user.title)
						});
				db.close();
			} catch (Exception e) {
				LogUtils.logCrash("tt", e);
			}
		}
	}
	
	/**
	 * 通知添加
	 * @param user
	 */
	public void notifyFriendAdded(UserInfoPacket user){
		ChatMessage message = new ChatMessage();
		// Builds a local outgoing chat message attributed to the new contact's uid and already
		// marked read; receiverId takes the current timestamp and timestamp is set to 1.
		message.receiverId = TimeUtils.getCurrentTimestamp();
		message.content = "您已经添加"+user.nickname+"为联系人了，打个招呼吧!";
		message.ownerId = user.sessionId;
		message.incoming = false;
		message.msgType = MessageType.COMMON_CHAT_MSG.getValue();
		message.read = true;
		message.timestamp = 1;
		// The broadcasts below happen only when saveChatMessage reports a positive result.
		int effect = MessageStore.getInstance(context).saveChatMessage(message);
		//发送消息
		if(effect > 0){
			String actionStr = "com.obvovik.tt.COMMON_OBJECT_ACTION";
			// One intent carries both broadcasts on the same action: first with the chat message
			// under "object", then with that extra replaced by a ContactItem wrapping the user, so
			// each delivery carries a different object type under the same key.
			Intent intent = new Intent(actionStr);
			intent.putExtra("object", message);
			context.sendBroadcast(intent);
			
			ContactItem item = new ContactItem();
			item.userInfo = user;
			intent.putExtra("object", item);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 更新另外一个通讯录
	 * 
	 * @param user
	 */
	public void updateFriend(UserInfoPacket user) {
		SQLiteDatabase db;

		try {
			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// Updates every column except groupid for the row whose uid equals sessionId, so a
			// profile refresh keeps the contact's group membership; a missing row is simply not
			// updated.
			db.execSQL("UPDATE [sl_friends] SET [username]=?,[icon]=?,[nickname]=?,[sign]=?"
					+",[isrealman]=" + user.status + ",[sex]=" + user.code + ",[surname]=?"
					+",[usertype]=" + user.checksum + ",[onlinestatus]=" + user.length 
					+" WHERE [uid]=" + user.sessionId,
					new Object[] {
							String.valueOf(user.account),
							String.valueOf(user.token),
							String.valueOf(user.nickname),
							String.valueOf(user.signature),
							String.valueOf(user.title)
					});
			db.close();
		} catch (Exception e) {
			LogUtils.logInfoAndSave("tt", "用户资料更新异常" + e);
		}
	}
	
	/**
	 * 更新另外一个通讯录（包括分组标识）
	 * 
	 * @param user
	 */
	public void updateFriendWithGroup(UserInfoPacket user) {
		SQLiteDatabase db;

		try {
			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// Same as updateFriend but also writes groupid from sequence, so a sequence of 0 takes
			// the contact out of the grouped list.
			db.execSQL("UPDATE [sl_friends] SET [username]=?,[icon]=?,[nickname]=?,[sign]=?"
					+",[isrealman]=" + user.status + ",[sex]=" + user.code + ",[surname]=?"
					+",[usertype]=" + user.checksum + ",[onlinestatus]=" + user.length +",[groupid]="+user.sequence
					+" WHERE [uid]=" + user.sessionId,
					new Object[] {
							String.valueOf(user.account),
							String.valueOf(user.token),
							String.valueOf(user.nickname),
							String.valueOf(user.signature),
							String.valueOf(user.title)
					});
			db.close();
		} catch (Exception e) {
			LogUtils.logInfoAndSave("tt", "用户资料更新异常" + e);
		}
	}
	
	/**
	 * 设置分组标识
	 * @param uid
	 * @param groupId
	 */
	public void setGroupId(int uid, int groupId) {
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// A groupId above zero makes the contact appear in listGroupedFriends and
			// findUidByName.
			db.execSQL("UPDATE [sl_friends] SET [groupid]=" + groupId + " WHERE [uid]=" +  uid);
			db.close();	
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}		
	}

	/**
	 * 查找用户UId
	 * 
	 * @param uid
	 * @return
	 */
	public Integer findUid(int uid) {
		SQLiteDatabase db;
		Cursor cur;
		int findUid = -1;
		try {

			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			cur = db.rawQuery("SELECT [uid] FROM [sl_friends] WHERE [uid]=" + uid,
					null);

			while (cur.moveToNext()) {
				findUid = cur.getInt(0);
				break;
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);

		}
		// Only the first match is read; a missing row, a stored uid of 0 or below, or a failed
		// query all give -1.
		return findUid > 0 ? findUid : -1;
	}
	
	/**
	 * 读取groupId
	 * @param uid
	 * @return
	 */
	public Integer findGroupId(int uid) {
		SQLiteDatabase db;
		Cursor cur;
		int groupId = -1;
		try {

			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			cur = db.rawQuery("SELECT [groupid] FROM [sl_friends] WHERE [uid]=" + uid,
					null);

			while (cur.moveToNext()) {
				groupId = cur.getInt(0);
				break;
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);

		}
		// Unlike getGroupId, both a contact outside any group (groupid 0) and a missing contact
		// give -1 here.
		return groupId > 0 ? groupId : -1;
	}

	/**
	 * 根据用户名或uid查找用户
	 * 
	 * @param account
	 * @param uid
	 * @return
	 */
	public Integer findUidByNameOrId(String account, int uid) {
		SQLiteDatabase db;
		Cursor cur;
		int findUid = -1;

		try {
			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// Matches a row either by uid or by username and returns the first one's uid;
			// saveFriend relies on this to skip a contact that exists under either key.
			cur = db.rawQuery("SELECT [uid] FROM [sl_friends] WHERE [uid]=" + uid + " OR [username]=?",
					new String[] { String.valueOf(account) });

			while (cur.moveToNext()) {
				findUid = cur.getInt(0);
				break;
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);

		}
		return findUid > 0 ? findUid : -1;
	}
	
	/**
	 * 根据用户名查找分组中的用户
	 * @param account
	 * @return
	 */
	public Integer findUidByName(String account) {
		SQLiteDatabase db;
		Cursor cur;
		int findUid = -1;

		try {
			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// Only grouped contacts (groupid above zero) match, so an ungrouped contact with this
			// username gives -1.
			cur = db.rawQuery("SELECT [uid] FROM [sl_friends] WHERE [username]=? AND [groupid]>0",
					new String[] { String.valueOf(account) });
			while (cur.moveToNext()) {
				findUid = cur.getInt(0);
				break;
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);

		}
		return findUid > 0 ? findUid : -1;
	}

	/**
	 * 返回通讯录
	 * 
	 * @return
	 */
	public List<TextHolder> listGroupedFriends() {

		List<TextHolder> list = new ArrayList<TextHolder>();
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// Each grouped contact becomes a TextHolder labelled with the initial of the
			// nickname's pinyin, with its user info, company data and cached avatar attached.
			Cursor cur = db.rawQuery("SELECT * FROM [sl_friends] WHERE [groupid]>0", null);

			while (cur.moveToNext()) {
				UserInfoPacket user = new UserInfoPacket();
				user.token = cur.getString(cur.getColumnIndex("icon"));
				user.nickname = cur.getString(cur.getColumnIndex("nickname"));
				user.signature = cur.getString(cur.getColumnIndex("sign"));
				user.sessionId = cur.getInt(cur.getColumnIndex("uid"));
				user.sequence = cur.getInt(cur.getColumnIndex("groupid"));
				user.account = cur.getString(cur.getColumnIndex("username"));
				user.status = cur.getInt(cur.getColumnIndex("isrealman"));
				user.code = cur.getInt(cur.getColumnIndex("sex"));
				user.title = cur.getString(cur.getColumnIndex("surname"));
				
				// Takes the first character of the nickname's pinyin; anything outside A-Z is
				// bucketed under "#". An empty pinyin is also bucketed under "#".
				String pinyin = PinyinUtils.toPinyin(user.nickname);
				String firstPinyin = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();
				TextHolder h = new TextHolder();
				// For example, a pinyin of "li" gives "L", while "8ball" gives "8", which fails
				// the [A-Z] test and becomes "#".
				if(firstPinyin.matches("[A-Z]")){
					h.setText(firstPinyin.toUpperCase());
				}else{
					h.setText("#");
				}
				// Passing this loop's open handle makes loadCompany use it without closing it;
				// closing it would end the cursor still being iterated.
				user.payload = CompanyStore.getInstance(context).loadCompany(user.sessionId, db);
				
				h.info.userInfo = user;
				// The avatar comes only from the local cache, keyed by username and icon; when
				// nothing is cached the holder's avatar field is left as it was.
				byte[] avatar = AvatarDownloader.getInstance(context).readCachedContactAvatar(user.account, user.token);
				if(avatar != null)
				h.info.avatar = avatar;
				list.add(h);
			}
			cur.close();
			db.close();
		} catch (Exception ex) {
			// On failure the contacts gathered before the error are still returned.
			LogUtils.logCrash("tt", ex);
		}
		return list;
	}

	/**
	 * <br>功能简述:删除联系人
	 * @param uid
	 */
	public void deleteFriend(int uid) {
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// Removes the contact row only; this method does not touch chat messages or the
			// company row for the uid.
			db.execSQL("DELETE FROM [sl_friends] WHERE [uid]=" + uid);
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}
	
	/**
	 * 取消分组标识
	 * @param uid
	 */
	public void clearGroupId(int uid) {
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// Keeps the contact row but sets groupid to 0, which hides it from listGroupedFriends
			// and findUidByName.
			db.execSQL("UPDATE [sl_friends] SET [groupid]=0 WHERE [uid]=" +  uid);
			db.close();	
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}		
	}

	/**
	 * <br>功能简述:更新用户头像文件
	 * @param uid
	 * @param userIcon
	 */
	public void setIcon(int uid, String userIcon) {
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// Only the icon column changes; the value is bound as text, so a null icon is stored
			// as "null".
			db.execSQL("UPDATE [sl_friends] SET [icon]=? WHERE [uid]=" + uid,
					new Object[] { String.valueOf(userIcon) });
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}

	/**
	 * 获取用户名称
	 * @param uid
	 * @return
	 */
	public String getNickname(int uid) {
		SQLiteDatabase db;
		Cursor cur;
		String userName = "";

		try {
			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			cur = db.rawQuery("SELECT [nickname] FROM [sl_friends] WHERE [uid]=" + uid, null);
			userName = "";
			// The loop has no break, so if several rows share the uid the last one's nickname is
			// returned; no row gives an empty string.
			while (cur.moveToNext()) {
				userName = cur.getString(cur.getColumnIndex("nickname"));
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
		return userName;
	}
	
	/**
	 * <br>功能简述:获取用户分组标识
	 * <br>注意:如果返回值为0，则不在分组中
	 * @param uid
	 * @return
	 */
	public int getGroupId(int uid) {
		SQLiteDatabase db;
		Cursor cur;
		int groupId = 0;

		try {
			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			cur = db.rawQuery("SELECT [groupid] FROM [sl_friends] WHERE [uid]=" + uid, null);
			// An unknown uid also returns 0, so a result of 0 does not tell a missing contact from
			// an ungrouped one.
			groupId = cur.moveToNext() ? cur.getInt(0) : 0;
			cur.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
		return groupId;		
	}

	/**
	 * 查询用户头像
	 * @param uid
	 * @return
	 */
	public String getIcon(int uid) {
		SQLiteDatabase db;
		Cursor cur;
		String icon = "";

		try {
			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			cur = db.rawQuery("SELECT [icon] FROM [sl_friends] WHERE [uid]=" + uid, null);
			icon = "";
			// As in getNickname, the last matching row wins and no row gives an empty string.
			while (cur.moveToNext()) {
				icon = cur.getString(cur.getColumnIndex("icon"));
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
		return icon;
	}

	/**
	 * 获取用户名
	 * @param uid
	 * @return
	 */
	public String getUsername(int uid) {
		SQLiteDatabase db;
		Cursor cur;
		String tel = "";

		try {
			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			cur = db.rawQuery("SELECT [username] FROM [sl_friends] WHERE [uid]=" + uid, null);
			tel = "";
			// As in getNickname, the last matching row wins and no row gives an empty string.
			while (cur.moveToNext()) {
				tel = cur.getString(cur.getColumnIndex("username"));
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
		return tel;
	}

	/**
	 * <br>功能简述:获取群组sign
	 * @param teamId
	 * @return
	 */
	public String getTeamSign(int teamId) {
		SQLiteDatabase db;
		Cursor cur;
		String sign = null;

		try {
			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// Reads from sl_team, not sl_friends; null means no team with this id or a failed
			// query.
			cur = db.rawQuery("SELECT [sign] FROM [sl_team] WHERE [teamid]=" + teamId, null);
			sign = null;
			while (cur.moveToNext()) {
				sign = cur.getString(cur.getColumnIndex("sign"));
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
		return sign;
	}

	/**
	 * <br>功能简述:根据管理员账号查找群组
	 * @param adminId
	 * @return
	 */
	public int findTeamIdByAdmin(int adminId) {
		SQLiteDatabase db;
		Cursor cur;
		int teamId = 0;

		try {
			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// If one admin has several teams the last row read is returned; 0 means none was
			// found.
			cur = db.rawQuery("SELECT [teamid] FROM [sl_team] WHERE [adminid]=" + adminId,
					null);
			teamId = 0;
			while (cur.moveToNext()) {
				teamId = cur.getInt(cur.getColumnIndex("teamid"));
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
		return teamId;
	}

	/**
	 * <br>功能简述:通过uid返回用户详细信息
	 * @param uid
	 * @return
	 */
	public UserInfoPacket loadFriend(int uid) {
		SQLiteDatabase db;
		Cursor cursor;
		UserInfoPacket userInfo;
		try {
			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account),
					null);
			// Unlike findLocalProfile, this fills usertype and onlinestatus but leaves groupid,
			// isrealman, sex and surname at their defaults.
			cursor = db.rawQuery("SELECT * FROM [sl_friends] WHERE [uid]=" + uid, null);
			if (cursor.moveToNext()) {
				userInfo = new UserInfoPacket();
				userInfo.token = cursor.getString(cursor.getColumnIndex("icon"));
				userInfo.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
				userInfo.signature = cursor.getString(cursor.getColumnIndex("sign"));
				userInfo.sessionId = cursor.getInt(cursor.getColumnIndex("uid"));
				userInfo.account = cursor.getString(cursor.getColumnIndex("username"));
				userInfo.checksum = cursor.getInt(cursor.getColumnIndex("usertype"));
				userInfo.length = cursor.getInt(cursor.getColumnIndex("onlinestatus"));

			UserInfoPacket userDetail = new UserInfoPacket();
			} else {
				userInfo = null;
			}

		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
			// A failure while opening or querying returns null at once.
			return null;
		}
			
		// Closing sits in its own try, so an error while closing is logged and the loaded contact
		// is still returned.
		try {
			cursor.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
		return userInfo;

	}

	/**
	 * <br>功能简述:获取群的加入验证方式
	 * @param teamId
	 * @return
	 */
	public int getJoinStatus(int teamId) {
		SQLiteDatabase db;
		Cursor cur;
		int joinStatus = 0;

		try {
			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// The last matching row wins; 0 is returned for an unknown team or a failed query.
			cur = db.rawQuery("SELECT [joinstatus] FROM [sl_team] WHERE [teamid]=" + teamId, null);
			joinStatus = 0;
			while (cur.moveToNext()) {
				joinStatus = cur.getInt(cur.getColumnIndex("joinstatus"));
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);

		}
		return joinStatus;
	}

	/**
	 * <br>功能简述:获取群组的admin
	 * @param teamId
	 * @return
	 */
	public int getTeamAdminId(int teamId) {
		SQLiteDatabase db;
		Cursor cur;
		int adminId = 0;

		try {
			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// The last matching row wins; 0 is returned for an unknown team or a failed query.
			cur = db.rawQuery("SELECT [adminid] FROM [sl_team] WHERE [teamid]=" + teamId,null);
			adminId = 0;
			while (cur.moveToNext()) {
				adminId = cur.getInt(cur.getColumnIndex("adminid"));
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);

		}
		return adminId;
	}

	/**
	 * <br>功能简述:寻找本地的个人信息
	 * @param uid
	 * @return
	 */
	public UserInfoPacket findLocalProfile(int uid) {
		UserInfoPacket info = null;
		try {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		// Returns null when no row has this uid or the query fails; no company data is attached,
		// unlike findContactDetail.
		Cursor cur = db.rawQuery("SELECT * FROM [sl_friends] WHERE [uid]=" + uid,null);
		if(cur.moveToNext()){
			info = new UserInfoPacket();
			info.token = cur.getString(cur.getColumnIndex("icon"));
			info.nickname = cur.getString(cur.getColumnIndex("nickname"));
			info.signature = cur.getString(cur.getColumnIndex("sign"));
			info.sessionId = cur.getInt(cur.getColumnIndex("uid"));
			info.sequence = cur.getInt(cur.getColumnIndex("groupid"));
			info.account = cur.getString(cur.getColumnIndex("username"));
			info.status = cur.getInt(cur.getColumnIndex("isrealman"));
			info.code = cur.getInt(cur.getColumnIndex("sex"));
			info.title = cur.getString(cur.getColumnIndex("surname"));		
		}
			cur.close();
			db.close();
	} catch (Exception ex) {
		LogUtils.logInfoAndSave("tt","寻找本地个人信息出错"+ex);
	}
		return info;
	}
	
	/**
	 * 查询联系人详细信息，外部接口
	 * @param phoneNumber
	 * @return
	 */
	public ContactItem findContactDetail(String phoneNumber){
		ContactItem contactItem = null ;
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// Looks a contact up by username and takes only the first row; null means no match or
			// a failed query.
			Cursor cur = db.rawQuery("SELECT * FROM [sl_friends] WHERE [username]=?",
					new String[] { String.valueOf(phoneNumber) });
			if(cur.moveToNext()){
				UserInfoPacket user = new UserInfoPacket();
				user.token = cur.getString(cur.getColumnIndex("icon"));
				user.nickname = cur.getString(cur.getColumnIndex("nickname"));
				user.signature = cur.getString(cur.getColumnIndex("sign"));
				user.sessionId = cur.getInt(cur.getColumnIndex("uid"));
				user.sequence = cur.getInt(cur.getColumnIndex("groupid"));
				user.account = cur.getString(cur.getColumnIndex("username"));
				user.status = cur.getInt(cur.getColumnIndex("isrealman"));
				user.code = cur.getInt(cur.getColumnIndex("sex"));
				user.title = cur.getString(cur.getColumnIndex("surname"));	
				// Because the open handle is passed in, loadCompany does not return null here; a
				// contact without a company row gets a packet with default fields.
				user.payload = CompanyStore.getInstance(context).loadCompany(user.sessionId, db);
				if(user.payload==null){
					}
				contactItem = new ContactItem();
				contactItem.userInfo = user;
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
		return contactItem;

	}

}
