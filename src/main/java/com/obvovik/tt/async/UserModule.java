/*
 * Talks to the user server: each request opens a socket, sends a header (plus a user body for get,
 * edit and delete), and reads the reply up to a terminating byte 3. The reply is decoded and then
 * either broadcast directly or posted to a Handler under a message code. Login is a chain: the
 * USERDATA_DOWN reply (code -1) sets up local storage, the database and the chat services, then
 * requests FRIENDDATA_DOWN. The friend reply is parsed into FriendStore, and code 1 then moves the
 * screen on and starts the chat connections. loginInfo, userInfo and useCache are shared between
 * the caller, the worker threads and the Handler, so they must be set before startRequest.
 */
package com.obvovik.tt.async;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.Utils.DBHelper;
import com.obvovik.tt.Utils.LoginInfoHelper;
import com.obvovik.tt.View.LoginActivity;
import com.obvovik.tt.View.MainActivity;
import com.obvovik.tt.contact.AvatarDownloader;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.contact.OfficialAccountStore;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.CompositePacket;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.tt.model.HeaderPacket;
import com.obvovik.tt.model.LabelHolder;
import com.obvovik.tt.model.Settings;
import com.obvovik.tt.model.SyncOperation;
import com.obvovik.tt.model.TextPacket;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.utils.FileUtils;
import com.obvovik.utils.LogUtils;
import com.obvovik.utils.PinyinUtils;
import com.obvovik.utils.StoragePaths;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 用户模块（连接用户服务端）
 * 
 * @category 异步通信
 * 
 */
public class UserModule {

	/**
	 * title is sent as the header sender and treated as the account; subject is sent as the
	 * receiver and saved alongside title as the stored login pair.
	 */
	private TextPacket loginInfo = new TextPacket(); //登录用的帐号密码
	
	private Context context = null; //登录、刷新操作的界面上下文
	private FriendStore friendDao; //好友数据库操作 data object
	private TeamDao teamDao = null; //群组联系人 database

	public final int ACTION_NONE = -1;
	public final int ACTION_FIRST = 1;
	public final int ACTION_SECOND = 2;
	public final int ACTION_THIRD = 3;
	
	/**
	 * Only records the last requested type; each RequestThread keeps its own copy, so changing
	 * this field does not affect a running request.
	 */
	public int requestType = SyncOperation.USERDATA_DOWN.getCode(); //请求的操作type，默认为 USERDATA_DOWN
	public UserInfoPacket userInfo = new UserInfoPacket(); //获取、编辑、删除用户时使用的用户信息
	/**
	 * Each startRequest replaces this reference with a new thread; a thread started earlier keeps
	 * running to completion.
	 */
	private RequestThread requestThread = null; //登录请求线程 request thread
	
	/**
	 * Read by the worker thread when a USERDATA_GET reply arrives: true posts code 2 (store, queue
	 * avatar, generic broadcast), false posts code 3 (store, QR-scan broadcast).
	 */
	public boolean useCache = true;

	
	/**
	 * 构造函数
	 * @param c - 上下文对象
	 */
	public UserModule(Context c) {
		this.context = c;
		friendDao = FriendStore.getInstance(context); //读取好友数据的操作库
		teamDao = TeamDao.getInstance(context); //团队数据的操作库
	}
	
	/**
	 * Copies only sessionId and sequence; deviceId keeps whatever value userInfo already had, and
	 * that value is what the request body sends.
	 */
	public void setUserInfo(UserInfoPacket info) {
		userInfo.sessionId = info.sessionId;
		userInfo.sequence = info.sequence;
	}
	
	public void setLoginInfo(TextPacket info) {
		loginInfo = info;
	}
	
	public void setUseCache(boolean use) {
		useCache = use;
	}
	
	/**
	 * Fire-and-forget: there is no return value, and results come back through the Handler or
	 * broadcasts.
	 */
	public void startRequest(int type) {
		requestType = type; //包操作type代码
		requestThread = new RequestThread(requestType);
		requestThread.start();
	}
	
	public void loadUserInfo() {
		// Uses the account in loginInfo.title, which the code -1 branch refreshes from
		// AppConfig.currentUser before calling here.
		new ServerRequests.DownloadCompanyDataThread(context, loginInfo.title).start();
	}
	
