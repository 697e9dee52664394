/*
 * Keeps the signed-in account's local chat store in step with the server and the UI. It saves
 * contact, team and system messages in the per-account SQLite database, reads them back as
 * conversation-list items with unread counts, and parses the XML and JSON payloads the server
 * sends. A 6-second Timer starts system-message downloads; their results come back through the
 * static main-thread handler, as do chat batches and fetched member profiles, and the handler
 * parses them and rebroadcasts them as intents. Team notifications go through processTeamMessage,
 * which updates local team data and decides whether a message is returned for display. The
 * database methods open the file named from AppConfig.currentUser.account, so a signed-in user
 * must be set first, and the static parsing code relies on the static context and instance fields.
 */
package com.obvovik.tt.async;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ConfigState;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.SysMessage;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.View.OfficalActivity;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.model.TeamNotifyType;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.ExtendedMessage;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.TeamInfo;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.utils.AppUtils;
import com.obvovik.utils.Md5Util;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.LogUtils;
import com.obvovik.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MessageStore
{
	/**
	 * Static so that the static handler, the parsers and processTeamMessage can send broadcasts
	 * and reach the stores; every constructor call replaces it.
	 */
	private static Context context = null;
	/**
	 * Lazily created shared store; the static handler and parsers call methods on it, so
	 * getInstance must have run before they receive work.
	 */
	private static MessageStore instance = null;
	/**
	 * Avatar cache used while building team and contact list items to load avatars already stored
	 * on disk.
	 */
	private com.obvovik.tt.contact.AvatarDownloader imageCache = null;
	/**
	 * Periodic sync timer. Null means stopped, which is how startTimer tells whether a schedule is
	 * already running.
	 */
	private Timer timer;
	public static int syncing = 0;
	/**
	 * Incremented on every latest-message query and shown only in debug log lines.
	 */
	public int contactQueryCount = 0, teamQueryCount = 0;

	/**
	 * Public, so constructing directly bypasses the shared instance yet still overwrites the
	 * static context.
	 */
	public MessageStore(Context c)
	{
		context = c;
		this.imageCache = com.obvovik.tt.contact.AvatarDownloader.getInstance(context);
	}

	/**
	 * Creates the store on the first call and returns it afterwards; later calls ignore c, so the
	 * first caller's context is kept.
	 */
	public static MessageStore getInstance(Context c)
	{
		if (instance == null)
		{
			instance = new MessageStore(c);
		}

		return instance;
	}

	/**
	 * Starts the periodic sync once; a second call while the timer is live does nothing. When the
	 * task stops itself it clears the field, so a later call can restart it.
	 */
	public void startTimer()
	{
		if (this.timer == null)
		{
			this.timer = new Timer();
			this.scheduleSync();
		}
	}

	private void scheduleSync()
	{
		// Runs at once and then every 6000 ms on the Timer's own background thread; a tick does
		// nothing while ServerRequests.loadingMessages is set.
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				if (!ServerRequests.loadingMessages)
				{
					try
					{
						if (DebugConfig.logEnabled)
						{
							Log.i("tt", "TimerTask: mainview" + AppConfig.currentActivity + ", settings:" + AppConfig.settings);
						}
						// With no current activity or no settings, the Timer and this task are
						// cancelled and the field cleared so startTimer can restart later, then
						// the chat and team services are stopped.
						if (AppConfig.currentActivity == null || AppConfig.settings == null)
						{
							timer.cancel();
							this.cancel();
							timer = null;

							if (AppConfig.chatService != null)
							{
								AppConfig.chatService.stopChat();
							}

							if (AppConfig.teamService != null)
							{
								AppConfig.teamService.stopTeamChat();
							}

						}
						else
						{
							// The download thread reports back through the static handler, whose
							// case 0 parses and broadcasts the result.
							new ServerRequests.DownloadSystemMessageThread(handler).start();
						}
					}
					catch (Exception e)
					{
						// Exceptions are caught here, so a failure ends only this tick and the
						// Timer keeps firing.
						e.printStackTrace();
					}
				}
			}
		}, 0, 6000);
	}

	/**
	 * Marks every unread system message of one official group as read; it matches on group only,
	 * without the tid filter the count and list queries use.
	 */
	public void markGroupRead(int type)
	{
		try
		{
			SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			database.execSQL("UPDATE [sl_sysmessage] SET isread=1 WHERE [group]=" + type + " AND isread=0");
			database.close();
		}
		catch (Exception e)
		{
			LogUtils.logCrash("tt", e);
		}
	}

	/**
	 * Bound to the main looper, so the store writes and broadcasts below run on the UI thread
	 * whichever background thread posted the message. The what codes are 0 for a system-message
	 * download, 20 for a fetched member profile and 400 for a chat batch.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				// parseSysMessages gives null for blank input or any parse error, and then nothing
				// is broadcast.
				List<SysMessage> sysMessageList = parseSysMessages(msg.obj.toString());
				if (sysMessageList != null)
				{
					Intent msgIntent = new Intent("com.obvovik.tt.SYSTEM_MESSAGE_RECEIVED_ACTION");
					msgIntent.putExtra("list", sysMessageList.toArray());
					// Receivers get the parsed messages as an Object array under the key list.
					context.sendBroadcast(msgIntent);
				}
				break;

			case 20:
				// Reply to the FetchTeamMemberThread started by joinOrFetchTeam: the profile of a
				// team member who was missing from the local friend store.
				if (msg.obj instanceof UserInfoPacket)
				{
					UserInfoPacket member = (UserInfoPacket) msg.obj;
					com.obvovik.tt.contact.FriendStore fs = com.obvovik.tt.contact.FriendStore.getInstance(context);
					if (member != null)
					{
						fs.saveFriend(member);
						if (!TextUtils.isEmpty(member.token))
						{
							// The avatar download starts only when the profile carries an icon
							// URL, and downloadTeamIconIfMissing also skips it when the 64-size
							// file is already on disk.
							instance.downloadTeamIconIfMissing(member.sessionId);
						}
					}
				}
				break;

			case 400: // 接收到聊天记录
				// The tag "messages" keeps each message's own fid as owner; only "msgok" replaces
				// it with the root id.
				List<ChatMessage> chatMessages = MessageStore.parseChatMessages(msg.obj.toString(), "messages");
				if (chatMessages != null)
				{
					Intent msgIntent = new Intent("com.obvovik.tt.CHAT_RECEIVED_ACTION");
					msgIntent.putExtra("list", chatMessages.toArray());
					context.sendBroadcast(msgIntent);
				}

				// The new Handler binds to the main looper because handleMessage runs on it. The
				// guidance check runs 5 seconds after every chat batch, whether or not the batch
				// parsed.
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						// The manufacturer is compared case-insensitively with three fixed
						// strings; each match sends the same guidance action with its own settings
						// text, and other devices get nothing.
						if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi"))
						{
							Intent intent = new Intent("com.obvovik.tt.FIRST_USERSETTING_GUIDENCE");
							intent.putExtra("message", "尊敬的小米手机用户，为了让您有更好的体验，需要您做如下设置:\r\n" +
									"1.设置->通知和状态栏->通知管理->TT商谈->允许通知 开启\r\n" +
									"2.设置->通知管理->TT商谈 设成允许\r\n" +
									"3.如果是MIUI7系统,其他高级设置->电量和性能->神隐模式->关闭");
							context.sendBroadcast(intent);
						}
						else
							if (Build.MANUFACTURER.equalsIgnoreCase("meuzu"))
							{
								Intent intent = new Intent("com.obvovik.tt.FIRST_USERSETTING_GUIDENCE");
								intent.putExtra("message", "尊敬的魅族手机用户，为了让您有更好的体验，需要您做如下设置:\r\n" +
										"1.设置->应用管理->TT商谈->权限管理->自启动  开启\r\n" +
										"2.手机安全中心->省电模式->待机耗电->TT商谈待机时保持运行开启\r\n");
								context.sendBroadcast(intent);
							}
							else
								if (Build.MANUFACTURER.equalsIgnoreCase("huawei"))
								{
									Intent intent = new Intent("com.obvovik.tt.FIRST_USERSETTING_GUIDENCE");
									intent.putExtra("message", "尊敬的华为手机用户，为了让您有更好的体验，需要您做如下设置:\r\n" +
											"1.设置->受保护的应用->TT商谈  开启\r\n" +
											"2.设置->通知管理->TT商谈 设成允许\r\n");
									context.sendBroadcast(intent);
								}
					}
				}, 5000);

			default:
				break;
			}
		}
	};

	// ----------------------回话列表-------------------------------------------------------------------
	public int getUnreadOfficalCount(int id, SQLiteDatabase db)
	{
		// Counts unread system messages of one official group sent to the current user or to
		// everyone (tid 0). A db that is passed in is used and left open for the caller, as
		// getOfficalItems does inside its loop; when db is null a connection is opened and closed
		// here. Errors are logged and give 0.
		int nums = 0;
		try
		{
			if (DebugConfig.logEnabled)
			{
				LogUtils.logInfoAndSave("tt", "in getUnReadOfficalMessageNums");
			}

			SQLiteDatabase database = db;
			if (db == null)
			{
				database = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			}

			String sql = "SELECT count(0) as nums FROM [sl_sysmessage] WHERE ([tid]=" + AppConfig.currentUser.sessionId + " OR [tid]=0) AND [group]=" + id + " AND isread=0";

			Cursor cursor = database.rawQuery(sql, null);

			if (cursor.moveToNext())
			{
				nums = cursor.getInt(cursor.getColumnIndex("nums"));
			}
			else
			{
				nums = 0;
			}

			cursor.close();

			if (db == null)
			{
				database.close();
			}
		}
		catch (Exception e)
		{
			LogUtils.logCrash("tt", e);
		}
		return nums;

	}

	/**
	 * Counts incoming (recvflag 1) rows from one contact that are still unread; it borrows or
	 * opens a connection by the same rule as getUnreadOfficalCount.
	 */
	public int getUnreadContactCount(int uid, SQLiteDatabase db)
	{
		int nums = 0;
		try
		{
			if (DebugConfig.logEnabled)
			{
				LogUtils.logInfoAndSave("tt", "in getUnReadContactMessageNums");
			}

			SQLiteDatabase database = db;
			if (db == null)
			{
				database = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			}

			String sql = "SELECT count(0) as nums FROM [sl_message] WHERE [uid]=" + uid + " AND [recvflag]=1 AND readed=0";

			Cursor cursor = database.rawQuery(sql, null);
			if (cursor.moveToNext())
			{
				nums = cursor.getInt(cursor.getColumnIndex("nums"));
			}
			else
			{
				nums = 0;
			}

			cursor.close();
			if (db == null)
			{
				database.close();
			}

		}
		catch (Exception e)
		{
			LogUtils.logCrash("tt", e);
		}
		return nums;

	}

	/**
	 * Counts incoming unread rows of one team in sl_teammessage; the uid argument is the team id.
	 */
	public int getUnreadTeamCount(int uid, SQLiteDatabase db)
	{
		int nums = 0;
		try
		{
			if (DebugConfig.logEnabled)
			{
				LogUtils.logInfoAndSave("tt", "in getUnReadContactMessageNums");
			}

			SQLiteDatabase database = db;
			if (db == null)
			{
				database = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			}

			String sql = "SELECT count(0) as nums FROM [sl_teammessage] WHERE [teamid]=" + uid + " AND [recvflag]=1 AND readed=0";

			Cursor cursor = database.rawQuery(sql, null);

			if (cursor.moveToNext())
			{
				nums = cursor.getInt(cursor.getColumnIndex("nums"));
			}
			else
			{
				nums = 0;
			}

			cursor.close();
			if (db == null)
			{
				database.close();
			}

		}
		catch (Exception e)
		{
			LogUtils.logCrash("tt", e);
		}
		return nums;

	}

	/**
	 * Counts every row of one team, whatever its direction or read state; getTeamItems uses it to
	 * decide whether a team whose latest row is a notification is listed.
	 */
	public int getTeamMessageCount(int uid, SQLiteDatabase db)
	{
		int nums = 0;
		try
		{
			if (DebugConfig.logEnabled)
			{
				LogUtils.logInfoAndSave("tt", "in getTeamMessageNums");
			}

			SQLiteDatabase database = db;
			if (db == null)
			{
				database = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			}

			String sql = "SELECT count(0) as nums FROM [sl_teammessage] WHERE [teamid]=" + uid;

			Cursor cursor = database.rawQuery(sql, null);

			if (cursor.moveToNext())
			{
				nums = cursor.getInt(cursor.getColumnIndex("nums"));
			}
			else
			{
				nums = 0;
			}

			cursor.close();
			if (db == null)
			{
				database.close();
			}

		}
		catch (Exception e)
		{
			LogUtils.logCrash("tt", e);
		}
		return nums;

	}

	/**
	 * Returns the newest system message of one group for the current user or everyone, or null
	 * when there is none or the query fails; it always opens and closes its own connection.
	 */
	public SysMessage getLatestSysMessage(int uid)
	{
		SysMessage m = null;
		try
		{
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);

			String sql = "SELECT [id],[content],[url],[time] FROM [sl_sysmessage] WHERE ([tid]=" + AppConfig.currentUser.sessionId + " OR [tid]=0) AND [group]=" + uid + " ORDER BY [time] DESC limit 1";
			Cursor cursor = db.rawQuery(sql, null);

			if (cursor.moveToNext())
			{
				m = new SysMessage();
				m.msgId = cursor.getInt(cursor.getColumnIndex("id"));
				m.content = cursor.getString(cursor.getColumnIndex("content"));
				m.url = cursor.getString(cursor.getColumnIndex("url"));
				m.time = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("time"))));
			}
			else
			{
				m = null;
			}

			cursor.close();
			db.close();

		}
		catch (Exception e)
		{
			LogUtils.logCrash("tt", e);
		}

		return m;
	}

	/**
	 * Builds one conversation item per distinct official group that has messages for this user.
	 * One connection is shared with the helper queries. Each item starts with a placeholder title
	 * that the sl_offical row replaces when it exists, and the icon comes from OfficalActivity's
	 * cache. After an error the items built so far are returned.
	 */
	public List<ChatItem> getOfficalItems()
	{
		List<ChatItem> messages = new ArrayList<ChatItem>();
		if (DebugConfig.logEnabled)
		{
			LogUtils.logInfoAndSave("tt", "in getOfficalMessageItemList");
		}

		try
		{
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);

			String sql = "SELECT [group] FROM [sl_sysmessage] WHERE ([tid]=" + AppConfig.currentUser.sessionId + " OR [tid]=0) GROUP BY [group]";
			Cursor cursor = db.rawQuery(sql, null);

			while (cursor.moveToNext())
			{
				int officialId = cursor.getInt(cursor.getColumnIndex("group"));

				ChatItem item = new ChatItem();
				item.type = ChatType.OFFICAL.getValue();
				item.official = new ConfigState();
				item.official.config.id = officialId;
				item.official.config.title = "正在加载...";

				Cursor officialRow = db.rawQuery("SELECT [type],[title],[icon],[action] FROM [sl_offical] WHERE [oid]=" + officialId, null);
				if (officialRow.moveToNext())
				{
					// Columns are read by position in SELECT order: type 0, title 1, icon 2,
					// action 3. The action column becomes the item's url.
					item.official.config.title = officialRow.getString(1);
					item.official.config.icon = officialRow.getString(2);
					item.official.config.url = officialRow.getString(3);
					item.official.config.type = officialRow.getInt(0);
				}
				officialRow.close();

				// Passing db lets the helpers reuse this connection without closing it, so it
				// stays open for the next loop step.
				item.lastMessage.officialMessage = getOfficalLatestMessage(officialId, db);
				item.unreadCount = getUnreadOfficalCount(officialId, db);
				item.official.data = OfficalActivity.loadCachedIcon(item.official.config.id, item.official.config.icon);

				messages.add(item);
			}

			cursor.close();
			db.close();
		}
		catch (Exception e)
		{
			LogUtils.logInfoAndSave("tt", "getOfficalMessageItemList err:" + e);
		}

		return messages;
	}

	/**
	 * Builds one item per team that has any row in sl_teammessage and fills the team fields from
	 * sl_team when that row exists. If the latest message is a notification (status not COMMON),
	 * the item is kept only when the team has more than one message, or when that single message
	 * has read false and its uid is the current user. After an error the list built so far is
	 * returned.
	 */
	public List<ChatItem> getTeamItems()
	{
		if (DebugConfig.logEnabled)
		{
			LogUtils.logInfoAndSave("tt", "in getTeamMessageItemList");
		}

		List<ChatItem> list = null;

		try
		{
			list = new ArrayList<ChatItem>();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);

			String sql = "SELECT [teamid] FROM [sl_teammessage] group by [teamid]";
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext())
			{
				int teamId = cursor.getInt(0);

				ChatItem item = new ChatItem();
				item.type = ChatType.TEAM.getValue();
				item.team = new ExtendedConfigState();
				item.team.config.id = teamId;
				item.team.config.name = "正在加载...";

				// Because this loops over SELECT *, the last row wins when several sl_team rows
				// share the id.
				Cursor teamRow = db.rawQuery("SELECT * FROM [sl_team] WHERE [teamid]=" + teamId, null);
				while (teamRow.moveToNext())
				{
					item.team.config.adminId = teamRow.getInt(teamRow.getColumnIndex("adminid"));
					item.team.config.id = teamRow.getInt(teamRow.getColumnIndex("teamid"));
					item.team.config.time = teamRow.getInt(teamRow.getColumnIndex("time"));
					item.team.config.type = teamRow.getInt(teamRow.getColumnIndex("type"));
					item.team.config.name = teamRow.getString(teamRow.getColumnIndex("name"));
					item.team.config.icon = teamRow.getString(teamRow.getColumnIndex("icon"));
					item.team.config.sign = teamRow.getString(teamRow.getColumnIndex("sign"));
					item.team.config.notice = teamRow.getString(teamRow.getColumnIndex("notice"));
					item.team.config.joinStatus = teamRow.getInt(teamRow.getColumnIndex("joinstatus"));
					item.team.config.members = teamRow.getString(teamRow.getColumnIndex("members"));
					item.team.config.memberCount = teamRow.getInt(teamRow.getColumnIndex("memberscount"));
					item.team.config.noDisturb = teamRow.getInt(teamRow.getColumnIndex("nodisturb")) > 0;
				}
				teamRow.close();

				item.lastMessage.teamMessage = getTeamLatestMessage(teamId, db);
				item.unreadCount = getUnreadTeamCount(teamId, db);
				// The avatar is only read from the team avatar cache by id and icon; nothing is
				// downloaded here.
				item.team.data = imageCache.readCachedTeamAvatar(item.team.config.id, item.team.config.icon);

				// Example: a team whose only row is a notice with read true is dropped, and the
				// same team with a second row of any kind is listed.
				if (item.lastMessage.teamMessage.status != TeamNotifyType.COMMON.getValue())
				{
					int count = getTeamMessageCount(teamId, db);
					if (count > 1)
					{
						list.add(item);
					}
					else
					{
						if (!item.lastMessage.teamMessage.read && item.lastMessage.teamMessage.toUid == AppConfig.currentUser.sessionId)
						{
							list.add(item);
						}
					}
				}
				else
				{
					list.add(item);
				}

			}
			cursor.close();
			db.close();
		}
		catch (Exception e)
		{
			LogUtils.logCrash("tt", e);
		}

		return list;
	}

	/**
	 * Builds one item per distinct uid in sl_message. The nickname is a placeholder until the
	 * sl_friends row fills in the account, names, icon token and isrealman status. The avatar is
	 * read from the local cache by account and token.
	 */
	public List<ChatItem> getContactItems()
	{
		List<ChatItem> messages = new ArrayList<ChatItem>();
		if (DebugConfig.logEnabled)
		{
			LogUtils.logInfoAndSave("tt", "in getContactMessageItemList");
		}

		try
		{
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);

			String sql = "SELECT [uid] FROM [sl_message] group by [uid]";
			Cursor cursor = db.rawQuery(sql, null);

			while (cursor.moveToNext())
			{
				int uid = cursor.getInt(cursor.getColumnIndex("uid"));

				ChatItem item = new ChatItem();
				item.type = ChatType.CONTACT.getValue();
				item.contact = new ContactItem();
				item.contact.userInfo.sessionId = uid;
				item.contact.userInfo.nickname = "正在加载...";

				Cursor friendRow = db.rawQuery("SELECT [uid],[username],[nickname],[displayname],[icon],[isrealman] FROM [sl_friends] WHERE [uid]=" + uid, null);
				if (friendRow.moveToNext())
				{
					item.contact.userInfo.account = friendRow.getString(friendRow.getColumnIndex("username"));
					item.contact.userInfo.nickname = friendRow.getString(friendRow.getColumnIndex("nickname"));
					item.contact.userInfo.displayName = friendRow.getString(friendRow.getColumnIndex("displayname"));
					item.contact.userInfo.token = friendRow.getString(friendRow.getColumnIndex("icon"));
					item.contact.userInfo.status = friendRow.getInt(friendRow.getColumnIndex("isrealman"));
				}
				friendRow.close();

				item.lastMessage.friendMessage = getContactLatestMessage(uid, db);
				item.unreadCount = getUnreadContactCount(uid, db);
				item.contact.avatar = imageCache.readCachedContactAvatar(item.contact.userInfo.account, item.contact.userInfo.token);

				messages.add(item);
			}

			cursor.close();
			db.close();
		}
		catch (Exception e)
		{
			LogUtils.logCrash("tt", e);
		}

		return messages;
	}

	/**
	 * Returns the newest system message of one group as preview text. Stored time is in seconds,
	 * as saveSysMessage writes it, so it is multiplied by 1000 for Date.
	 */
	public SysMessage getOfficalLatestMessage(int uid, SQLiteDatabase db)
	{
		if (DebugConfig.logEnabled)
		{
			LogUtils.logInfoAndSave("tt", "in getOfficalLatestMessage");
		}
		SysMessage m = null;

		try
		{
			SQLiteDatabase database = db;
			if (db == null)
			{
				database = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			}

			String sql = "SELECT [id],[content],[url],[time] FROM [sl_sysmessage] WHERE ([tid]=" + AppConfig.currentUser.sessionId + " OR [tid]=0) AND [group]=" + uid + " ORDER BY [time] DESC limit 1";
			Cursor cursor = database.rawQuery(sql, null);
			if (cursor.moveToNext())
			{
				m = new SysMessage();
				m.msgId = cursor.getInt(cursor.getColumnIndex("id"));
				m.content = cursor.getString(cursor.getColumnIndex("content"));
				m.time = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("time"))) * 1000);
				m.url = cursor.getString(cursor.getColumnIndex("url"));

				// The lazy [\s\S]*? group spans line breaks and stops at the first closing tag, so
				// "<title>Sale\nnow</title><b>x</b>" gives "Sale\nnow". Content without a title
				// tag has its HTML stripped instead.
				Pattern p = Pattern.compile("<title>([\\s\\S]*?)</title>");
				Matcher mm = p.matcher(m.content);
				if (mm.find())
				{
					m.content = mm.group(1);
				}
				else
				{
					m.content = AppUtils.stripHtml(m.content);
				}
			}
			else
			{
				m = null;
			}

			cursor.close();
			if (db == null)
			{
				database.close();
			}

		}
		catch (Exception e)
		{
			LogUtils.logCrash("tt", e);
		}

		return m;
	}

	/**
	 * Reads the newest row of one contact conversation back into a ChatMessage: time into
	 * receiverId, recvflag into incoming, readed into read, serverid into flag and localfile into
	 * fileName. recvclientid, which saveChatMessage fills from status, is read into length.
	 * Content is stripped of HTML for the preview.
	 */
	public ChatMessage getContactLatestMessage(int uid, SQLiteDatabase db)
	{
		if (DebugConfig.logEnabled)
		{
			LogUtils.logInfoAndSave("tt", "[" + uid + "]in getContactLatestMessage:" + contactQueryCount);
		}
		// The counter is incremented even when the query then fails.
		contactQueryCount++;

		ChatMessage m = null;

		try
		{
			SQLiteDatabase database = db;
			if (db == null)
			{
				database = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			}

			String sql = "SELECT [uid],[content],[time],[readed],[recvflag],[msgtype], [recvclientid], [serverid], [localfile]  FROM [sl_message] WHERE ([uid]=" + uid + ") ORDER BY [time] DESC limit 1";
			Cursor cursor = database.rawQuery(sql, null);

			if (cursor.moveToNext())
			{
				m = new ChatMessage();
				m.ownerId = cursor.getInt(cursor.getColumnIndex("uid"));
				m.content = cursor.getString(cursor.getColumnIndex("content"));
				m.receiverId = cursor.getInt(cursor.getColumnIndex("time"));
				m.incoming = cursor.getInt(cursor.getColumnIndex("recvflag")) == 1;
				m.read = cursor.getInt(cursor.getColumnIndex("readed")) == 1;
				m.msgType = cursor.getInt(cursor.getColumnIndex("msgtype"));
				m.content = AppUtils.stripHtml(m.content);
				m.length = cursor.getInt(cursor.getColumnIndex("recvclientid"));
				m.flag = cursor.getInt(cursor.getColumnIndex("serverid"));
				m.fileName = cursor.getString(cursor.getColumnIndex("localfile"));

			}
			else
			{
				m = null;
			}

			cursor.close();
			if (db == null)
			{
				database.close();
			}

		}
		catch (Exception e)
		{
			LogUtils.logCrash("tt", e);
		}

		return m;

	}

	/**
	 * Reads the newest row of one team using saveTeamMessage's column mapping the other way round:
	 * uid to toUid, time to teamId, recvflag to read, readed to deleted, innermsg to timestamp,
	 * msgtype to msgSeq, action to status, actvalue to fileName, serverid to progress and
	 * localfile to remark. recvclientid, written from length, comes back in flag. Errors are
	 * logged and give null.
	 */
	public ExtendedMessage getTeamLatestMessage(int uid, SQLiteDatabase db)
	{
		if (DebugConfig.logEnabled)
		{
			LogUtils.logInfoAndSave("tt", "[" + uid + "]in getTeamLatestMessage:" + teamQueryCount);
		}
		teamQueryCount++;

		ExtendedMessage m = null;
		try
		{
			SQLiteDatabase database = db;
			if (db == null)
			{
				database = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			}

			String sql = "SELECT [uid],[content],[time],[readed],[recvflag],[innermsg], [msgtype],[action],[actvalue], [recvclientid], [serverid], [localfile]  FROM [sl_teammessage] WHERE ([teamid]=" + uid + ") ORDER BY [time] DESC limit 1";
			Cursor cursor = database.rawQuery(sql, null);

			if (cursor.moveToNext())
			{
				m = new ExtendedMessage();
				m.toUid = cursor.getInt(cursor.getColumnIndex("uid"));
				m.content = cursor.getString(cursor.getColumnIndex("content"));
				m.teamId = cursor.getInt(cursor.getColumnIndex("time"));
				m.read = cursor.getInt(cursor.getColumnIndex("recvflag")) == 1;
				m.deleted = cursor.getInt(cursor.getColumnIndex("readed")) == 1;
				m.timestamp = cursor.getInt(cursor.getColumnIndex("innermsg"));
				m.content = AppUtils.stripHtml(m.content);
				m.msgSeq = cursor.getInt(cursor.getColumnIndex("msgtype"));
				m.status = cursor.getInt(cursor.getColumnIndex("action"));
				m.fileName = cursor.getString(cursor.getColumnIndex("actvalue"));
				m.flag = cursor.getInt(cursor.getColumnIndex("recvclientid"));
				m.progress = cursor.getInt(cursor.getColumnIndex("serverid"));
				m.remark = cursor.getString(cursor.getColumnIndex("localfile"));
			}
			else
			{
				m = null;
			}

			cursor.close();
			if (db == null)
			{
				database.close();
			}

		}
		catch (Exception e)
		{
			LogUtils.logInfoAndSave("tt", "获取群组最后一条消息出错" + e);
		}

		return m;
	}

	/**
	 * Finds a dissolve notice of the team with recvflag 0 and readed 0 and returns its row id; it
	 * returns 0 when there is none or the query fails.
	 */
	public int getTeamDissolveMessageId(int teamId)
	{
		try
		{
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			String sql = "SELECT [id] FROM [sl_teammessage] WHERE [teamid]=" + teamId + " AND [action]=" + TeamNotifyType.TEAM_DISSOLVED.getValue() + " AND [readed]=0 AND [recvflag]=0";
			Cursor cursor = db.rawQuery(sql, null);
			int id = 0;
			if (cursor.moveToNext())
			{
				id = cursor.getInt(0);
			}
			cursor.close();
			db.close();
			if (id > 0)
				return id;
			else
				return 0;
		}
		catch (Exception ex)
		{
			Log.i("ERR", ex.toString());
		}
		return 0;
	}

	/**
	 * Deletes one team message by row id; errors are only logged.
	 */
	public void deleteTeamMessage(int id)
	{
		try
		{
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			String sql = "DELETE FROM [sl_teammessage] WHERE [id]=" + id;
			db.execSQL(sql);
			db.close();
		}
		catch (Exception ex)
		{
			Log.i("tt", ex.toString());
		}
	}

	// --------------------消息持久化\删除\合并-------------------------------------------------------------
	public int saveAndNotifyChatMessage(ChatMessage sms)
	{
		// Broadcasts COMMON_OBJECT_ACTION whenever saveChatMessage gives a positive id. That also
		// happens when a matching row already existed, so a repeated message is broadcast again
		// without a second insert.
		int id = saveChatMessage(sms);
		if (id > 0)
		{
			Intent intent = new Intent("com.obvovik.tt.COMMON_OBJECT_ACTION");
			intent.putExtra("object", sms);
			context.sendBroadcast(intent);
		}
		return id;
	}

	/**
	 * Returns the id of a matching stored row, or inserts the message and returns the new row id;
	 * 0 means no match was found and the insert failed.
	 */
	public int saveChatMessage(ChatMessage sms)
	{
		int id = findDuplicateChatMessage(sms);
		if (id <= 0)
		{
			try
			{
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
				String content = String.valueOf(sms.content);

				Log.i("tt", "save chatmsg:" + content);

				// Column mapping: serverid from flag, uid from ownerId, time from receiverId,
				// recvflag from incoming, readed from read, encryptflag from deleted, recvclientid
				// from status, innermsg from timestamp, shouldwait from progress. Content, dealid,
				// dealurl and localfile are bound as parameters, and String.valueOf turns a null
				// into the text "null".
				String sql = "INSERT INTO [sl_message] ([id],[serverid],[uid],[time],[recvflag],[readed],[msgtype],[content],[dealid],[dealurl],[dealflag],[encryptflag],[recvclientid],[innermsg],[shouldwait],[localfile]) VALUES (NULL,"
						+ sms.flag
						+ ","
						+ sms.ownerId
						+ ","
						+ sms.receiverId
						+ ","
						+ (sms.incoming ? 1 : 0)
						+ ","
						+ (sms.read ? 1 : 0)
						+ ","
						+ sms.msgType
						+ ","
						+ "?,?,?," + sms.sender.dealFlag + "," + ((sms.deleted) ? 1 : 0) + "," + sms.status + "," + sms.timestamp + "," + sms.progress + ",?)";
				db.execSQL(sql, new Object[] { content, String.valueOf(sms.sender.dealId), String.valueOf(sms.sender.dealUrl), String.valueOf(sms.fileName) });
				// last_insert_rowid belongs to the connection, so it must run on this db before
				// close. With FROM it yields one row per table row, and only the first is read.
				sql = "SELECT last_insert_rowid() from [sl_message]";
				Cursor cursor_id = db.rawQuery(sql, null);
				if (cursor_id.moveToNext())
				{
					id = cursor_id.getInt(0);
				}
				if (DebugConfig.logEnabled)
				{
					Log.i("tt", "保存新消息ID：" + id);
				}
				cursor_id.close();
				db.close();
			}
			catch (Exception e)
			{
				LogUtils.logCrash("tt", e);
			}
		}

		return id;
	}

	/**
	 * Sets dealflag to the RPOPENED value on every contact message whose dealurl matches; no match
	 * is not an error.
	 */
	public void markRedPacketOpenedByUrl(String dealurl)
	{
		try
		{
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);

			String sql = "UPDATE [sl_message] SET [dealflag]=" + TeamNotifyType.RPOPENED.getValue() + " WHERE [dealurl]=?";
			db.execSQL(sql, new Object[] { String.valueOf(dealurl) });
			db.close();
		}
		catch (Exception ex)
		{
			LogUtils.logInfoAndSave("tt", "转增红包" + ex.toString());
		}
	}

	/**
	 * Same update keyed on dealid; parseChatMessages calls it when a red-packet-opened message
	 * arrives.
	 */
	public void markRedPacketOpenedById(String dealid)
	{
		try
		{
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			String sql = "UPDATE [sl_message] SET [dealflag]=" + TeamNotifyType.RPOPENED.getValue() + " WHERE [dealid]=?";
			db.execSQL(sql, new Object[] { String.valueOf(dealid) });
			db.close();
		}
		catch (Exception ex)
		{
			LogUtils.logInfoAndSave("tt", "转增红包" + ex);
		}
	}

	/**
	 * Team version: sets the action column, which holds the notify type, to RPOPENED on rows whose
	 * actvalue equals the given id.
	 */
	public void markTeamRedPacketOpened(String dealid)
	{
		try
		{
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			String sql = "UPDATE [sl_teammessage] SET [action]=" + TeamNotifyType.RPOPENED.getValue() + " WHERE [actvalue]=?";
			db.execSQL(sql, new Object[] { String.valueOf(dealid) });
			db.close();
		}
		catch (Exception ex)
		{
			LogUtils.logCrash("tt", ex);
		}
	}

	/**
	 * Rewrites the content and shouldwait (from progress) of the row whose id equals sms.length; a
	 * length of 0 or below writes nothing.
	 */
	public void updateChatMessageContent(ChatMessage sms)
	{
		try
		{
			if (sms.length > 0)
			{
				String s = String.valueOf(sms.content);
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
				String sql = "UPDATE [sl_message] SET [shouldwait]=" + sms.progress + ",[content]=? WHERE [id]=" + sms.length;
				db.execSQL(sql, new Object[] { s });
				db.close();
			}
		}
		catch (Exception e)
		{
			LogUtils.logCrash("tt", e);
		}
	}

	/**
	 * Team version, using flag as the row id and extra for shouldwait.
	 */
	public void updateTeamMessageContent(ExtendedMessage sms)
	{
		try
		{
			if (sms.flag > 0)
			{
				String s = String.valueOf(sms.content);
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
				String sql = "UPDATE [sl_teammessage] SET [shouldwait]=" + sms.extra + ",[content]=? WHERE [id]=" + sms.flag;
				db.execSQL(sql, new Object[] { s });
				db.close();
			}
		}
		catch (Exception e)
		{
			LogUtils.logCrash("tt", e);
		}
	}

	/**
	 * Removes a team's whole history; processTeamMessage calls it when the user is removed or the
	 * team is dissolved.
	 */
	public void deleteTeamMessages(int teamId)
	{
		try
		{
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			String sql = "DELETE FROM [sl_teammessage] WHERE [teamid]=" + teamId;
			db.execSQL(sql);
			db.close();
		}
		catch (Exception ex)
		{
			LogUtils.logInfoAndSave("tt", "删除群消息出现异常" + ex);
		}
	}

	/**
	 * Same find-or-insert contract as saveChatMessage, for sl_teammessage.
	 */
	public int saveTeamMessage(ExtendedMessage sms)
	{
		int id = findDuplicateTeamMessage(sms);
		if (id <= 0)
		{
			try
			{
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
				String content = String.valueOf(sms.content);
				String fileName = String.valueOf(sms.fileName).trim();
				// innermsg is 1 for notify types strictly between COMMON and TEAM_NOTIFY_SEPERATE,
				// and also for USER_QUIT and RPOPENED. isnotify is 1 only for types above
				// TEAM_NOTIFY_SEPERATE.
				boolean isInnerMsg = sms.status < TeamNotifyType.TEAM_NOTIFY_SEPERATE.getValue() && sms.status > TeamNotifyType.COMMON.getValue();
				if (sms.status == TeamNotifyType.USER_QUIT.getValue() || sms.status == TeamNotifyType.RPOPENED.getValue())
				{
					isInnerMsg = true;
				}
				// Column mapping: serverid from progress, uid from toUid, teamid from fromUid,
				// time from teamId, recvflag from read, readed from deleted, msgtype from msgSeq,
				// action from status, actvalue from the trimmed fileName, recvclientid from
				// length, shouldwait from extra, localfile from remark; isagree is always 0.
				String sql = "INSERT INTO [sl_teammessage] ([id],[serverid],[uid],[teamid],[time],[recvflag],[readed],[msgtype],[content],[isnotify],[innermsg],[isagree],[action],[actvalue],[recvclientid],[shouldwait],[localfile]) VALUES (NULL"
						+ "," + sms.progress + "," // Serverid
						+ sms.toUid + "," + sms.fromUid
						+ "," + sms.teamId + "," + (sms.read ? 1 : 0) // recvflag
						+ "," + (sms.deleted ? 1 : 0) + "," + sms.msgSeq + "," + "?," + ((sms.status <= TeamNotifyType.TEAM_NOTIFY_SEPERATE.getValue()) ? 0 : 1) // isnotify
						+ "," + ((isInnerMsg) ? 1 : 0) + "," + 0 + "," + sms.status + "," + "?," + sms.length + "," + sms.extra + ",?)";
				db.execSQL(sql, new Object[] { content, fileName, String.valueOf(sms.remark) });
				// Read on the same connection before close, as in saveChatMessage.
				sql = "SELECT last_insert_rowid() from [sl_teammessage]";
				Cursor cursor_id = db.rawQuery(sql, null);
				if (cursor_id.moveToNext())
				{
					id = cursor_id.getInt(0);
				}
				if (DebugConfig.logEnabled)
				{
					Log.i("tt", "保存新消息ID：" + id);
				}
				cursor_id.close();
				db.close();
			}
			catch (Exception e)
			{
				LogUtils.logCrash("tt", e);
			}
		}
		return id;
	}

	/**
	 * Broadcasts INTERNAL_MESSAGE_SEND_TEAMCHAT for any positive id, including the id of a row
	 * that already existed.
	 */
	public int saveAndNotifyTeamMessage(ExtendedMessage sms)
	{
		int id = saveTeamMessage(sms);
		if (id > 0)
		{
			Intent intent = new Intent("com.obvovik.tt.INTERNAL_MESSAGE_SEND_TEAMCHAT");
			intent.putExtra("object", sms);
			context.sendBroadcast(intent);
		}
		return id;
	}

	/**
	 * Looks for a stored row that this message repeats and returns its id, or 0. Both uid and team
	 * id must be positive; otherwise no query is made.
	 */
	public int findDuplicateTeamMessage(ExtendedMessage sms)
	{
		int id = 0;
		String sql = "";
		try
		{
			if (sms.toUid <= 0 || sms.fromUid <= 0)
			{
				return id;
			}
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			String content = String.valueOf(sms.content);
			String fileName = String.valueOf(sms.fileName).trim();
			String[] args;
			// With read true (stored as recvflag 1), rows match on the client id in recvclientid
			// with time at least 30 below the message's; otherwise they match on identical content
			// with time at least 2 below. Both branches also require the same actvalue. The time
			// test is only a lower bound: with teamId 1000, the first branch accepts any row with
			// time 970 or later.
			if (sms.read)
			{
				sql = "SELECT [id] FROM [sl_teammessage] WHERE [teamid]=" + sms.fromUid + " AND [uid]=" + sms.toUid + " AND [recvflag]=1 AND [recvclientid]=" + sms.length + " AND [time]>=" + (sms.teamId - 30)
						+ " AND [actvalue]=?";
				args = new String[] { fileName };
			}
			else
			{
				sql = "SELECT [id] FROM [sl_teammessage] WHERE [teamid]=" + sms.fromUid + " AND [uid]=" + sms.toUid + " AND [recvflag]=0 AND [content]=? AND [time]>=" + (sms.teamId - 2)
						+ " AND [actvalue]=?";
				args = new String[] { content, fileName };
			}
			if (DebugConfig.logEnabled)
			{
				Log.i("tt", "判断群消息重复SQL：" + sql);
			}
			Cursor cursor = db.rawQuery(sql, args);
			if (cursor.moveToNext())
			{
				id = cursor.getInt(0);
				if (id <= 0)
					id = 0;
			}
			cursor.close();
			db.close();
		}
		catch (Exception e)
		{
			LogUtils.logCrash("tt", e);
		}
		return id;
	}

	/**
	 * Inserts only if no row with the same msgid exists. Time is stored as whole seconds
	 * (getTime()/1000), so 12345678 ms becomes 12345, and isread starts at 0.
	 */
	public void saveSysMessage(SysMessage m)
	{
		if (!sysMessageExists(m))
		{
			try
			{
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
				String content = String.valueOf(m.content);
				String sql = "INSERT INTO [sl_sysmessage] ([id],[msgid],[fid],[tid],[title],[content],[url],[time],[type],[group],[level],[isread]) VALUES (NULL," + m.msgId + "," + m.fromId + "," + m.toId + ",?,"
						+ "?,?," + (m.time.getTime() / 1000) + "," + m.type + "," + m.group + "," + m.level + ",0" + ")";
				// Title, content and url are bound as parameters; the numeric columns are
				// concatenated into the statement.
				db.execSQL(sql, new Object[] { String.valueOf(m.title), content, String.valueOf(m.url) });
				db.close();
			}
			catch (Exception e)
			{
				LogUtils.logCrash("tt", e);
			}
		}
	}

	/**
	 * Chat version of findDuplicateTeamMessage. ownerId must be positive. Incoming messages match
	 * on recvclientid equal to status, with time at least 30 below receiverId; outgoing ones match
	 * on identical content, with time at least 2 below. The first id found is returned, otherwise
	 * 0.
	 */
	public int findDuplicateChatMessage(ChatMessage sms)
	{
		int id = 0;
		String sql = "";
		try
		{
			if (sms.ownerId <= 0)
			{
				return id;
			}
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			String content = String.valueOf(sms.content);
			String[] args = null;
			if (sms.incoming)
			{
				sql = "SELECT [id] FROM [sl_message] WHERE [uid]=" + sms.ownerId + " AND [recvflag]=1 AND [recvclientid]=" + sms.status + " AND [time]>=" + (sms.receiverId - 30);
			}
			else
			{
				sql = "SELECT [id] FROM [sl_message] WHERE [uid]=" + sms.ownerId + " AND [recvflag]=0 AND [content]=? AND [time]>=" + (sms.receiverId - 2);
				args = new String[] { content };
			}
			if (DebugConfig.logEnabled)
			{
				Log.i("tt", "判断普通消息重复SQL：" + sql);
			}
			Cursor cursor = db.rawQuery(sql, args);
			if (cursor.moveToNext())
			{
				id = cursor.getInt(0);
				if (id <= 0)
					id = 0;
			}
			cursor.close();
			db.close();
		}
		catch (Exception e)
		{
			LogUtils.logCrash("tt", e);
		}
		return id;
	}

	/**
	 * True when a row has this msgid. A failed query reports false, so saveSysMessage then tries
	 * the insert.
	 */
	public Boolean sysMessageExists(SysMessage m)
	{
		Boolean bool = false;
		try
		{
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			String sql = "SELECT [id] FROM [sl_sysmessage] WHERE [msgid]=" + m.msgId;
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext())
			{
				if (cursor.getInt(0) > 0)
				{
					bool = true;
				}
			}

			cursor.close();
			db.close();
		}
		catch (Exception e)
		{
			LogUtils.logCrash("tt", e);
		}
		return bool;

	}

	// -----------------------------解析信息-----------------------------------------------------

	public ContactItem parseUserXml(String xml)
	{
		// Reads a user profile from the root element's attributes into a new ContactItem.
		// getAttribute gives "" for a missing attribute, so a missing numeric one makes
		// Integer.valueOf throw and the method return null.
		try
		{
			ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes());
			if (stream != null)
			{
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
				if (doc != null)
				{
					ContactItem contactItem = new ContactItem();
					Element ele = doc.getDocumentElement();
					contactItem.userInfo.token = String.valueOf(ele.getAttribute("icon"));
					contactItem.userInfo.nickname = String.valueOf(ele.getAttribute("realname"));
					contactItem.userInfo.sessionId = Integer.valueOf(ele.getAttribute("id"));
					contactItem.userInfo.account = String.valueOf(ele.getAttribute("account"));
					contactItem.userInfo.mail = String.valueOf(ele.getAttribute("mail"));
					contactItem.userInfo.mobile = String.valueOf(ele.getAttribute("mobile"));
					contactItem.userInfo.status = Integer.valueOf(ele.getAttribute("isreal"));
					contactItem.userInfo.code = Integer.valueOf(ele.getAttribute("sex"));
					contactItem.userInfo.signature = String.valueOf(ele.getAttribute("sign"));
					contactItem.userInfo.title = String.valueOf(ele.getAttribute("surname"));
					contactItem.userInfo.givenName = String.valueOf(ele.getAttribute("givename"));
					return contactItem;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads only userid and onlinestatus; the online status goes into userInfo.length.
	 */
	public ContactItem parseUserStatusXml(String xml)
	{
		try
		{
			ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes());
			if (stream != null)
			{
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
				if (doc != null)
				{
					ContactItem contactItem = new ContactItem();
					Element ele = doc.getDocumentElement();
					contactItem.userInfo.sessionId = Integer.valueOf(ele.getAttribute("userid"));
					contactItem.userInfo.length = Integer.valueOf(ele.getAttribute("onlinestatus"));
					return contactItem;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Turns each msg element into a SysMessage. posttime is in seconds and is multiplied by 1000.
	 * Content is the HTML-unescaped text of the content element's first child, or empty. One bad
	 * element makes the whole result null, not a partial list.
	 */
	private static List<SysMessage> parseSysMessages(String str)
	{
		List<SysMessage> list = null;
		try
		{
			if (str != null && !str.trim().equals(""))
			{
				ByteArrayInputStream is = new ByteArrayInputStream(str.getBytes());
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
				Element ele = doc.getDocumentElement();
				NodeList nodeList = ele.getElementsByTagName("msg");
				list = new ArrayList<SysMessage>();
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					SysMessage record = new SysMessage();
					Element element = (Element) nodeList.item(i);
					record.msgId = Integer.valueOf(element.getAttribute("id"));
					record.fromId = Integer.valueOf(element.getAttribute("fid"));
					record.toId = Integer.valueOf(element.getAttribute("tid"));
					record.title = element.getAttribute("title");
					record.url = element.getAttribute("url");
					record.type = Integer.valueOf(element.getAttribute("msgtype"));
					record.group = Integer.valueOf(element.getAttribute("msggroup"));
					record.time = new Date(Long.parseLong(element.getAttribute("posttime")) * 1000);
					record.level = Integer.valueOf(element.getAttribute("msglevel"));

					NodeList subList = element.getChildNodes();
					for (int j = 0; j < subList.getLength(); j++)
					{
						Node nd = subList.item(j);
						if (nd.getNodeType() == Element.ELEMENT_NODE)
						{
							Element en = (Element) subList.item(j);
							if (en.getNodeName().equals("content"))
							{
								record.content = (en.getFirstChild() != null) ? en.getFirstChild().getNodeValue() : "";
								record.content = AppUtils.unescapeHtml(record.content);
							}
						}
					}
					if (DebugConfig.logEnabled)
					{
						Log.i("service", "解析公众号消息内容：" + record.group + " " + record.content + "==" + record.time);
					}
					list.add(record);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			list = null;
		}

		return list;
	}

	/**
	 * Builds ChatMessage records from the msg elements. A missing recvflag means incoming, a
	 * missing readed means unread, and outgoing messages are always marked read. Messages whose
	 * owner ends up 0 are dropped, and any parse error returns null for the whole batch.
	 */
	public static List<ChatMessage> parseChatMessages(String str, String typeTag)
	{
		try
		{
			if (DebugConfig.logEnabled)
				LogUtils.logInfoAndSave("ConvertUserChatMessage", str);
			ByteArrayInputStream is = new ByteArrayInputStream(str.getBytes());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			Document xmlDom = documentBuilder.parse(is);
			Element root = xmlDom.getDocumentElement();
			NodeList nodeList = root.getElementsByTagName("msg");

			List<ChatMessage> list = new ArrayList<ChatMessage>();
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				ChatMessage record = new ChatMessage();
				Element element = (Element) nodeList.item(i);
				record.flag = Integer.valueOf(element.getAttribute("id"));
				// An encryptflag above 0 sets deleted, which later replaces the content with a
				// fixed placeholder text.
				int encryptFlag = Integer.valueOf(element.getAttribute("encryptflag"));
				record.ownerId = Integer.valueOf(element.getAttribute("fid"));
				record.deleted = encryptFlag > 0;
				record.msgType = Integer.valueOf(element.getAttribute("msgtype"));
				record.receiverId = Integer.valueOf(element.getAttribute("posttime"));
				// For an acknowledgement batch ("msgok"), the owner is the root id instead of the
				// sender id.
				if ("msgok".equals(typeTag))
				{
					record.ownerId = Integer.valueOf(root.getAttribute("id").toString());
				}
				// clientid goes into status, which saveChatMessage writes to recvclientid and
				// findDuplicateChatMessage matches on.
				record.status = Integer.valueOf(element.getAttribute("clientid"));
				String dealFlagStr = element.getAttribute("dealflag");
				if (TextUtils.isEmpty(dealFlagStr))
				{
					record.sender.dealFlag = 0;
				}
				else
				{
					record.sender.dealFlag = Integer.valueOf(dealFlagStr);
				}
				String recvFlagStr = element.getAttribute("recvflag");
				if (TextUtils.isEmpty(recvFlagStr))
				{
					record.incoming = true;
				}
				else
				{
					record.incoming = Integer.valueOf(recvFlagStr) > 0;
				}
				String readedFlagStr = element.getAttribute("readed");
				if (TextUtils.isEmpty(readedFlagStr))
				{
					record.read = false;
				}
				else
				{
					record.read = Integer.valueOf(readedFlagStr) > 0;
				}
				if (!record.incoming)
				{
					record.read = true;
				}
				NodeList childNodeList = element.getChildNodes();
				for (int j = 0; j < childNodeList.getLength(); j++)
				{
					Node node = childNodeList.item(j);
					if (node.getNodeType() == Element.ELEMENT_NODE)
					{
						Element childElement = (Element) childNodeList.item(j);
						if (childElement.getNodeName().equals("content"))
						{
							Node firstChild = childElement.getFirstChild();
							if (firstChild != null)
							{
								record.content = firstChild.getNodeValue();
								record.content = AppUtils.unescapeHtml(record.content);
							}

							if (record.deleted)
							{
								record.content = "密聊内容";
							}

							// Deal-chat messages also get a fixed placeholder that overrides the
							// decoded text.
							if (record.msgType == MessageType.DEAL_CHAT_MSG.getValue())
							{
								record.content = "合同聊天内容";
							}
						}
						else
							if (childElement.getNodeName().equals("dealid"))
							{
								Node firstChild = childElement.getFirstChild();

								String dealId = "";
								if (firstChild != null)
								{
									dealId = firstChild.getNodeValue();
								}
								// Values made only of digits are not kept, so dealId and dealUrl
								// keep their previous values.
								if (!TextUtils.isDigitsOnly(dealId))
								{
									record.sender.dealId = dealId;
								}
							}
							else
								if (childElement.getNodeName().equals("dealurl"))
								{
									Node firstChild = childElement.getFirstChild();
									String dealUrl = "";
									if (firstChild != null)
									{
										dealUrl = firstChild.getNodeValue();
									}
									if (!TextUtils.isDigitsOnly(dealUrl))
									{
										record.sender.dealUrl = dealUrl;
									}
								}
					}
				}

				// Opening a red packet marks the stored contact messages with the same dealId.
				// This happens during parsing, before the batch is broadcast.
				if (record.msgType == MessageType.RED_PACKET_OPENED_MSG.getValue())
				{
					record.timestamp = 1;
					instance.markRedPacketOpenedById(record.sender.dealId);
				}

				// 自己发出的文件类消息：根据url计算本地缩略图文件名
				if (record.msgType >= MessageType.FILE_CHAT_MSG.getValue() && record.msgType <= MessageType.VIDEO_CHAT_MSG.getValue())
				{
					if (!record.incoming)
					{
						try
						{
							// Outgoing file-type messages (FILE_CHAT_MSG through VIDEO_CHAT_MSG)
							// get a local thumbnail name: the upload base plus the JSON url, with
							// ".ext" replaced by "s.ext", hashed with Md5Util and given ".png".
							// For url "a/p.jpg" the text hashed is base + "a/ps.jpg". Content that
							// is not JSON leaves fileName unset.
							JSONObject c = new JSONObject(record.content);
							String url = c.optString("url");
							url = AppConfig.chatUploadUrl + url;
							String ext = FileUtils.getFileExtension(url);
							ext = url.replace("." + ext, "s." + ext);
							record.fileName = Md5Util.md5(ext) + ".png";
						}
						catch (Exception e)
						{
						}
					}
				}

				if (record.ownerId != 0)
				{
					list.add(record);
				}
			}
			return list;
		}
		catch (IOException e)
		{
			Log.i("tt", "readChatData IO异常！");
			e.printStackTrace();
		}
		catch (Exception e)
		{
			Log.i("tt", "readChatData 其他异常！" + str);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Accepts a JSON array of entities or, when the text is not an array, a single object. Each
	 * entity goes through processTeamMessage, and null results are dropped. Text that parses as
	 * neither yields an empty list, not null.
	 */
	public static List<ExtendedMessage> parseTeamMessagesJson(String msg)
	{
		List<ExtendedMessage> resultList = new ArrayList<ExtendedMessage>();
		try
		{
			JSONArray jsonArray = new JSONArray(msg);
			if (jsonArray != null)
			{
				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject entity = (JSONObject) jsonArray.opt(i);
					ExtendedMessage message = processTeamMessage(entity);
					if (message != null)
						resultList.add(message);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			try
			{
				JSONObject entity = new JSONObject(msg);
				ExtendedMessage message = processTeamMessage(entity);
				if (message != null)
					resultList.add(message);
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}

		return resultList;
	}

	/**
	 * Reads the tmsgok acknowledgement into an ExtendedMessage marked read false and deleted true;
	 * the client value goes into both length and flag.
	 */
	public static ExtendedMessage parseTeamAckJson(String msg)
	{
		ExtendedMessage sms = null;
		try
		{
			JSONObject entity = new JSONObject(msg);
			if (entity != null)
			{
				sms = new ExtendedMessage();
				JSONObject obj = entity.optJSONObject("tmsgok");
				sms.progress = Integer.valueOf(obj.optString("id")); // 服务器分配ID
				sms.toUid = Integer.parseInt(obj.optString("uid"));
				sms.fromUid = Integer.parseInt(obj.optString("tid"));
				sms.read = false;
				sms.deleted = true;
				sms.teamId = Integer.parseInt(obj.optString("time"));
				sms.length = Integer.parseInt(obj.optString("client"));
				sms.flag = sms.length;
				sms.msgSeq = Integer.parseInt(obj.optString("type"));
				sms.status = Integer.parseInt(obj.optString("action")); // TeamNotifyType
				sms.fileName = obj.optString("value");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return sms;
	}

	/**
	 * Handles a team message's sender. When the sender is not in the local friend store, their
	 * profile is fetched in the background and the reply arrives at the handler's case 20;
	 * otherwise only their avatar is made sure of.
	 */
	public static void joinOrFetchTeam(int userId, int teamId)
	{
		com.obvovik.tt.contact.FriendStore fs = com.obvovik.tt.contact.FriendStore.getInstance(context);
		int index = fs.findUid(userId);
		if (index < 0)
		{
			// 本地没有该成员，下载成员基本信息
			String checksum = ChatConnection.getInstance(context).getUser().subject;
			// The subject of the current ChatConnection user is passed as the request's checksum
			// argument.
			new ServerRequests.FetchTeamMemberThread(handler, Integer.toString(userId), checksum, Integer.toString(teamId)).start();
		}
		else
		{
			instance.downloadTeamIconIfMissing(userId);
		}
	}

	/**
	 * Derives the avatar file from the icon URL: take the last path segment, cut it at its last
	 * dot and append "64". For ".../x/face.png" and account u this gives getAvatarPath(u,
	 * "face64"). Names with no dot, or only a leading dot, are skipped, and a download thread
	 * starts only if the file is absent.
	 */
	public void downloadTeamIconIfMissing(int userId)
	{
		UserInfoPacket info = com.obvovik.tt.contact.FriendStore.getInstance(context).findLocalProfile(userId);
		if (info != null)
		{
			String url = info.token;
			String username = info.account;

			if (!TextUtils.isEmpty(url))
			{
				String avatarName = url.substring(url.lastIndexOf("/") + 1, url.length());
				int pos = avatarName.lastIndexOf(".");
				if (pos > 0)
				{
					String avatarBaseName = avatarName.substring(0, pos);
					String filepath = StoragePaths.getAvatarPath(username, avatarBaseName + "64");
					File f = new File(filepath);
					if (!f.exists())
					{
						new UserIconDownloader(filepath, url, userId).start();
					}
				}
			}
		}
	}

	/**
	 * Decodes one tmessages object and applies its side effects to team, member and message data.
	 * It returns the message when it should be stored and shown. It returns null when the message
	 * is the user's own, has no sender, belongs to an unknown team, or has been fully handled
	 * here. On an exception the partly filled message is returned.
	 */
	public static ExtendedMessage processTeamMessage(JSONObject entity)
	{
		ExtendedMessage sms = null;

		if (entity != null)
		{
			try
			{
				sms = new ExtendedMessage();
				JSONObject obj = entity.optJSONObject("tmessages");
				sms.progress = Integer.valueOf(obj.optString("id"));
				sms.toUid = Integer.parseInt(obj.optString("uid"));
				sms.fromUid = Integer.parseInt(obj.optString("tid")); // 群ID

				// recv maps to read (stored as recvflag) and the JSON read field maps to deleted
				// (stored as readed). A missing recv counts as received, and recv 0 forces deleted
				// to true.
				String sent = obj.optString("recv");
				if (TextUtils.isEmpty(sent))
				{
					sms.read = true;
				}
				else
				{
					sms.read = Integer.valueOf(sent) > 0;
				}

				String read = obj.optString("read");
				if (TextUtils.isEmpty(read))
				{
					sms.deleted = false;
				}
				else
				{
					sms.deleted = Integer.valueOf(read) > 0;
				}
				if (!sms.read)
				{
					sms.deleted = true;
				}
				sms.teamId = Integer.parseInt(obj.optString("time"));
				sms.length = Integer.parseInt(obj.optString("client"));
				sms.content = obj.optString("content");
				sms.content = AppUtils.unescapeHtml(sms.content);
				sms.msgSeq = Integer.parseInt(obj.optString("type"));
				sms.status = Integer.parseInt(obj.optString("action")); // TeamNotifyType
				sms.fileName = obj.optString("value");

				TeamDao teamDao = TeamDao.getInstance(context);
				com.obvovik.tt.contact.FriendStore fs = com.obvovik.tt.contact.FriendStore.getInstance(context);

				// Own messages and messages with uid 0 pass through every branch and end with
				// null.
				if (sms.toUid == AppConfig.currentUser.sessionId)
				{
					// 自己发的消息不处理
				}
				else
					if (sms.toUid == 0)
					{
						// 没有发送者的消息不处理
					}
					else
						if (sms.status == TeamNotifyType.COMMON.getValue())
						{
							if (sms.toUid == AppConfig.currentUser.sessionId)
							{
								// 自己发的消息
							}
							else
							{
								// 群聊自己以外的消息
								int index = teamDao.teamExists(sms.fromUid);
								// For an unknown team, the team is synced in the background,
								// REQUEST_LOCAL_TEAM_DATA is broadcast and null results. For a
								// known team, the sender's profile or avatar is ensured before the
								// message is returned.
								if (index == 0)
								{
									// 群组不存在，马上下载群组基本信息
									new ServerRequests.SyncTeamThread(sms, context).start();
									Intent intent = new Intent("com.obvovik.tt.REQUEST_LOCAL_TEAM_DATA");
									intent.putExtra("message", sms.toUid);
									context.sendBroadcast(intent);
								}
								else
								{
									MessageStore.joinOrFetchTeam(sms.toUid, sms.fromUid);
									return sms;
								}
							}
						}
						else
							if (sms.status == TeamNotifyType.NEW_TEAM_CREATED.getValue())
							{
								// value lists the member ids, comma separated. The notice is acted
								// on only if it includes the current user, and outside exceptions
								// this type always ends with null.
								String[] tmpStr = sms.fileName.split(",");
								boolean isContact = false;
								for (int i = 0; i < tmpStr.length; i++)
								{
									if (Integer.parseInt(tmpStr[i]) == AppConfig.currentUser.sessionId)
									{
										isContact = true;
									}
								}
								if (isContact)
								{
									// Builds the invitation text followed by the other members'
									// names. Members with no nickname or with the user's own
									// nickname are left out, every listed id is added as a team
									// user, and a trailing separator is trimmed. Example: for ids
									// 5,9,7, where 9 is the user and 7 has no nickname, the names
									// become "A、" and then "A".
									sms.content = fs.getNickname(sms.toUid) + "邀请您加入了群聊，群聊里还有";
									String str = "";
									for (int i = 0; i < tmpStr.length; i++)
									{
										teamDao.addTeamUser(sms.fromUid, Integer.parseInt(tmpStr[i]));
										if (i != tmpStr.length - 1)
										{
											if (!TextUtils.isEmpty(fs.getNickname(Integer.parseInt(tmpStr[i]))))
											{
												if (!fs.getNickname(Integer.parseInt(tmpStr[i])).equals(AppConfig.currentUser.nickname))
												{
													str += fs.getNickname(Integer.parseInt(tmpStr[i])) + "、";
												}
											}

										}
										else
										{
											if (!TextUtils.isEmpty(fs.getNickname(Integer.parseInt(tmpStr[i]))))
											{
												if (!fs.getNickname(Integer.parseInt(tmpStr[i])).equals(AppConfig.currentUser.nickname))
												{
													str += fs.getNickname(Integer.parseInt(tmpStr[i]));
												}
											}
										}
									}

									if (!TextUtils.isEmpty(str))
									{
										sms.content += str;
										String lastStr = sms.content.substring(sms.content.length() - 1, sms.content.length());
										if (lastStr.equals("、"))
											sms.content = sms.content.substring(0, sms.content.length() - 1);
									}
									else
									{
										sms.content = fs.getNickname(sms.toUid) + "邀请您加入了群聊";
									}

									sms.deleted = true;
									sms.timestamp = 1;
									int index = TeamDao.getInstance(context).teamExists(sms.fromUid);
									// A SyncTeamThread is started with the rewritten message only
									// when the team is unknown locally.
									if (index <= 0)
									{
										// 群组不存在，
										new ServerRequests.SyncTeamThread(sms, context).start();
									}
									else
									{
										return null;
									}
								}
							}
							else
								if (sms.status == TeamNotifyType.INVITE_SOMEONE.getValue())
								{
									// If the user is among the invitees, a team sync starts with
									// the rewritten message and null is returned. Otherwise, for a
									// known team, the member count grows by the number of invitees
									// and TEAM_UPDATE_ITEM is broadcast before the notice is
									// returned.
									String[] tmpStr = sms.fileName.split(",");
									boolean isContact = false;
									for (int i = 0; i < tmpStr.length; i++)
									{
										if (Integer.parseInt(tmpStr[i]) == AppConfig.currentUser.sessionId)
										{
											isContact = true;
											break;
										}
									}

									// 邀请方
									String inviterName = fs.getNickname(sms.toUid);

									if (isContact)
									{
										if (!TextUtils.isEmpty(inviterName))
											sms.content = inviterName + "邀请您加入了群聊";

										sms.deleted = true;
										sms.timestamp = 1;
										new ServerRequests.SyncTeamThread(sms, context).start();
										return null;
									}
									else
									{
										sms.deleted = true;
										sms.timestamp = 1;

										int index = teamDao.teamExists(sms.fromUid);
										if (index <= 0)
											return null;

										// 更新群里成员数据
										teamDao.changeMemberCount(sms.fromUid, tmpStr.length);
										TeamInfo teamInfo = teamDao.getTeam(sms.fromUid);
										ExtendedConfigState team = new ExtendedConfigState();
										team.config = teamInfo;
										Intent intent = new Intent("com.obvovik.tt.TEAM_UPDATE_ITEM");
										intent.putExtra("object", team);
										context.sendBroadcast(intent);
										return sms;
									}
								}
								else
									if (sms.status == TeamNotifyType.REMOVE_SOMEONE.getValue())
									{
										int index = teamDao.teamExists(sms.fromUid);
										if (index == 0)
											return null;

										String[] tmpStr = sms.fileName.split(",");

										boolean isContact = false;
										for (int i = 0; i < tmpStr.length; i++)
										{
											if (Integer.parseInt(tmpStr[i]) == AppConfig.currentUser.sessionId)
											{
												isContact = true;
												break;
											}
										}

										// 移除方
										String removerName = fs.getNickname(sms.toUid);

										// When the user is among the removed, TEAM_DELETED is
										// broadcast with the team info read before members, team
										// and history are deleted. The removal notice then goes
										// out as TEAM_DISSOLVEDTEAM_REMOVEME_ACTION and null is
										// returned.
										if (isContact)
										{
											// 清理数据
											TeamInfo teamInfo = teamDao.getTeamInfo(sms.fromUid).config;

											Intent intent = new Intent("com.obvovik.tt.TEAM_DELETED");
											intent.putExtra("object", teamInfo);

											context.sendBroadcast(intent);

											teamDao.deleteTeamUsers(sms.fromUid);
											teamDao.deleteTeam(sms.fromUid);
											instance.deleteTeamMessages(sms.fromUid);
											sms.content = removerName + "将您移出了群聊";
											sms.timestamp = 1;

											Intent intent2 = new Intent("com.obvovik.tt.TEAM_DISSOLVEDTEAM_REMOVEME_ACTION");
											intent2.putExtra("object", sms);

											context.sendBroadcast(intent2);

											return null;
										}
										else
										{
											// Otherwise the count drops by the number removed, the
											// update is broadcast and each id is removed from the
											// team; the notice is returned only when the current
											// user is the team's admin.
											teamDao.changeMemberCount(sms.fromUid, 0 - tmpStr.length);
											TeamInfo teamInfo = teamDao.getTeam(sms.fromUid);
											ExtendedConfigState team = new ExtendedConfigState();
											team.config = teamInfo;
											Intent intent = new Intent("com.obvovik.tt.TEAM_UPDATE_ITEM");
											intent.putExtra("object", team);
											context.sendBroadcast(intent);

											for (int i = 0; i < tmpStr.length; i++)
											{
												teamDao.removeTeamUser(sms.fromUid, Integer.parseInt(tmpStr[i]));
											}
										}

										if (teamDao.getTeamAdminId(sms.fromUid) == AppConfig.currentUser.sessionId)
											return sms;
									}
									else
										if (sms.status == TeamNotifyType.TRANSFER_ADMIN.getValue())
										{
											int index = teamDao.teamExists(sms.fromUid);
											if (index == 0)
												return null;

											// value holds the new admin's id. The content is
											// rewritten only when that is the current user, but
											// the admin change and the COMMON_OBJECT_ACTION
											// broadcast happen either way.
											if (Integer.parseInt(sms.fileName.toString()) == AppConfig.currentUser.sessionId)
												sms.content = fs.getNickname(sms.toUid) + "将群主转让给您";
											sms.deleted = true;
											sms.timestamp = 1;
											teamDao.setAdminId(sms.fromUid, Integer.parseInt(sms.fileName.toString()));
											TeamInfo teamInfo = teamDao.getTeamInfo(sms.fromUid).config;

											Intent intent = new Intent("com.obvovik.tt.COMMON_OBJECT_ACTION");
											intent.putExtra("object", teamInfo);

											context.sendBroadcast(intent);
											return sms;
										}
										else
											if (sms.status == TeamNotifyType.TEAM_DISSOLVED.getValue())
											{
												Log.i("tt", "删除群组失败==0==" + sms.fromUid);
												int index = teamDao.teamExists(sms.fromUid);
												if (index == 0)
													return null;

												// Team info is read before anything is deleted so
												// TEAM_DELETED can carry it. Local data is removed
												// last, and the method then ends with null.
												TeamInfo teamInfo = teamDao.getTeamInfo(sms.fromUid).config;

												Log.i("tt", "删除群组失败==1==" + sms.fromUid);
												Intent intent = new Intent("com.obvovik.tt.TEAM_DELETED");
												intent.putExtra("object", teamInfo);
												context.sendBroadcast(intent);

												sms.timestamp = 1;
												Intent intent2 = new Intent("com.obvovik.tt.TEAM_DISSOLVEDTEAM_REMOVEME_ACTION");
												intent2.putExtra("object", sms);
												context.sendBroadcast(intent2);

												// 最后清理数据
												teamDao.deleteTeam(sms.fromUid);
												teamDao.deleteTeamUsers(sms.fromUid);
												instance.deleteTeamMessages(sms.fromUid);
											}
											else
												if (sms.status == TeamNotifyType.USER_QUIT.getValue())
												{
													int index = teamDao.teamExists(sms.fromUid);
													// A member leaving is applied locally for any known
													// team. The notice is returned, with the member
													// count lowered and broadcast, only when the user is
													// the admin.
													if (index != 0)
													{
														teamDao.removeTeamUser(sms.fromUid, sms.toUid);
														sms.deleted = true;
														sms.timestamp = 1;

														if (teamDao.getTeamAdminId(sms.fromUid) == AppConfig.currentUser.sessionId)
														{
															// 更新群里成员数据
															teamDao.changeMemberCount(sms.fromUid, -1);
															TeamInfo teamInfo = teamDao.getTeam(sms.fromUid);
															ExtendedConfigState team = new ExtendedConfigState();
															team.config = teamInfo;
															Intent intent = new Intent("com.obvovik.tt.TEAM_UPDATE_ITEM");
															intent.putExtra("object", team);
															context.sendBroadcast(intent);

															return sms;
														}
													}
													else
													{
														return null;
													}
												}
												else
													if (sms.status == TeamNotifyType.RPUNOPENED.getValue())
													{
														// 收到新红包
														int index = teamDao.teamExists(sms.fromUid);
														if (index == 0)
															return null;

														// A new red packet is returned for any known team.
														return sms;
													}
													else if (sms.status == TeamNotifyType.RPOPENED.getValue())
													{
														// 转增红包
														int index = teamDao.teamExists(sms.fromUid);
														if (index == 0)
															return null;

														// An opened red packet is shown only when value is
														// the current user's id.
														if (Integer.parseInt(sms.fileName) == AppConfig.currentUser.sessionId)
														{
															sms.timestamp = 1;
															return sms;
														}
														return null;
													}
													else
													{
														// 其他的类型的通知
													}
			}
			catch (NumberFormatException e)
			{
				// Number parse failures, including ids inside value, return the partly filled
				// message instead of null.
				Log.i("tt", "收到的群组消息解析时抛出异常  NumberFormatException");
				e.printStackTrace();
				return sms;
			}
			catch (Exception ex)
			{
				Log.i("tt", "收到的群组消息解析时抛出异常" + ex);
				ex.printStackTrace();
				return sms;
			}
		}

		return null;
	}

	/**
	 * Reads a profile from the root attributes. Any non-empty status gives length 1, and usertype
	 * goes into checksum. An error before the record exists gives null; an error after that gives
	 * a partly filled record.
	 */
	public static UserInfoPacket parseUserInfo(String str)
	{
		UserInfoPacket record = null;
		try
		{
			if (str != null && !str.trim().equals(""))
			{
				ByteArrayInputStream is = new ByteArrayInputStream(str.getBytes());
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = factory.newDocumentBuilder();
				Document xmlDom = documentBuilder.parse(is);
				if (xmlDom != null)
				{
					record = new UserInfoPacket();
					Element element = xmlDom.getDocumentElement();
					record.sessionId = Integer.valueOf(element.getAttribute("id"));
					record.account = element.getAttribute("account");
					record.nickname = element.getAttribute("realname");
					record.token = element.getAttribute("icon");
					record.signature = element.getAttribute("sign");

					boolean isReal = !TextUtils.isEmpty(element.getAttribute("status"));
					if (isReal)
					{
						record.length = 1;
					}
					else
					{
						record.length = 0;
					}
					record.checksum = Integer.valueOf(element.getAttribute("usertype"));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return record;
	}

	/**
	 * Creates an OfficalActivity object directly instead of through an Intent, sets
	 * updateSuspended and the shared context, then calls startLoadingList on it.
	 */
	public void openOfficalActivity()
	{
		OfficalActivity newConfigActivity = new OfficalActivity();
		newConfigActivity.updateSuspended = true;
		newConfigActivity.context = context;
		newConfigActivity.startLoadingList();
	}

	/**
	 * Scans every official account without stopping at a hit, so with duplicate ids the last match
	 * wins; null when nothing matches.
	 */
	public ConfigState findOfficalItem(int oid)
	{
		ConfigState item = null;
		List<ConfigState> list = com.obvovik.tt.contact.OfficialAccountStore.getInstance(context).takeAllOfficials();
		for (int i = 0; i < list.size(); i++)
		{
			item = (list.get(i).config.id == oid) ? list.get(i) : item;
		}
		return item;
	}

	/**
	 * Parses the user's own profile XML. Fields are copied into AppConfig.currentUser, and the
	 * self-avatar download started, only when the account or mobile attribute equals the stored
	 * account, so a stored mobile number also matches. The company load runs in both cases with
	 * the current session id.
	 */
	public void updateCurrentUser(String xml)
	{
		try
		{
			ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes());
			if (stream != null)
			{
				DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
				DocumentBuilder dombuilder = domfac.newDocumentBuilder();
				Document doc = dombuilder.parse(stream);
				Element ele = doc.getDocumentElement();
				String id = ele.getAttribute("id").toString();
				String account = ele.getAttribute("account").toString();
				String realname = ele.getAttribute("realname").toString();
				String userType = ele.getAttribute("usertype").toString();
				String icon = ele.getAttribute("icon").toString();
				String sign = ele.getAttribute("sign").toString();
				String mail = ele.getAttribute("mail").toString();
				String mobile = ele.getAttribute("mobile").toString();
				String isreal = ele.getAttribute("isreal").toString();
				String sex = ele.getAttribute("sex").toString();
				String surname = ele.getAttribute("surname");
				String givename = ele.getAttribute("givename");

				// A null current user is replaced by an empty one, whose account then decides
				// whether the profile is copied.
				if (AppConfig.currentUser == null)
				{
					AppConfig.currentUser = new UserInfoPacket();
				}

				if (account.equals(AppConfig.currentUser.account) || mobile.equals(AppConfig.currentUser.account))
				{
					AppConfig.currentUser.account = account;
					AppConfig.currentUser.sessionId = Integer.parseInt(id);
					AppConfig.currentUser.nickname = realname;
					AppConfig.currentUser.token = icon;
					AppConfig.currentUser.signature = sign;
					AppConfig.currentUser.mail = mail;
					AppConfig.currentUser.mobile = mobile;
					AppConfig.currentUser.status = Integer.parseInt(isreal);
					AppConfig.currentUser.title = surname;
					AppConfig.currentUser.givenName = givename;

					new SelfAvatarDownloader().start();
				}
				com.obvovik.tt.contact.CompanyStore.getInstance(context).loadCompany(AppConfig.currentUser.sessionId, null);
			}
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reads COMPANYACCOUNTNO and COMPANYNAME under /Data/Body into a payload. For the signed-in
	 * user it replaces the current user's payload. For anyone else, the friend is looked up by
	 * username, and the payload is saved and broadcast only when the account number is above 0.
	 */
	public static void parseCompanyInfo(String username, String xml)
	{
		ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes());
		if (stream != null)
		{
			try
			{
				Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xpath = xpathFactory.newXPath();
				XPathExpression expression = xpath.compile("/Data/Body");
				NodeList nodeList = (NodeList) expression.evaluate(document, XPathConstants.NODESET);
				if (nodeList.getLength() > 0)
				{
					NodeList subNodeList = nodeList.item(0).getChildNodes();
					ContactItem store = new ContactItem();
					store.userInfo.account = username;
					for (int i = 0; i < subNodeList.getLength(); i++)
					{
						Node subNode = subNodeList.item(i);
						if (subNode.getNodeType() == Element.ELEMENT_NODE)
						{
							Element childElement = (Element) subNode;
							if ("COMPANYACCOUNTNO".equals(childElement.getNodeName()))
							{
								if (childElement.getFirstChild() != null)
								{
									String accountNo = childElement.getFirstChild().getNodeValue();
									// An empty element gives code 0, which the later check treats
									// as no company.
									store.userInfo.payload.code = Integer.parseInt(accountNo);
								}
								else
								{
									store.userInfo.payload.code = 0;
								}
							}

							if ("COMPANYNAME".equals(childElement.getNodeName()))
							{
								if (childElement.getFirstChild() != null)
								{
									String name = childElement.getFirstChild().getNodeValue();
									store.userInfo.payload.operator = name;
								}
								else
								{
									store.userInfo.payload.operator = "";
								}
							}
						}
					}

					if (username.equals(AppConfig.currentUser.account))
					{
						AppConfig.currentUser.payload = store.userInfo.payload;
					}
					else
					{
						if (store.userInfo.payload.code > 0)
						{
							ContactItem friend = com.obvovik.tt.contact.FriendStore.getInstance(context).findContactDetail(username);
							com.obvovik.tt.contact.CompanyStore.getInstance(context).saveCompany(store.userInfo.payload, friend.userInfo.sessionId);
							friend.userInfo.payload = store.userInfo.payload;

							Intent intent = new Intent("com.obvovik.USER_COMPANY_NEED_DISPLAY");
							intent.putExtra("object", friend);
							context.sendBroadcast(intent);
						}
					}
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (XPathExpressionException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps the root attributes onto a TeamInfo; a missing numeric attribute makes it return null.
	 */
	public static TeamInfo parseTeamXml(String xml)
	{
		try
		{
			ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes());
			if (stream != null)
			{
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
				if (doc != null)
				{
					TeamInfo teamInfo = new TeamInfo();
					Element ele = doc.getDocumentElement();
					teamInfo.id = Integer.valueOf(ele.getAttribute("id"));
					teamInfo.adminId = Integer.valueOf(ele.getAttribute("adminid"));
					teamInfo.time = Integer.valueOf(ele.getAttribute("time"));
					teamInfo.type = Integer.valueOf(ele.getAttribute("type"));
					teamInfo.name = ele.getAttribute("name");
					teamInfo.icon = ele.getAttribute("icon");
					teamInfo.sign = ele.getAttribute("sign");
					teamInfo.notice = ele.getAttribute("notice");
					teamInfo.joinStatus = Integer.valueOf(ele.getAttribute("joinstatus"));
					teamInfo.members = ele.getAttribute("members");
					teamInfo.memberCount = Integer.valueOf(ele.getAttribute("memberscount"));
					return teamInfo;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds one ExtendedConfigState per team element. Blank input gives null, and after an error
	 * the entries built so far are returned.
	 */
	public static List<ExtendedConfigState> parseTeamListXml(String str)
	{
		List<ExtendedConfigState> list = null;
		try
		{
			if (str != null && !str.trim().equals(""))
			{
				ByteArrayInputStream is = new ByteArrayInputStream(str.getBytes());
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
				Element ele = doc.getDocumentElement();
				NodeList nodeList = ele.getElementsByTagName("team");
				list = new ArrayList<ExtendedConfigState>();
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					ExtendedConfigState record = new ExtendedConfigState();
					Element element = (Element) nodeList.item(i);
					record.config.id = Integer.valueOf(element.getAttribute("id"));
					record.config.adminId = Integer.valueOf(element.getAttribute("adminid"));
					record.config.time = Integer.valueOf(element.getAttribute("time"));
					record.config.type = Integer.valueOf(element.getAttribute("type"));
					record.config.name = element.getAttribute("name");
					record.config.icon = element.getAttribute("icon");
					record.config.sign = element.getAttribute("sign");
					record.config.notice = element.getAttribute("notice");
					record.config.joinStatus = Integer.valueOf(element.getAttribute("joinstatus"));
					record.config.members = element.getAttribute("members");
					record.config.memberCount = Integer.valueOf(element.getAttribute("memberscount"));
					list.add(record);
				}
			}
		}
		catch (ParserConfigurationException e)
		{
			Log.i("tt", "解析服务器返回群组消息抛出异常 ParserConfigurationException");
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			Log.i("tt", "解析服务器返回群组消息抛出异常 SAXException");
			e.printStackTrace();
		}
		catch (IOException e)
		{
			Log.i("tt", "解析服务器返回群组消息抛出异常 IOException");
			e.printStackTrace();
		}
		catch (Exception ex)
		{
			Log.i("tt", "解析服务器返回群组消息抛出异常 Exception");
			ex.printStackTrace();
		}
		return list;
	}

	/**
	 * Downloads one member avatar to filePath on its own thread. In finally, it broadcasts
	 * TEAM_USER_ICON_DOWN_OK with the user id whenever the file exists, including when a copy was
	 * already there.
	 */
	public class UserIconDownloader extends Thread
	{
		private String url, filePath;
		private int userId;

		public UserIconDownloader(String path, String url, int uid)
		{
			this.filePath = path;
			this.url = url;
			this.userId = uid;
		}

		public void run()
		{
			try
			{
				URL myUrl = new URL(this.url);
				HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
				// A connect timeout of 0 means waiting with no limit.
				conn.setConnectTimeout(0);
				conn.setDoInput(true);
				conn.connect();

				InputStream is = conn.getInputStream();

				// A response that does not decode as an image gives null, and nothing is written.
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				if (bitmap != null)
				{
					FileOutputStream fos = new FileOutputStream(filePath);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				}
				conn.disconnect();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.i("tt", "好友头像下载异常" + e.toString());
			}
			finally
			{
				File f = new File(filePath);
				if (f.exists())
				{
					Intent intent = new Intent("com.obvovik.TEAM_USER_ICON_DOWN_OK");
					intent.putExtra("message", userId);
					context.sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Downloads the current user's icon from AppConfig.currentUser.token into the cache file named
	 * after the account. Failures are only printed, and nothing is broadcast.
	 */
	public class SelfAvatarDownloader extends Thread
	{
		public void run()
		{
			try
			{
				URL myUrl = new URL(AppConfig.currentUser.token);

				HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
				conn.setConnectTimeout(0);
				conn.setDoInput(true);
				conn.connect();

				InputStream is = conn.getInputStream();

				// 获取自己的头像
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				if (bitmap != null)
				{
					String fileName = StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE, AppConfig.currentUser.account);
					FileOutputStream fos = new FileOutputStream(fileName);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				}
				conn.disconnect();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
