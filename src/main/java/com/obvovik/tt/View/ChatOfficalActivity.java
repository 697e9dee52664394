/*
 * Chat screen for an official account that reads its messages from the local sl_sysmessage table,
 * marks them read, and answers any typed message with a fixed notice. refreshMessages turns each
 * row into both a SysMessage and a ChatMessage in the shared messageRecords list. refreshAdapter
 * binds that list to a NewspaperChatAdapter.
 */
package com.obvovik.tt.View;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.obvovik.tt.Base.ChatActivity;
import com.obvovik.tt.Base.SysMessage;
import com.obvovik.tt.View.chat.NewspaperChatAdapter;
import com.obvovik.tt.async.ServerRequests.PostReadThread;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class Note: 系统消息群聊Activity
 */
public class ChatOfficalActivity extends ChatActivity {

	private List<SysMessage> sysMessages = new ArrayList<SysMessage>();

	private NewspaperChatAdapter chatAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		super.initViews();
	}

	@Override
	protected void refreshMessages() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				StoragePaths.getDataDbPath(AppConfig.currentUser.account),
				null);
		// The inner query takes the 10 newest rows for this group that are addressed to this
		// session or to everyone (tid 0); the outer query re-sorts them oldest first for display.
		String sql = "SELECT * FROM (SELECT * FROM [sl_sysmessage] WHERE (" +
				"[tid]=" + AppConfig.currentUser.sessionId
				+ " OR [tid]=0) AND [group]="
				+ chatItem.official.config.id + " ORDER BY time DESC limit 10) AS A ORDER BY time ASC";
		Cursor c = db.rawQuery(sql, null);
		boolean isHaveUnreadMsg = false;
		while (c.moveToNext()) {
			SysMessage msg = new SysMessage();
			msg.id = c.getInt(c.getColumnIndex("id"));
			msg.group = chatItem.official.config.id;
			msg.tid = c.getInt(c.getColumnIndex("tid"));
			msg.title = c.getString(c.getColumnIndex("title"));
			msg.content = c.getString(c.getColumnIndex("content"));
			msg.type = c.getInt(c.getColumnIndex("type"));
			// time is stored as a string of seconds; multiplying by 1000 gives milliseconds, e.g.
			// "60" becomes 60000.
			msg.time = new Date(Long.parseLong(c.getString(c
					.getColumnIndex("time"))) * 1000);
			msg.isRead = c.getInt(c.getColumnIndex("isread")) == 1;
			msg.msgId = c.getInt(c.getColumnIndex("msgid"));
			sysMessages.add(msg);

			ChatMessage chatMsg = new ChatMessage();
			// These ChatMessage fields carry the system values for the adapter: length holds the
			// row id, receiverId the raw time, status the msgid.
			chatMsg.length = msg.id;
			chatMsg.ownerId = chatItem.official.config.id;	
			chatMsg.content = msg.content;
			chatMsg.receiverId = c.getInt(c.getColumnIndex("time"));
			chatMsg.incoming = true;
			chatMsg.msgType = msg.type;
			chatMsg.read = msg.isRead;
			chatMsg.status = msg.msgId;
			messageRecords.add(chatMsg);
			
			if (!msg.isRead) {
				isHaveUnreadMsg = true;
			}
		}
		// The update clears every unread row of the group, not only the ten shown, and then
		// PostReadThread is started for the group.
		if (isHaveUnreadMsg) {
			db.execSQL("UPDATE [sl_sysmessage] SET isread=1 WHERE [group]="
					+ chatItem.official.config.id + " AND isread=0");
			new PostReadThread(chatItem.official.config.id)
					.start();
		}
		c.close();
		db.close();
		super.refreshMessages();
	}

	@Override
	protected void refreshAdapter() {
		// The adapter is created on the first refresh and also stored in the base adapter field;
		// later calls only notify it of changes.
		if (chatAdapter != null) {
			chatAdapter.notifyDataSetChanged();
		} else {
			chatAdapter = new NewspaperChatAdapter(context, chatItem, messageRecords);
			messageList.setAdapter(chatAdapter);
			adapter = chatAdapter;
		}
	}
	
	
	// 发送消息
	@Override
	public void sendMessage(String text) {
		super.sendMessage(text);
		// After the base send, the typed text is added as an outgoing item, followed by an
		// incoming "功能尚未开放..." notice, both stamped with the current time.
		SysMessage msg = new SysMessage();
		msg.id = 0;
		msg.group = chatItem.official.config.id;
		msg.tid = AppConfig.currentUser.sessionId;
		msg.title = "功能尚未开放...";
		msg.content = "功能尚未开放...";
		msg.time = new Date();
		sysMessages.add(msg);
		
		ChatMessage chatMsg = new ChatMessage();
		chatMsg.ownerId = chatItem.official.config.id;
		chatMsg.incoming = false;
		chatMsg.content = text;
		chatMsg.receiverId = TimeUtils.getCurrentTimestamp();
		chatMsg.read = true;
		messageRecords.add(chatMsg);

		ChatMessage notice = new ChatMessage();
		notice.ownerId = chatItem.official.config.id;
		notice.incoming = true;
		notice.content = "功能尚未开放...";
		notice.receiverId = TimeUtils.getCurrentTimestamp();
		notice.read = true;
		messageRecords.add(notice);
		refreshAdapter();
	}

}
