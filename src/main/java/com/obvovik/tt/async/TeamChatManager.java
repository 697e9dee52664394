/*
 * Keeps a group-chat connection open for the signed-in user and moves messages between the server,
 * the local sl_teammessage table and the rest of the app. A background thread holds a TCP socket
 * and splits the incoming stream into frames that end at byte 3. A 10-second timer sends
 * heartbeats over that socket and reconnects when a reply is missing. A 4-second timer uploads
 * pending files and retries unsent rows. Outgoing messages and read receipts go out as UDP
 * datagrams from short-lived threads. Every worker reports back through one Handler, and state
 * such as socket, socketClosed, busy and the counters is shared between these threads without
 * locks.
 */
package com.obvovik.tt.async;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.tt.Services.TTReceiver;
import com.obvovik.tt.Utils.LoginInfoHelper;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.CompositePacket2;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.tt.model.ExtendedMessage;
import com.obvovik.tt.model.HeaderPacket;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.TeamInfo;
import com.obvovik.tt.model.TeamNotifyType;
import com.obvovik.tt.model.TextPacket;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.AppUtils;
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamChatManager {
	
	/**
	 * Created lazily by getInstance without synchronization; the Context passed on the first call
	 * is the one kept.
	 */
	private static TeamChatManager instance = null;
	private Context context = null;
	/**
	 * Assigned only by TeamSocketThread.connect. closeSocket closes it but keeps the reference,
	 * while stopTeamChat sets it to null, and the MSG_SOCKET_ERROR case uses that difference to
	 * decide whether to reconnect.
	 */
	private Socket socket = null;
	private TeamSocketThread socketThread = null;
	/**
	 * Incremented after each heartbeat is written and reset to 0 when a heartbeat-sized frame
	 * comes back or a connect succeeds. If it is still above 0 at the next 10-second tick, no
	 * reply arrived in time.
	 */
	private int missedHeartbeats = 0;
	private Timer heartbeatTimer;
	private Timer sendCheckTimer;
	/**
	 * Supplies the header sender (title) and receiver (subject) for every packet; filled lazily
	 * from AppConfig.chatService when first needed.
	 */
	private TextPacket user;
	/**
	 * Besides these named codes, the handler also takes the literal codes 0, -2 and 7000. Apart
	 * from this class, only the ServerRequests threads are given the handler.
	 */
	public final int MSG_SOCKET_ERROR = -999;
	public final int MSG_NONE = -100;							// 不做任何消息处理
	public final int MSG_CONNECTED = 100;
	public final int MSG_RECEIVED = 200;
	public final int MSG_SEND_RESULT = 300;					// 消息发送结果
	/**
	 * Counts restart attempts and is reset to 0 by a successful connect. The heartbeat task
	 * restarts the connection itself only while this is below 5.
	 */
	public int reconnectCount = 0;			//连接重试次数
	/**
	 * While true, heartbeat ticks neither send nor check for a missed reply. startConnect and
	 * connect set it to false.
	 */
	public boolean busy = false;		//忙碌
	/**
	 * Reset to HEART_BEAT_MSG by stopTeamChat and closeSocket; otherwise it appears only in log
	 * text.
	 */
	public int heartBeatType = MessageType.HEART_BEAT_MSG.getValue();

	/**
	 * Starts true. startConnect sets it to false before any connect is tried, and connect sets it
	 * back to true after more than 5 failed attempts. reconnect does nothing unless it is true.
	 */
	public boolean socketClosed = true;
	
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that creates this manager. Every case below, including the database writes and broadcasts,
	 * runs on that thread.
	 */
	private Handler handler = new Handler() {		// 消息处理
		
		public void handleMessage (Message msg) {
			switch (msg.what) {
			// Posted by the reader thread just before it ends. A deliberate stopTeamChat leaves
			// socket null, so no reconnect follows. A dropped stream or a heartbeat timeout goes
			// through closeSocket, which keeps the reference, so the connection is restarted.
			case MSG_SOCKET_ERROR:
				// 群组聊天服务端连接异常,或是正常主动退出！导致连接不上了,重新启动线程
				if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "群组聊天服务端连接异常,或是正常主动退出！Sock：" + String.valueOf(socket));
				socketClosed = true;
				if (socket != null) {
					// 启动线程再来一遍
					// The reader thread posts this just before it ends, so it is not reused.
					socketThread = null;
					reconnect();
				}
				break;
				
			// msg.obj carries the local row id as text; if it cannot be parsed, msgId stays 0 and
			// the case does nothing.
			case -2:	//消息重新发送的结果返回NG了
				int msgId = 0;
				try {
					msgId = Integer.parseInt(msg.obj.toString());
				} catch (Exception e) {
				}
				if (DebugConfig.logEnabled) Log.i("tt", "消息重新发送的结果返回NG==" + msgId);
				
				if (msgId > 0) {
					int now = TimeUtils.getCurrentTimestamp();
					// appendContent is true, so notice rows come back with readable text from
					// buildSystemText. teamId here holds the row's time column.
					ExtendedMessage extendedMessage = queryMessage(msgId, true);
					if (extendedMessage != null) {
						
						// 确认此消息距离上次发送已经过去10秒钟了才可以继续重新发送
						if (now - extendedMessage.teamId > 10) {		// 10秒后
							try {
								SQLiteDatabase localDB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
								// Setting time to now keeps findUnsentMessage from picking this
								// row for at least 2 seconds and moves it behind older rows in its
								// ascending order.
								localDB.execSQL("UPDATE [sl_teammessage] SET [time]=" + now + ",[resendnums]=[resendnums]+1 WHERE [id]=" + msgId);
								localDB.close();
							} catch (Exception e) {
								Log.i("tt", "UPDATE [sl_teammessage] 已发成功标识出错！" + e.toString());
							}
							
							if (DebugConfig.logEnabled) Log.i("tt", "重新读取本地消息内容是==本地--ClientID=" + extendedMessage.flag + "--action=" + extendedMessage.status + "--type=" + extendedMessage.msgSeq + "--time=" + extendedMessage.teamId + "--userid=" + extendedMessage.toUid + "--teamId=" + extendedMessage.fromUid + "--value=" + extendedMessage.fileName);
							// The same path is used as for a first send, so its reply arrives as
							// MSG_SEND_RESULT.
							retrySendMessage(extendedMessage);
						}
					}
				}
				break;
				
			// A confirmed message: msg.obj is the row id. readed=1 is the flag that
			// findUnsentMessage and uploadPendingFile filter on, so the row leaves both queues.
			case 0: //消息重新发送的结果返回OK	
				int msgIdOk = 0;
				try {
					msgIdOk = Integer.parseInt(msg.obj.toString());
				} catch (Exception e) {
				}
				if (DebugConfig.logEnabled) Log.i("tt", "消息重新发送的结果返回OK==" + msgIdOk);
				
				if (msgIdOk > 0) {
					// 1 更新本地消息为已发状态
					SQLiteDatabase localDB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
					localDB.execSQL("UPDATE [sl_teammessage] SET [readed]=1,[time]=" + TimeUtils.getCurrentTimestamp() + " WHERE [id]=" + msgIdOk);
					localDB.close();
					
					// 获取详细消息内容
					ExtendedMessage extendedMessage = queryMessage(msgIdOk, false);
					if (extendedMessage == null) break;
					// Copies the row id into length before the message is broadcast as the send
					// result.
					extendedMessage.length = extendedMessage.flag;
					
					// 广播消息到应用程序
					Intent intent = new Intent("com.obvovik.tt.CHAT_SEND_RESULT_RECEIVED_ACTION");
					intent.putExtra("object", extendedMessage);
					context.sendBroadcast(intent);
				}
				break;
				
			// startHeartbeat and startSendCheckTimer create a timer only when theirs is null, so
			// repeated connects do not stack timers. requestTeamList, however, runs on every
			// connect.
			case MSG_CONNECTED: // 连接成功
				startHeartbeat();
				
				//到服务端请求队列消息
				requestTeamList();
				
				//开始消息发送成功状态检测
				startSendCheckTimer();
				break;
			case MSG_RECEIVED:
				// msg.obj is one decoded frame from the reader thread.
				List<ExtendedMessage> list = MessageStore.parseTeamMessagesJson(msg.obj.toString());
				dispatchMessages(list);
				break;
				
			case MSG_SEND_RESULT:
				// Reply text from a UdpSendThread. flag is the local row id and progress is the
				// server id, which is stored in the serverid column; a reply without a positive
				// flag is ignored.
				ExtendedMessage messageOfResult = MessageStore.parseTeamAckJson(msg.obj.toString());
				if (messageOfResult != null && messageOfResult.flag > 0) {
					// 1 更新本地消息为已发状态
					SQLiteDatabase localDB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
					localDB.execSQL("UPDATE [sl_teammessage] SET [readed]=1,[time]=" + TimeUtils.getCurrentTimestamp() + ",[serverid]=" + messageOfResult.progress + " WHERE [id]=" + messageOfResult.flag);
					localDB.close();
					
					// 广播消息到应用程序
					Intent intent = new Intent("com.obvovik.tt.CHAT_SEND_RESULT_RECEIVED_ACTION");
					intent.putExtra("object", messageOfResult);
					context.sendBroadcast(intent);
				}
				
				
				break;

			// Treated exactly like MSG_RECEIVED: the JSON is parsed, then saved and dispatched.
			case 7000: // 下载未读消息内容
				if (DebugConfig.logEnabled) Log.i("tt", "下载未读消息的内容是" + msg.obj.toString());
				List<ExtendedMessage> messageList = MessageStore.parseTeamMessagesJson(msg.obj.toString());
				dispatchMessages(messageList);
				break;
			}
		}
	};		
	

	/**
	 * The context is used for database-backed stores and for every broadcast sent by this class.
	 */
	public TeamChatManager(Context context) {
		
		this.context = context;
	}

	public static TeamChatManager getInstance(Context context) {
		
		if (instance == null) {
			instance = new TeamChatManager(context);
		}
		return instance;
	}

	public void setUser(TextPacket user) {
		
		this.user = user;
	}
	
	
	/**
	 * Started from the MSG_CONNECTED case and stopped by stopTeamChat or closeSocket, which null
	 * the field so the next connect can start it again.
	 */
	private void startSendCheckTimer() {		// 消息发送成功检测
		
		if (null == sendCheckTimer) {
			sendCheckTimer = new Timer();
			scheduleSendCheck();
		}
	}
	
	/**
	 * Fires at once and then every 4 seconds on the Timer thread, so the database, file and
	 * network work below runs there. Each tick handles at most one pending upload and one unsent
	 * message.
	 */
	private void scheduleSendCheck() {			// 消息发送成功检测,查找本地数据库未发成功的消息重新发送
		
		sendCheckTimer.schedule(new TimerTask() {
			public void run () {
				// 取出本地需要重新发送的一条消息,尝试重新发送,并确认结果
				
				// 步骤1 检测是否有需要上传的文件
				uploadPendingFile();
				
				// 步骤2 看看有没有需要重新发送的消息
				ExtendedMessage extendedMessage = findUnsentMessage();
				if (extendedMessage != null) {
					// Query built from the row: teamid from the teamid column, id as the row id,
					// type as msgtype, time from the time column, and the account. The confirming
					// thread gets the handler and the row id, and the 0 and -2 cases expect that
					// id as msg.obj.
					String urlString = "?teamid=" + extendedMessage.fromUid + "&id=" + extendedMessage.flag + "&type=" + extendedMessage.msgSeq + "&time=" + extendedMessage.teamId + "&ac=" + AppConfig.currentUser.account + "&sb=1";
					new ServerRequests.ConfirmMessageServerIdThread(handler, urlString, extendedMessage.flag, true).start();
				}
			}
		}, 0, 4000);
	}
	
	/**
	 * Returns the oldest outgoing row (recvflag=0) that is not yet confirmed (readed=0) and has no
	 * upload waiting (shouldwait=0), or null when there is none or a database error occurs.
	 * Columns map onto reused ExtendedMessage fields, e.g. teamid into fromUid and time into
	 * teamId.
	 */
	private ExtendedMessage findUnsentMessage() {
		ExtendedMessage message = null;
		try {
			SQLiteDatabase localDB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			
			int now = TimeUtils.getCurrentTimestamp();
			// Accepts only rows stamped between 24 hours and 2 seconds ago. With now=100000 that
			// is time from 13600 up to 99997, so rows older than a day are never picked again.
			Cursor oCursor = localDB.rawQuery("SELECT * FROM [sl_teammessage] WHERE [recvflag]=0 AND [readed]=0 AND [shouldwait]=0 AND [time]>=" + (now - 24 * 3600) + " AND [time]<" + (now - 2) + " ORDER BY time ASC limit 1", null);
			if (oCursor.moveToNext()) {
				message = new ExtendedMessage();
				message.flag = oCursor.getInt(oCursor.getColumnIndex("id"));
				message.toUid = oCursor.getInt(oCursor.getColumnIndex("uid"));
				message.fromUid = oCursor.getInt(oCursor.getColumnIndex("teamid"));
				message.content = oCursor.getString(oCursor.getColumnIndex("content"));
				message.teamId = oCursor.getInt(oCursor.getColumnIndex("time"));
				message.read = (oCursor.getInt(oCursor.getColumnIndex("recvflag")) == 1);
				message.deleted = (oCursor.getInt(oCursor.getColumnIndex("readed")) == 1);
				message.timestamp = oCursor.getInt(oCursor.getColumnIndex("innermsg"));
				// Markup is removed from the stored content before the message is retried.
				message.content = AppUtils.stripHtml(message.content);
				message.msgSeq = oCursor.getInt(oCursor.getColumnIndex("msgtype"));
				message.status = oCursor.getInt(oCursor.getColumnIndex("action"));
				message.fileName = oCursor.getString(oCursor.getColumnIndex("actvalue"));
				message.length = oCursor.getInt(oCursor.getColumnIndex("recvclientid"));
				message.progress = oCursor.getInt(oCursor.getColumnIndex("serverid"));
			}
			
			oCursor.close();
			localDB.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Handles the oldest outgoing row still waiting for its file (shouldwait=1), within the same
	 * 24-hour and 2-second window as findUnsentMessage. It starts an asynchronous upload or, if
	 * the file is gone, pushes the row back. The returned row is not used by scheduleSendCheck.
	 */
	private ExtendedMessage uploadPendingFile() {
		ExtendedMessage message = null;
		try {
			SQLiteDatabase localDB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			int now = TimeUtils.getCurrentTimestamp();
			Cursor oCursor = localDB.rawQuery("SELECT * FROM [sl_teammessage] WHERE [recvflag]=0 AND [readed]=0 AND [shouldwait]=1 AND [time]>=" + (now - 24 * 3600) + " AND [time]<" + (now - 2) + " ORDER BY time ASC limit 1", null);
			if (oCursor.moveToNext()) {
				message = new ExtendedMessage();
				message.flag = oCursor.getInt(oCursor.getColumnIndex("id"));
				message.toUid = oCursor.getInt(oCursor.getColumnIndex("uid"));
				message.fromUid = oCursor.getInt(oCursor.getColumnIndex("teamid"));
				message.content = oCursor.getString(oCursor.getColumnIndex("content"));
				message.teamId = oCursor.getInt(oCursor.getColumnIndex("time"));
				message.read = (oCursor.getInt(oCursor.getColumnIndex("recvflag")) == 1);
				message.deleted = (oCursor.getInt(oCursor.getColumnIndex("readed")) == 1);
				message.timestamp = oCursor.getInt(oCursor.getColumnIndex("innermsg"));
				message.content = AppUtils.stripHtml(message.content);
				message.msgSeq = oCursor.getInt(oCursor.getColumnIndex("msgtype"));
				message.status = oCursor.getInt(oCursor.getColumnIndex("action"));
				message.fileName = oCursor.getString(oCursor.getColumnIndex("actvalue"));
				message.length = oCursor.getInt(oCursor.getColumnIndex("recvclientid"));
				message.progress = oCursor.getInt(oCursor.getColumnIndex("serverid"));
				message.remark = oCursor.getString(oCursor.getColumnIndex("localfile"));
				// extra=1 marks the upload as pending until onSuccess sets it back to 0.
				message.extra = 1;
			}
			
			oCursor.close();
			localDB.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (message != null) {
			// 2 上传文件
			String token = com.obvovik.jsapi.core.JsBridgeHandlers.getCureToken(context);
			String FNAME;
			// remark holds the local file: a photo's name in the user's cache, otherwise its full path.
			if (message.msgSeq != MessageType.PHOTO_CHAT_MSG.getValue()) {
				FNAME = message.remark;
			} else {
				FNAME = StoragePaths.getCacheFilePath(message.remark, AppConfig.currentUser.account);
			}
			if (FileUtils.fileExists(FNAME)) {
				File file = new File(FNAME);
				final ExtendedMessage pending = message;
				final String filename = file.getName();
				// The whole file is read into memory before the upload thread starts.
				final byte[] bytes = FileUtils.readBytes(file);
				final long filesize = file.length();
				// Nothing marks the row while the upload runs, so a later tick can select it again
				// until its shouldwait, readed or time values change.
				ServerRequests.ResultCallback result = new ServerRequests.ResultCallback() {
					@Override
					public void onSuccess(int code, String response) {
						try {
							JSONObject json = new JSONObject(response);
							// optString returns an empty string when ResponseData is missing, so
							// the url stored below can be empty.
							final String url = json.optString("ResponseData");
							
							//更新发送文件的路径
							JSONObject object = new JSONObject();
							// The old content, the file's display name, becomes the filename
							// field. For content a.jpg and a 2048-byte file, the result is JSON
							// with filename a.jpg, filesize 2048 and the returned url.
							object.put("filename", pending.content);
							object.put("filesize", filesize);
							object.put("url", url);
							pending.content = object.toString();
							
							//清除等待上传标记
							pending.extra = 0;
							
							// 更新本地数据库内容
							MessageStore store = MessageStore.getInstance(context);
							store.updateTeamMessageContent(pending);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int code, String errMessage) {
					}
				};
				new ServerRequests.UploadFileThread(result, token, filename, bytes).start();
			} else {
				// The local file is missing; move the row to the back of the queue so newer uploads go on.
				try {
					SQLiteDatabase localDB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
					localDB.execSQL("UPDATE [sl_teammessage] SET [time]=? WHERE [id]=?", new Object[] { TimeUtils.getCurrentTimestamp(), message.flag });
					localDB.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return message;
	}
	
	
	// 收到群消息后保存并分发
	public void dispatchMessages(List<ExtendedMessage> messageList) {
		List<ExtendedMessage> messages = new ArrayList<ExtendedMessage>();		// 返回真实消息结果列表
		if (messageList != null && messageList.size() > 0) {
			for (ExtendedMessage extendedMessage : messageList) {
				
				//群组为静音状态时,消息直接标记为已删除
				TeamInfo team = TeamDao.getInstance(context).getTeam(extendedMessage.fromUid);
				// getTeam's result is used without a null check, so the team must already be known
				// locally.
				if (team.noDisturb) {
					extendedMessage.deleted = true;
				}
				
				MessageStore messageStore = MessageStore.getInstance(context);
				
				//自动判断是否已接收过此消息
				int duplicate = messageStore.findDuplicateTeamMessage(extendedMessage);
				// A positive result means the message is already stored; it is not saved, listed
				// or notified again.
				if (duplicate <= 0) {
					
					//保存到数据库
					messageStore.saveTeamMessage(extendedMessage);
					
					//加入结果列表
					messages.add(extendedMessage);
					
					//未被删除且不是内部消息时,推送通知内容
					if (!extendedMessage.deleted && extendedMessage.msgSeq != MessageType.INNER_CHAT_MSG.getValue() && extendedMessage.msgSeq != MessageType.RED_PACKET_OPENED_MSG.getValue()) {
						//透传发送到界面
						String myJson = "{";
						myJson += "\"id\":";
						// The notification uses progress as id, toUid as userid, fromUid as teamid
						// and teamId as posttime, each written as a quoted string.
						myJson += "\"" + extendedMessage.progress + "\",";
						myJson += "\"userid\":";
						myJson += "\"" + extendedMessage.toUid + "\",";
						myJson += "\"teamid\":";
						myJson += "\"" + extendedMessage.fromUid + "\",";
						myJson += "\"message\":";
						if (extendedMessage.msgSeq == MessageType.RED_PACKET_MSG.getValue() || extendedMessage.msgSeq == MessageType.RED_PACKET_TRANSMIT_MSG.getValue()) {	//红包消息
							myJson += "\"您收到了一个消息\",";
						} else {
							// JSONObject.quote adds the surrounding quotes and escapes the
							// content.
							myJson += JSONObject.quote(extendedMessage.content) + ",";
						}
						myJson += "\"posttime\":";
						myJson += "\"" + extendedMessage.teamId + "\"";
						myJson += "}";
						
						Bundle myData = new Bundle();
						myData.putString("MESSAGE_JSON", myJson);
						TTReceiver.processCustomMessage(context, myData);
						if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("dispatch_message", myJson + "dispatch_message in run teamChat");
					}
					
				}
			}
			
			// 广播消息到应用程序
			Intent intent = new Intent("com.obvovik.tt.CHAT_TEAM_RECEIVED_ACTION");
			// Sent whenever the input was non-empty, even if every entry was a duplicate, in which
			// case the array is empty. toArray gives an Object array.
			intent.putExtra("list", messages.toArray());
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Acts only when socketClosed is true. A network type of 0 or -1 is taken to mean no network:
	 * a NETWORK_NOT_CONNECT broadcast is sent and nothing is started.
	 */
	public void reconnect() {
		if (socketClosed) {
			try {
				int nType = NetworkUtils.getNetworkType(context);
				if (nType != 0 && nType != -1) {
					if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "重启群组聊天socket！" + socketClosed);
					reconnectCount++; 
					startConnect();
				} else {
					Intent intent = new Intent("com.obvovik.tt.NETWORK_NOT_CONNECT");
					context.sendBroadcast(intent);
				}
			} catch (Exception e) {
				Log.i("tt", "重启群组聊天socket失败！");
				e.printStackTrace();
			}
		} else {
			Log.w("tt", "群组聊天socket没有关闭，正在正常运行中...");
		}
	}
	
	//退出群组聊天
	public void stopTeamChat() {
		if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "开始停止群组聊天服务stopChat！！！");
		
		try {
			if (null != socket) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			Log.e("tt", "关闭群组聊天socket失败！");
			e.printStackTrace();
		}
		
		try {
			if (null != heartbeatTimer) {
				heartbeatTimer.cancel();
				heartbeatTimer = null;
			}
		} catch (Exception e) {
			Log.e("tt", "停止群组心跳Timer失败！");
			e.printStackTrace();
		}
		
		try {
			if (null != sendCheckTimer) {
				sendCheckTimer.cancel();
				sendCheckTimer = null;
			}
		} catch (Exception e) {
			Log.i("tt", "停止群组发送成功检测Timer失败！");
			e.printStackTrace();
		}
		
		socketClosed = true;
		heartBeatType = MessageType.HEART_BEAT_MSG.getValue();
	}
	
	//关闭socket
	public void closeSocket() {
		if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "开始停止群组聊天服务closeSocket！！！");
		
		try {
			if (null != socket) {
				socket.close();
			}
		} catch (IOException e) {
			Log.e("tt", "关闭群组聊天socket失败！");
			e.printStackTrace();
		}
		
		try {
			if (null != heartbeatTimer) {
				heartbeatTimer.cancel();
				heartbeatTimer = null;
			}
		} catch (Exception e) {	
			Log.e("tt", "停止群组心跳Timer失败！");
			e.printStackTrace();
		}
		
		try {
			if (null != sendCheckTimer) {
				sendCheckTimer.cancel();
				sendCheckTimer = null;
			}
		} catch (Exception e) {	
			Log.e("tt", "停止群组发送成功检测Timer失败！");
			e.printStackTrace();
		}
		
		socketClosed = true;
		heartBeatType = MessageType.HEART_BEAT_MSG.getValue();
	}
	
	
	//重新刷新连接
	public void startConnect() {
		
		busy = false;
		
		socketClosed = false;
		if (socketThread== null || !socketThread.isAlive()) {
			socketThread = new TeamSocketThread();
			socketThread.start();
		}
	}


	/**
	 * Owns the TCP connection: run connects, then reads frames until the stream ends or an
	 * exception occurs. It always posts MSG_SOCKET_ERROR on the way out, except when a
	 * stopTeamChat left socket null.
	 */
	public class TeamSocketThread extends Thread {		// 消息接收线程
		
		/**
		 * Belong to the current socket and are replaced on every connect.
		 */
		private BufferedInputStream reader = null;
		private OutputStream writer = null;
		/**
		 * Counts connect attempts and is reset only when a heartbeat reply arrives, not by a
		 * successful connect. Starting from 0, attempts 1 to 5 fail and each sleeps 2 s; the sixth
		 * failure sees 6 > 5 and gives up.
		 */
		private int nRetryCount = 0;		// 连接重试次数
		
		/**
		 * Runs on the caller's thread, either this thread's run or a heartbeat tick through send.
		 * It blocks during the TCP connect and during each 2-second retry sleep, and retries by
		 * calling itself.
		 */
		public void connect() { 			// 尝试连接服务器
			try { 							// 设定服务器的IP地址和端口号
				if (null != socket) {
					socket.close();
					socket = null;
				}
				if (reader != null) {
					reader.close();
					reader = null;
				}
				
				nRetryCount++;
				
				socket = new Socket(AppConfig.serverIpFile, AppConfig.pushPort);
				socket.setKeepAlive(true);								// 保持连接
				// A read with no data for 30 s throws SocketTimeoutException, which ends run
				// through its IOException branch. Heartbeats go out every 10 s.
				socket.setSoTimeout(30 * 1000);							// 读取超时
				
				reader = new BufferedInputStream(new DataInputStream(socket.getInputStream()));
				writer = socket.getOutputStream();
				
				// Posted before the counters below are reset; the handler then starts the timers
				// on its own thread.
				Message msg = new Message();
				msg.what = MSG_CONNECTED;
				msg.obj = "连接成功";
				handler.sendMessage(msg);
				
				busy = false;														// 忙碌
				reconnectCount = 0;												// 重新连接数
				missedHeartbeats = 0;												// 欠缺心跳包为0次
				socketClosed = false;

			} catch (UnknownHostException e) {
				Log.i("tt", "群组聊天连接错误UnknownHostException 重新获取");
				try {
					// After giving up, socket stays null, and run's else branch keeps calling
					// connect every 2 s.
					if (nRetryCount > 5) {
						socketClosed = true;
					} else {
						Thread.sleep(2000);
						connect();
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} catch (IOException ioe) {
				Log.i("tt", "群组聊天连接服务器io错误");
				try {
					if (nRetryCount > 5) {
						socketClosed = true;
					} else {
						Thread.sleep(2000);
						connect();
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} catch (Exception ex) {
				Log.i("tt", "群组聊天连接服务器错误Exception" + ex.toString());
				try {
					if (nRetryCount > 5) {
						socketClosed = true;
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
		 * Writes the bytes as given, with no framing added here. Exceptions are only logged, so a
		 * heartbeat whose write failed is still counted as sent.
		 */
		public void send(byte[] bytes) {
				
			
			try {
				// writer is set in connect together with socket, so a non-null socket means a
				// writer exists; with no socket this makes a blocking connect attempt on the
				// caller's thread.
				if (socket != null) {
					writer.write(bytes);
				} else {
					if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "群组聊天服务连接不正确！ connect()");
					connect();
				}
			} catch (Exception e) {
				Log.i("tt", "群组聊天服务数据发送失败！！" + heartBeatType);
				e.printStackTrace();
			} finally {
				Log.i("tt", "群组聊天服务数据发送完毕");
				
			}
		}

		/**
		 * Connects first, then loops: it collects one frame into baos and decodes it. A heartbeat
		 * reply resets the counters; any other frame is posted to the handler.
		 */
		public void run() {
			if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "start teamchat thread --> connect()");
			connect();
			
			try {
				// 40 KiB read buffer. pos and len live outside both loops, so bytes left over
				// after a terminator are used before the next read.
				byte charBuffer[] = new byte[1024 * 40];
				int len = 0;
				int pos = 0;
				boolean keepRunning = true;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				while (true == keepRunning) { 
					// Cleared so each frame starts empty; a frame can span several reads.
					baos.reset();
					
					if (socket != null) {
						
						// Frames are split at byte 3 wherever it falls in a chunk; the bytes
						// after it stay in the buffer and start the next frame.
						while (true == keepRunning) {
							if (pos >= len) {
								// Blocks until data arrives, the 30-second timeout fires, or the
								// stream ends with -1.
								len = reader.read(charBuffer);
								pos = 0;
							}
							if (len > -1) {
								// The frame terminator is byte value 3, stripped before the frame
								// is stored, and reaching it ends one frame.
								int stop = pos;
								while (stop < len && charBuffer[stop] != 3) {
									stop++;
								}
								baos.write(charBuffer, pos, stop - pos);
								// With a chunk of A, B, 3, C, D and len 5, the frame AB is
								// completed and pos becomes 3. The next frame starts with C and D
								// without a new read; if no byte 3 follows, pos=len forces another
								// read.
								if (stop < len) {
									pos = stop + 1;
									if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "群组聊天收到结束符号了！");
									break;
								}
								pos = len;
							} else {
								if (socket == null) {
									if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "群组聊天连接主动断开！返回的是：" + len);
								} else {
									if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "startConnect() 群组聊天远程服务器连接跳出！返回的是：" + len);
									reconnectCount++; 
									
									// This thread is still alive here, so the reconnect is left to
									// the handler (MSG_SOCKET_ERROR), which starts a new thread.
									closeSocket();
									handler.sendEmptyMessage(MSG_SOCKET_ERROR);
								}
								
								keepRunning = false;
								break;
							}
						} 
						
						// Frames are decoded as GB2312.
						String ret = new String(baos.toByteArray(), "GB2312"); 
						// A heartbeat reply is recognised only when the frame is exactly
						// header-sized and starts with hbtTag. Anything else, including an empty
						// frame from two terminators in a row, goes to MSG_RECEIVED.
						if ((baos.size() == HeaderPacket.headerSize()) && (ret.startsWith(AppConfig.hbtTag))) {

							if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "收到群组聊天心跳包确认，谢天谢地，我还活着。。");
							missedHeartbeats = 0;
							nRetryCount = 0;
						} else {
							// 收到消息内容,发送消息到界面
							if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "收到非心跳聊天数据：[" + heartBeatType + "]" + ret);
							
							Message msg = new Message();
							msg.what = MSG_RECEIVED;
							msg.obj = ret;
							handler.sendMessage(msg);
						} 
			
					} else {
						
						// Reached when connect gave up or failed. After the first give-up, each
						// later attempt fails without sleeping inside connect, so this 2-second
						// sleep sets the pace.
						if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "team msock is null connect()");
						try {
							Thread.sleep(2000);
							connect();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (UnknownHostException e) {			// 远程主机异常
					Log.e("tt", "连接错误UnknownHostException");
					Message msg = new Message();
					msg.what = MSG_SOCKET_ERROR;
					msg.obj = "Socket未知的服务器主机！";
					handler.sendMessage(msg);
			} catch (SocketException e) {				// 网络异常
				Log.e("tt", "Socket异常，返回的是：" + socket + ",MSG:" + e.toString());
				Message msg = new Message();
                msg.what = MSG_SOCKET_ERROR;
                msg.obj = "网络套字节错误";
                handler.sendMessage(msg);
			} catch (IOException e) {
				Log.e("tt", "网络/IO错误");
				Message msg = new Message();
                msg.what = MSG_SOCKET_ERROR;
                msg.obj = "网络/IO错误";
                handler.sendMessage(msg);
			} catch (Exception e) {
				Log.e("tt", "Socket未知错误");
				Message msg = new Message();
                msg.what = MSG_SOCKET_ERROR;
                msg.obj = "Socket未知错误";
                handler.sendMessage(msg);
			}
		}
	}


	/**
	 * Called from MSG_CONNECTED; it starts nothing while a timer already exists.
	 */
	private void startHeartbeat() {
		if (null == heartbeatTimer) {
			heartbeatTimer = new Timer();
			scheduleHeartbeat();
		}
	}

	/**
	 * Fires at once and then every 10 s. A normal cycle is: send, missedHeartbeats becomes 1, the
	 * reply resets it to 0. If no reply comes by the next tick, the task may call startConnect and
	 * then closeSocket. startConnect starts nothing while the reader thread is still alive.
	 * Closing the socket makes that thread fail and post MSG_SOCKET_ERROR, and the handler then
	 * reconnects.
	 */
	private void scheduleHeartbeat() {
		heartbeatTimer.schedule(new TimerTask() {
			public void run() {
				try {
					if (null == user) {
						user = AppConfig.chatService.getUser();
					}

					HeaderPacket heartBeat = new HeaderPacket();
					heartBeat.tag = AppConfig.hbtTag;
					heartBeat.sender = user.title;
					heartBeat.receiver = user.subject;
					heartBeat.code = MessageType.HEART_BEAT_MSG.getValue();
					
					if (false == busy) {
						if (missedHeartbeats > 0) {
							if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "收到群组聊天心跳包回馈超时，掉线了。。startConnect()"
								+ reconnectCount);
							
							missedHeartbeats = 0;
							// Limits only this direct startConnect. Once reconnectCount reaches 5,
							// closeSocket still triggers a reconnect through the handler.
							if (reconnectCount < 5) {
								reconnectCount++;  
								
								// 启动线程再来一遍
								startConnect();
							}
							
							// This also cancels and nulls heartbeatTimer from inside its own task.
							// The current run finishes, and the next MSG_CONNECTED creates a new
							// timer.
							closeSocket();
						} else {
							if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "发送群组聊天心跳包！");
							socketThread.send(heartBeat.serialize());
							missedHeartbeats++;
						}
					} else {
						if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "群组聊天正忙。。" + heartBeatType);
					}
				} catch (Exception ex) {
					if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "群组聊天心跳模块出错。。");
					ex.printStackTrace();
				}
			}
		}, 0, 1000 * 10);
	}
	
	// 发送群消息
	public boolean sendTeamMessage(ExtendedMessage message) {
		boolean flag = true;
		
		if (null == user) {
			user = AppConfig.chatService.getUser();
		}
		CompositePacket2 packet = new CompositePacket2();
		packet.header.tag = AppConfig.tmsgTag;
		packet.header.sender = user.title;
		packet.header.receiver = user.subject;
		packet.header.code = MessageType.SENDTEAMCHATDATA.getValue();
		packet.payload = message;
		
		new UdpSendThread(packet).start();
		
		return flag;
	}
	
	//重新发送消息
	private boolean retrySendMessage(ExtendedMessage message) {
		boolean flag = true;
		
		if (null == user) {
			user = AppConfig.chatService.getUser();
		}
		CompositePacket2 packet = new CompositePacket2();
		packet.header.tag = AppConfig.tmsgTag;
		packet.header.sender = user.title;
		packet.header.receiver = user.subject;
		packet.header.code = MessageType.SENDTEAMCHATDATA.getValue();
		packet.payload = message;
		
		new UdpSendThread(packet, true).start();
		
		return flag;
	}
	
	// 发送群消息已读回执
	public boolean sendReadReceipt(int userid, int teamId, String content) {
		boolean flag = true;
		
		if (null == user) {
			user = AppConfig.chatService.getUser();
		}
		CompositePacket2 packet = new CompositePacket2();
		packet.header.tag = AppConfig.tmsgTag;
		packet.header.sender = user.title;
		packet.header.receiver = user.subject;
		packet.header.code = MessageType.SENDTEAMREADEDDATA.getValue();
		packet.payload = new ExtendedMessage();
		packet.payload.fromUid = userid;
		packet.payload.teamId = teamId;
		packet.payload.msgSeq = MessageType.SENDTEAMREADEDDATA.getValue();
		packet.payload.content = content;
		
		new UdpSendThread(packet).start();

		return flag;
	}
	
	/**
	 * 带上自已的服务器账号到服务器取队列消息
	 */
	public void requestTeamList () {
		if (null == user) {
			if(null!=AppConfig.chatService)
			    user = AppConfig.chatService.getUser();
			else
				user =LoginInfoHelper.getUserByName(context, AppConfig.currentUser.account);
		}
		if(null!=user)
		{
			String urlString = "";
			urlString += user.subject;
			new ServerRequests.TeamSearchThread(handler, urlString, "team").start();	
		}
	}

	
	// 通过UDP发送群消息并接收回馈
	public class UdpSendThread extends Thread {

		private CompositePacket2 packet = null;

		public UdpSendThread(CompositePacket2 composite) {
			this.packet = composite;
		}
		
		public UdpSendThread(CompositePacket2 composite,boolean flag) {
			this.packet = composite;
			
		}

		public void run() {  
			DatagramSocket socket = null;
			try {
	            // Port 0 takes a free local port; receive() gives up after 30 seconds without
	            // a reply.
	            socket = new DatagramSocket(0);
	            socket.setSoTimeout(30 * 1000);
	            InetAddress inetAddress = InetAddress.getByName(AppConfig.serverIpFile);
	            byte[] outbuffer = packet.serialize();
	            DatagramPacket sendPacket = new DatagramPacket(outbuffer, outbuffer.length, inetAddress, AppConfig.webPort);  
	            socket.send(sendPacket);
	            byte[] recvbuffer = new byte[1024 * 4];
	            DatagramPacket inPacket = new DatagramPacket(recvbuffer, recvbuffer.length);
	            socket.receive(inPacket);
	            // The whole 4096-byte buffer is decoded, not only inPacket's length, so a short
	            // reply is followed by NUL characters in ret.
	            String ret = new String(recvbuffer, "GB2312");
	            if (!TextUtils.isEmpty(ret)) {
		
		            if (DebugConfig.logEnabled) Log.i("tt", "收到群消息发送回馈：" + ret);
		            
		            Message msg = new Message();
		            msg.what = MSG_SEND_RESULT;
		            msg.obj = ret;
		            handler.sendMessage(msg);
	            }
	            socket.close();
	        } catch (SocketException e) {
	            Log.i("tt", "SocketException");
	            e.printStackTrace();
	        } catch (UnknownHostException e) {
	            Log.i("tt", "UnknownHostException");
	            e.printStackTrace();
	        } catch (IOException e) {
	            Log.i("tt", "IOException");
	            e.printStackTrace();
	        } catch (Exception e) {
	            Log.i("tt", "Exception");
	            e.printStackTrace();
	        } finally {
	            if (socket != null) {
	                socket.close();
	            }
	        }  
		}	
	}	
	
	//查询此消息的信息
	private ExtendedMessage queryMessage(int id, boolean appendContent) {
		
		ExtendedMessage message = null;
		try {
			SQLiteDatabase localDB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// Returns null when no row has this id.
			Cursor oCursor = localDB.rawQuery("SELECT * FROM [sl_teammessage] WHERE id=" + id, null);
			
			if (oCursor.moveToNext()) {
				message = new ExtendedMessage();
				message.flag = oCursor.getInt(oCursor.getColumnIndex("id"));
				message.toUid = oCursor.getInt(oCursor.getColumnIndex("uid"));
				message.fromUid = oCursor.getInt(oCursor.getColumnIndex("teamid"));
				message.content = oCursor.getString(oCursor.getColumnIndex("content"));
				message.teamId = oCursor.getInt(oCursor.getColumnIndex("time"));
				message.read = (oCursor.getInt(oCursor.getColumnIndex("recvflag")) == 1);
				message.deleted = (oCursor.getInt(oCursor.getColumnIndex("readed")) == 1);
				message.timestamp = oCursor.getInt(oCursor.getColumnIndex("innermsg"));
				message.content = AppUtils.stripHtml(message.content);
				message.msgSeq = oCursor.getInt(oCursor.getColumnIndex("msgtype"));
				message.status = oCursor.getInt(oCursor.getColumnIndex("action"));
				message.fileName = oCursor.getString(oCursor.getColumnIndex("actvalue"));
				message.length = oCursor.getInt(oCursor.getColumnIndex("recvclientid"));
				
				if (appendContent) {
					//生成加入群组 或 操作人信息
					String gwjson = buildSystemText(message);
					
					//再重新组织下消息内容
					if(!TextUtils.isEmpty(gwjson)){
						message.content = gwjson;
					}
				}
			}
			
			oCursor.close();
			localDB.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return message;
	}
	
	/**
	 * Only INNER_CHAT_MSG and RED_PACKET_OPENED_MSG rows get text, chosen by status; other types
	 * or statuses return an empty string, and the caller keeps the original content. fileName (the
	 * actvalue column) carries one user id or a comma-separated list.
	 */
	private String buildSystemText(ExtendedMessage message) {
		String gwjson = "";	//操作文字
		FriendStore friendStore = FriendStore.getInstance(context);
		if (message.msgSeq == MessageType.INNER_CHAT_MSG.getValue() || message.msgSeq == MessageType.RED_PACKET_OPENED_MSG.getValue()) {
			if (message.status == TeamNotifyType.INVITE_SOMEONE.getValue()) {
				try {
					// A list such as 12,15 fails to parse and falls to the catch, which names each
					// user. A single id equal to toUid gives the joined wording; any other single
					// id gives the invited-you wording.
					int id = Integer.parseInt(message.fileName);
					if (message.toUid == id){
						gwjson = AppConfig.currentUser.nickname + "加入了群聊";
					}else{
						gwjson = AppConfig.currentUser.nickname + "邀请您加入了群聊";
					}
				} catch (Exception e) {
					gwjson = AppConfig.currentUser.nickname + "邀请了" + buildUserNames(message.fileName) + "加入了群聊";
				}
			} else if (message.status == TeamNotifyType.USER_QUIT.getValue()) {
				gwjson = AppConfig.currentUser.nickname + "退出了群聊";
			} else if (message.status == TeamNotifyType.RPOPENED.getValue()) {
				gwjson = AppConfig.currentUser.nickname + "领取了您的红包";
			} else if (message.status == TeamNotifyType.NEW_TEAM_CREATED.getValue()) {
				gwjson = AppConfig.currentUser.nickname + "邀请您加入了群聊";
			} else if (message.status == TeamNotifyType.REMOVE_SOMEONE.getValue()) {
				try {
					gwjson = AppConfig.currentUser.nickname + "将" + friendStore.getNickname(Integer.parseInt(message.fileName)) + "移除了群聊";
				} catch (Exception e) {
					gwjson = AppConfig.currentUser.nickname + "将" + buildUserNames(message.fileName) + "移除了群聊";
				}
			} else if (message.status == TeamNotifyType.TRANSFER_ADMIN.getValue()) {
				// There is no catch here: a non-numeric value throws out to queryMessage's catch,
				// and the message keeps its original content.
				gwjson = AppConfig.currentUser.nickname + "把群聊转让给了" + friendStore.getNickname(Integer.parseInt(message.fileName));
			} else if (message.status == TeamNotifyType.TEAM_DISSOLVED.getValue()) {
				gwjson = AppConfig.currentUser.nickname + "将群聊解散了";
			}
		}
		return gwjson;
	}
	
	//根据用户ID获取该ID对应的用户昵称 1,2,3,4	
	private String buildUserNames(String userids) {
		String[] uids = userids.split(",");
	    String name = "";
		try {
			for (int i = 0; i < uids.length; i++) {
				name += i + 1 == uids.length ? FriendStore.getInstance(context).getNickname(Integer.parseInt(uids[i])) : FriendStore.getInstance(context).getNickname(Integer.parseInt(uids[i])) + "、";
			}		
		} catch(Exception e) {
		}
		
		return name;
	}
}