	/**
	 * Tries a MainActivity cast first and falls back to a LoginActivity cast on failure; a context
	 * that is neither makes the fallback cast throw out of this method.
	 */
	public boolean isInMainActivity() {
		Activity activ;
		try { activ = (MainActivity)context; }
		catch (Exception e) { activ = (LoginActivity)context; }
		return activ instanceof MainActivity;
	}
	
	
	/**
	 * One-shot exchange: connect, send, read until byte 3 or end of stream, dispatch, close.
	 */
	public class RequestThread extends Thread {
		
		private Socket socket = null;
		private int requestType;
		
		public RequestThread(int type) {
			requestType = type;
		}

		@Override
		public void run() {
			
			try {
				// 初始化socket对象
				socket = new Socket();
				// A 5000 ms connect timeout; a connect failure reaches the outer catch and becomes
				// code -999.
				socket.connect(new InetSocketAddress(AppConfig.serverIpLogin,
						AppConfig.chatPort), 5000);
				
				// 请求用户服务端
				OutputStream outputStream = socket.getOutputStream();
				HeaderPacket header = new HeaderPacket();
				header.tag = AppConfig.dataTag;
				header.sender = loginInfo.title;
				header.receiver = loginInfo.subject;
				header.code = requestType;
				CompositePacket encoding = new CompositePacket();
				encoding.header = header;
				// Only get, edit and delete carry a UserInfoPacket body; every other type sends
				// the bare header.
				if (requestType == SyncOperation.USERDATA_GET.getCode() ||
					requestType == SyncOperation.USERDATA_EDIT.getCode() ||
					requestType == SyncOperation.USERDATA_DELETE.getCode()) {
					encoding.body = new UserInfoPacket();
					encoding.body.sessionId = userInfo.sessionId;
					encoding.body.sequence = userInfo.sequence;
					encoding.body.deviceId = userInfo.deviceId;
					outputStream.write(encoding.serialize());
				}
				else outputStream.write(header.serialize());
				
				//接收服务端返回字符串，以字节3作为结束符
				DataInputStream in = new DataInputStream(socket.getInputStream());
				BufferedInputStream bis = new BufferedInputStream(in);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] buf = new byte[40960];
				int len = 0;
				try {
					while ((len = bis.read(buf)) > -1) {
						Log.i("service", "用户userserver收到长度：" + len);
						// Only the last byte of each read is checked for the terminator. For
						// example, a 120-byte read ending in 3 appends 119 bytes and stops. A 3 in
						// the middle of a chunk is kept as data, and end of stream (-1) leaves the
						// loop with whatever was collected.
						if (buf[len - 1] == 3) {
							bout.write(buf, 0, len - 1);
							Log.i("service", "用户userserver收到结束符号了！");
						} else {
							bout.write(buf, 0, len);
							continue;
						}
						break;
					}
					if (len <= -1) {
						Log.i("service", "用户userserver 跳出！返回的是：" + len);
					}
				} catch (IOException e) {
					Log.e("tt",
							"用户服务端userserver网络错误：" + e.toString());
					Message message = new Message();
					message.what = -999;
					message.obj = "网络/IO错误";
					handler.sendMessage(message);
					socket.close();
					socket = null;
					return;
				}
				// The reply bytes are always decoded as GB2312, whatever the request type.
				String str = new String(bout.toByteArray(), "GB2312");
				Message message = new Message();
				message.obj = str;
				// Routing: DOWN posts -1, FRIENDDATA_DOWN parses and posts 1, GET posts 2 or 3.
				// EDIT and DELETE only broadcast when the reply is exactly "OK" and post no
				// Handler message.
				if (requestType == SyncOperation.USERDATA_DOWN.getCode()) {
					try {
						// A write failure is only logged; code -1 is still posted, so login
						// continues without the user file.
						StoragePaths.createStorageDirs(AppConfig.currentUser.account);
						FileUtils.writeFile(StoragePaths.getDocumentFilePath(
								StoragePaths.USER_FILE,
								AppConfig.currentUser.account, true), str, false);
					} catch (Exception e) {
						Log.i("tt", "写入错误==" + e.toString());
					}
					message.what = -1;
					handler.sendMessage(message);
				} else if (requestType == SyncOperation.FRIENDDATA_DOWN
						.getCode()) {
					// Runs on this worker thread, so every friend row is written before code 1
					// reaches the Handler.
					parseFriendGroups(str);
					message.what = 1;
					handler.sendMessage(message);
				} else if (requestType == SyncOperation.USERDATA_GET.getCode()) {
					if (useCache) {
						message.what = 2;
						handler.sendMessage(message);
					} else {
						message.what = 3;
						handler.sendMessage(message);
					}
				} else if (requestType == SyncOperation.USERDATA_EDIT.getCode()) {
					if ("OK".equals(str)) {
						// The broadcast carries the locally stored profile for this sessionId, not
						// data from the server reply.
						UserInfoPacket object = friendDao
								.findLocalProfile(userInfo.sessionId);
						Intent intent = new Intent("com.obvovik.tt.USER_EDITED");
						intent.putExtra("object", object);
						context.sendBroadcast(intent);
					}
				} else if (requestType == SyncOperation.USERDATA_DELETE
						.getCode()) {
					if ("OK".equals(str)) {
						Intent intent = new Intent(
								"com.obvovik.tt.USER_DELETED");
						intent.putExtra("object", userInfo);
						context.sendBroadcast(intent);
					}
				}
				socket.close();
				socket = null;
			} catch (Exception e) {
				Log.e("tt",
						"用户服务端通信时发生错误：" + e.toString());
				// -999 matches no case and falls through to default, which shows a failure only on
				// the login screen.
				Message message = new Message();
				message.what = -999;
				message.obj = "通信错误";
				handler.sendMessage(message);
			}
		}
		
	}
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs UserModule, so every
	 * case runs there, typically the UI thread. Worker threads reach the UI only through this
	 * Handler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					// Builds the list from visible official accounts only; each one is also saved
					// to OfficialAccountStore during parsing.
					String str = msg.obj.toString();
					try {
						List<LabelHolder> list = parseOfficialList(str);
						List<Object> gets = new ArrayList<Object>();
						for (int i = 0; i < list.size(); i++)
						{
							gets.add(list.get(i).detail);
						}
						Intent intent = new Intent("com.obvovik.tt.OFFICAL_DATA_READY");
						intent.putExtra("list", gets.toArray());
						context.sendBroadcast(intent);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (BadHanyuPinyinOutputFormatCombination e) {
						e.printStackTrace();
					}
					break;
				}
				case -1: {
					/* 1.联系人数据已取得并写入本地文本 */
					if (DebugConfig.logEnabled) {
						Log.i("service", "用户数据模块返回数据："
								+ msg.obj.toString());
					}
					// Updates AppConfig.currentUser from the reply XML; the steps below read
					// currentUser.account.
					MessageStore.getInstance(context).updateCurrentUser(
							msg.obj.toString());
					if (AppConfig.currentUser != null) {
						loginInfo.title = AppConfig.currentUser.account; // 得到帐号
						if (DebugConfig.logEnabled) {
							Log.i("service", "用户数据模块返回数据后："
									+ loginInfo.title);
						}
					}
					// 如果是登录窗体，则需要创建数据库和存储空间
					if (!isInMainActivity()) {
						StoragePaths
								.createStorageDirs(AppConfig.currentUser.account);
						DBHelper.createDB(context,
								AppConfig.currentUser.account);
						LoginInfoHelper.save(context, loginInfo.title,
								loginInfo.subject);
					}
					// 启动同步线程
					new ServerRequests.SyncThread().start();
					// 下载公司详细资料
					loadUserInfo();
					// 加载并使用配置
					AppConfig.settings = Settings.getInstance().load();
					if (AppConfig.settings != null) {
						AppConfig.settings.soundEnabled = true; //always enable sound
						AppConfig.settings.save();
					}
					// The chat services get the user here, before startConnect; code 1 later
					// connects them, guarded by null checks.
					AppConfig.chatService = ChatConnection.getInstance(context);
					AppConfig.chatService.setUser(loginInfo);
					
					AppConfig.teamService = TeamChatManager.getInstance(context);
					AppConfig.teamService.setUser(loginInfo);
					// 2.请求好友数据
					startRequest(SyncOperation.FRIENDDATA_DOWN.getCode());
					// 3.请求团队聊天成员
					requestTeamData();
					// 4.加载本地官方帐号界面
					loadLocalData();
					break;
				}
				case 1: {
					/* 1.好友数据已取得并写入数据库 */
					if (DebugConfig.logEnabled) {
						Log.i("service", "好友数据模块返回数据："
								+ msg.obj.toString());
					}
					// 好友数据获取完毕，通知登录窗体跳转至主窗体
					try {
						((LoginActivity) context).goToMain();
					} catch (Exception e) {
						((MainActivity) context).notifyLoginDataDown();
					}
					if (DebugConfig.logEnabled) {
						LogUtils.logInfoAndSave("tt", "chatmdl startConnect() in UserModule");
					}
					Log.i("tt", "ready 连接群组聊天 START_CONNECT_CHAT");
					// 2.好友数据取得完毕后就是连接聊天服务器了
					if (AppConfig.chatService != null) { AppConfig.chatService.startConnect(); } //聊天服务器连接线程
					if (AppConfig.teamService != null) { AppConfig.teamService.startConnect(); } //群组聊天服务器连接线程
					break;
				}
				case 2: {
					// Upsert keyed by account or sessionId, where a lookup result of 0 or less
					// means not stored yet. sequence is then overwritten with the stored group id
					// before broadcasting.
					ContactItem object = MessageStore.getInstance(context).parseUserXml(msg.obj.toString());
					if (object != null) {
						if (friendDao.findUidByNameOrId(object.userInfo.account, object.userInfo.sessionId) <= 0){
							friendDao.saveFriend(object.userInfo); //if not exist, add to FriendStore
						} else {
							friendDao.updateFriend(object.userInfo); //else update it
						}
						AvatarDownloader.getInstance(context).queueContactAvatar(object);
						object.userInfo.sequence = friendDao.getGroupId(object.userInfo.sessionId);
						Intent intent = new Intent("com.obvovik.tt.COMMON_OBJECT_ACTION");
						intent.putExtra("object", object);
						context.sendBroadcast(intent);
					}
					break;
				}
				case 3: {
					// Same upsert as case 2, but it queues no avatar and sends the QR-scan
					// add-friend action instead.
					ContactItem object = MessageStore.getInstance(context).parseUserXml(msg.obj.toString());
					if (object != null) {
						if (friendDao.findUidByNameOrId(object.userInfo.account, object.userInfo.sessionId) <= 0) {
							friendDao.saveFriend(object.userInfo);
						} else {
							friendDao.updateFriend(object.userInfo);
						}
						object.userInfo.sequence = friendDao.getGroupId(object.userInfo.sessionId);
						Intent intent = new Intent("com.obvovik.tt.QRCODE_SCAN_ADD_FRIENDS");
						intent.putExtra("object", object);
						context.sendBroadcast(intent);
					}
					break;
				}
				case 100: {
					// Parsing happens on the Handler thread and database writes on a new thread.
					// The broadcast is sent right away, so receivers can get it before the team
					// rows are written.
					final List<ExtendedConfigState> teams = MessageStore
							.parseTeamListXml(msg.obj.toString());
					new Thread() {
						@Override
						public void run() {
							for (int i = 0; i < teams.size(); i++) {
								// teamExists returning 0 means a new team is inserted; any other
								// value updates the stored row.
								if (teamDao.teamExists(teams.get(i).config.id) == 0) {
									teamDao.insertTeam(teams.get(i).config);
								} else {
									teamDao.updateTeam(teams.get(i).config);
								}
								AvatarDownloader.getInstance(context).queueTeamAvatars(teams);
							}
						}
					}.start();
					Intent intent = new Intent("com.obvovik.tt.TEAM_LIST_DOWN_LOAD_OK");
					intent.putExtra("list", teams.toArray());
					context.sendBroadcast(intent);
					break;
				}
				default: {
					// Covers -999 and any unlisted code; the failure message is shown only when
					// the context is LoginActivity.
					if (context instanceof LoginActivity) {
						((LoginActivity) context)
								.showLoginFailure("登录时发生了系统错误，请重试！");
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Reads every "offical" element. Missing attributes come back as empty strings from
	 * getAttribute, so hidden, id and type must be numeric or Integer.valueOf throws
	 * NumberFormatException. Hidden entries (hidden == 1) are neither saved nor returned.
	 */
	private List<LabelHolder> parseOfficialList(String xml)
			throws ParserConfigurationException, SAXException, IOException,
			BadHanyuPinyinOutputFormatCombination {
		List<LabelHolder> list = new ArrayList<LabelHolder>();
		// getBytes uses the platform default charset, unlike the GB2312 decoding of socket
		// replies.
		ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes());
		if (stream != null) {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document document = builder.parse(stream);
			Element root = document.getDocumentElement();
			NodeList elements = root.getElementsByTagName("offical");
			for (int i = 0; i < elements.getLength(); i++) {
				LabelHolder label = new LabelHolder();
				Element element = (Element) elements.item(i);
				label.detail.config.icon = String.valueOf(element
						.getAttribute("icon"));
				label.detail.config.title = String.valueOf(element
						.getAttribute("title"));
				label.label = "";
				label.detail.config.url = String.valueOf(element
						.getAttribute("url"));
				label.detail.hidden = Integer.valueOf(
						element.getAttribute("hidden")) == 1;

				label.detail.config.id = Integer.valueOf(
						element.getAttribute("id"));

				label.detail.config.type = Integer.valueOf(
						element.getAttribute("type"));
				if (!label.detail.hidden) {
					// The index letter is the first letter of the title's pinyin, upper-cased. For
					// example, a title whose pinyin starts with "z" gets "Z", while anything
					// outside A–Z, such as a digit, gets "#".
					String app = PinyinUtils
							.toPinyin(label.detail.config.title)
							.substring(0, 1).toUpperCase();
					if (app.matches("[A-Z]")) {
						label.setLabel(app.toUpperCase());
					} else {
						label.setLabel("#");
					}
					OfficialAccountStore.getInstance(context).saveOfficial(
							label.detail.config);
					list.add(label);
				}
			}
		}
		return list;
	}

	public void requestTeamData() {

		// Uses the ChatConnection user, which is set in case -1, lower-cased; the thread gets this
		// Handler to post its result.
		String UserID = ChatConnection.getInstance(context).getUser().subject.toLowerCase();
		new ServerRequests.FetchTeamListThread(handler, UserID).start();
	}
	
	public void loadLocalData() { MessageStore.getInstance(context).openOfficalActivity(); }
	
	/**
	 * For each group, every user is upserted into FriendStore with sequence set to the group id. A
	 * FRIEND_DATA_READY broadcast follows each group, and the list is not cleared between groups.
	 * For example, groups of 3 and 2 users send broadcasts of 3 and then 5 items.
	 */
	public void parseFriendGroups(String xml) {
		List<ContactItem> list = new ArrayList<ContactItem>();
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			InputSource source = new InputSource(new StringReader(xml));
			Document document = builder.parse(source);
			Element root = document.getDocumentElement();
			NodeList groups = root.getElementsByTagName("group");
			for (int i = 0; i < groups.getLength(); i++) {
				Element group = (Element) groups.item(i);
				// id, isreal and sex must be numeric. A parse failure is caught below and only
				// logged, which leaves earlier rows saved and skips the remaining users.
				int groupId = Integer.valueOf(group.getAttribute("id"));
				NodeList users = group.getElementsByTagName("user");
				for (int j = 0; j < users.getLength(); j++) {
					ContactItem data = new ContactItem();
					Element user = (Element) users.item(j);
					data.userInfo.token = String.valueOf(user
							.getAttribute("icon"));
					data.userInfo.nickname = String.valueOf(user
							.getAttribute("realname"));
					data.userInfo.signature = String.valueOf(user
							.getAttribute("sign"));
					data.userInfo.sessionId = Integer
							.valueOf(user.getAttribute("id"));
					data.userInfo.sequence = groupId;
					data.userInfo.account = String.valueOf(user
							.getAttribute("account"));
					data.userInfo.status = Integer.valueOf(user
							.getAttribute("isreal"));
					data.userInfo.code = Integer.valueOf(user
							.getAttribute("sex"));
					data.userInfo.title = String.valueOf(user
							.getAttribute("surname"));
					if (friendDao.findUidByNameOrId(data.userInfo.account,
							data.userInfo.sessionId) <= 0) {
						friendDao.saveFriend(data.userInfo);
					} else {
						// Existing friends go through updateFriendWithGroup, so their group
						// assignment follows the server's grouping.
						friendDao.updateFriendWithGroup(data.userInfo);
					}
					list.add(data);
				}
				Intent intent = new Intent("com.obvovik.tt.FRIEND_DATA_READY");
				intent.putExtra("list", list.toArray());
				context.sendBroadcast(intent);
			}
		} catch (Exception e) {
			Log.e("tt","保存好友信息时出错!!"+e.toString());
			e.printStackTrace();
		}
	}
	

}
