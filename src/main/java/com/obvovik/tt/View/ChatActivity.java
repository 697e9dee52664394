/*
 * Android chat screen for a one-to-one contact conversation, extending a base chat activity with
 * how outgoing messages are built, stored and sent and how incoming ones are shown. Most outgoing
 * paths follow one order: build a ChatMessage, save it through MessageStore to get a positive
 * local id kept in length, send it through ChatConnection, broadcast it, then append it to
 * messageRecords and redraw through refreshAdapter. File, voice and image messages are saved and
 * shown first with progress 2, uploaded on a worker thread, and finished on the UI thread by
 * markMessageSent once the upload reply gives a url. History is read straight from the sl_message
 * table ten rows at a time. Incoming packets and acknowledgements arrive through base-class
 * callbacks and update the same list.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.obvovik.tt.Utils.FaceUtils;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.async.UserModule;
import com.obvovik.tt.async.ServerRequests.ResultCallback;
import com.obvovik.tt.async.ServerRequests.UploadFileThread;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.share.ShareDialog.ChatEvent;
import com.obvovik.utils.ImageLoadTask;
import com.obvovik.utils.StoragePaths;

import org.json.JSONObject;

/**
 * Shares context, chatItem, messageRecords, messageList, loading, isShare and pageIndex with the
 * base class; nearly every method reads chatItem.contact.userInfo.sessionId, so chatItem and its
 * contact must be set before they run.
 */
public class ChatActivity extends com.obvovik.tt.Base.ChatActivity {

    /**
     * Sets the context and chat item directly; the no-argument constructor below is the form
     * Android uses when it creates the activity itself.
     */
    public ChatActivity(Context context, com.obvovik.tt.Base.ChatItem chatItem) {
        super();

        this.context = context;
        this.chatItem = chatItem;
    }

    public ChatActivity() {
        super();
    }

    protected void onCreate(android.os.Bundle icicle) {
        super.onCreate(icicle);
        // Only contact chats request the contact's user data: the module gets the current login
        // from the connection and a user holding just the contact's sessionId, then the
        // USERDATA_GET request starts.
        if (chatItem.type == com.obvovik.tt.model.ChatType.CONTACT.getValue()) {
            com.obvovik.tt.model.TextPacket packet = com.obvovik.tt.async.ChatConnection.getInstance(context).getUser();
            UserModule module = new UserModule(context);
            module.setLoginInfo(packet);
            com.obvovik.tt.model.UserInfoPacket user = new com.obvovik.tt.model.UserInfoPacket();
            user.sessionId = chatItem.contact.userInfo.sessionId;
            module.setUserInfo(user);
            module.startRequest(com.obvovik.tt.model.SyncOperation.USERDATA_GET.getCode());
        }
    }

    protected void initViews() {
        super.initViews();
    }

    /**
     * The adapter receives this handler in refreshAdapter; the no-argument Handler constructor
     * binds it to the looper of the thread that creates the activity, so handleMessage runs on
     * that thread.
     */
    public Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 30:
                    // Result of opening a red packet
                    String code = UserRedPacketDetailsActivity.parseResultCode(msg.obj.toString());

                    // The adapter's current position picks the tapped record, and its dealId
                    // identifies the packet in the store.
                    int position = adapter2.getPosition();
                    String dealId = messageRecords.get(position).sender.dealId;

                    // The packet is marked opened in memory and in the store whatever the code is,
                    // but the opened notice is sent only when the code is non-empty and equals
                    // "0000"; the details screen opens in either case with the chat item and the
                    // record.
                    markRedPacketOpened(position, dealId);
                    if (!TextUtils.isEmpty(code) && code.equals("0000")) {
                        sendRedPacketOpenedMessage(dealId);
                    }
                    Intent intent = new Intent(context, UserRedPacketDetailsActivity.class);
                    intent.putExtra("withitem", chatItem);
                    intent.putExtra("info", messageRecords.get(position));
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Null until the first refreshAdapter call creates it; messageHandler also reads it for the
     * tapped position.
     */
    private com.obvovik.tt.View.chat.ChatMsgAdapter adapter2;

    /**
     * The first call builds the adapter over messageRecords, binds it to messageList and also
     * stores it in the base class's adapter field, so both names point at one instance; later
     * calls only notify it that the list changed.
     */
    protected void refreshAdapter() {
        if (null != adapter2) {
            adapter2.notifyDataSetChanged();
        } else {
            adapter2 = new com.obvovik.tt.View.chat.ChatMsgAdapter(context, chatItem, messageRecords, messageHandler);
            messageList.setAdapter(adapter2);

            adapter = adapter2;
        }
    }

    @Override
    public void onEventAdded(ChatEvent event) {
        // Routes a share or compose event by its content type; a null chatItem or a type not
        // listed here does nothing.
        if (chatItem != null) {
            if (event.type == com.obvovik.tt.model.ContentType.RedPackageUrl) {
                // Red packet links are handled only in contact chats; the message starts with
                // dealFlag RPUNOPENED and keeps the link in dealUrl.
                if (chatItem.type == com.obvovik.tt.model.ChatType.CONTACT.getValue()) {
                    com.obvovik.tt.model.ChatMessage message = new com.obvovik.tt.model.ChatMessage();
                    message.ownerId = chatItem.contact.userInfo.sessionId;
                    message.incoming = false;
                    message.msgType = com.obvovik.tt.model.MessageType.RED_PACKET_TRANSMIT_MSG.getValue();
                    message.read = false;
                    message.timestamp = 0;
                    message.content = event.desc;
                    message.sender.dealFlag = com.obvovik.tt.model.TeamNotifyType.RPUNOPENED.getValue();
                    message.sender.dealUrl = event.url;
                    // receiverId holds the current timestamp here, the same value refreshMessages
                    // later reads back from the time column.
                    message.receiverId = com.obvovik.utils.TimeUtils.getCurrentTimestamp();

                    // A positive result is the stored row id and becomes both length and, as text,
                    // the dealId, so id 57 gives dealId "57"; if saving fails nothing is sent or
                    // broadcast.
                    int result = com.obvovik.tt.async.MessageStore.getInstance(context).saveChatMessage(message);
                    if (result > 0) {
                        message.length = result;
                        message.sender.dealId = String.valueOf(result);

                        com.obvovik.tt.async.ChatConnection.getInstance(context).sendMessage(message);

                        Intent intent1 = new Intent("com.obvovik.tt.COMMON_OBJECT_ACTION");
                        intent1.putExtra("object", message);
                        context.sendBroadcast(intent1);
                    }
                }
            } else if (event.type == com.obvovik.tt.model.ContentType.RedPackage) {
                Toast.makeText(context, "暂不支持", 0).show();
            } else if (event.type == com.obvovik.tt.model.ContentType.ImageOnly) {
                // The image at event.image is loaded in the background, and once the bitmap
                // arrives it is passed to saveImage, which stores, uploads and sends it.
                ImageLoadTask task = new ImageLoadTask();
                task.setBitmapLoadListener(new ImageLoadTask.BitmapLoadListener() {
                    @Override
                    public void onBitmapLoaded(android.graphics.Bitmap b) {
                        saveImage(b);
                    }
                });
                task.execute(event.image); 
            } else if (event.type == com.obvovik.tt.model.ContentType.ImageUrl) {
                // Image links are sent as a news message built from the event's fields.
                onEventUpdated(event);
            } else if (event.type == com.obvovik.tt.model.ContentType.TextOnly) {
                sendMessage(event.desc);
            } else if (event.type == com.obvovik.tt.model.ContentType.TextUrl) {
                // Text with a link is sent as an HTML anchor, so desc "Docs" with url u becomes <a
                // href="u">Docs</a>.
                sendMessage("<a href=\"" + event.url + "\">" + event.desc + "</a>");
            }
        }
    }

    @Override
    public void sendMessage(String string) {
        // Empty input is ignored, and a one-character input skips the emoji conversion, so only
        // inputs of two or more characters go through FaceUtils.emojistring.
        if (string.length() > 0) {
            String input = string;
            if (input.length() > 1) {
                input = FaceUtils.emojistring(input);
            }
            com.obvovik.tt.model.ChatMessage message = new com.obvovik.tt.model.ChatMessage();
            message.receiverId = com.obvovik.utils.TimeUtils.getCurrentTimestamp();
            message.content = input;
            message.ownerId = chatItem.contact.userInfo.sessionId;
            message.incoming = false;
            message.msgType = com.obvovik.tt.model.MessageType.COMMON_CHAT_MSG.getValue();
            message.read = false;
            message.timestamp = 0;

            // Sending and broadcasting happen only once the store returns a positive id; that id
            // is kept in length so onSendResult can later match the acknowledgement.
            int result = com.obvovik.tt.async.MessageStore.getInstance(context).saveChatMessage(message);
            if (result > 0) {
                message.length = result;

                com.obvovik.tt.async.ChatConnection.getInstance(context).sendMessage(message);

                Intent intent = new Intent("com.obvovik.tt.COMMON_OBJECT_ACTION");
                intent.putExtra("object", message);
                context.sendBroadcast(intent);

                // putExtra with the same key replaces the message, so the second broadcast of this
                // intent carries the contact instead.
                intent.putExtra("object", chatItem.contact);
                context.sendBroadcast(intent);
            }

            // While the base class is loading or sharing, the message is not appended to the
            // visible list; otherwise it is appended and the list scrolls to the last row, whether
            // or not saving succeeded.
            if (!loading && !isShare) {
                messageRecords.add(message);
                refreshAdapter();
                messageList.setSelection(messageList.getCount() - 1);
            }
        }
    }

    /**
     * Sends a recorded voice file; a null file does nothing. The message is created and shown
     * first with progress 2, then the file's bytes go to an UploadFileThread with the token from
     * getCureToken. The length argument, not the file's byte count, is written as filesize.
     */
    @Override
    public void onFileProgress(final java.io.File file, final int length) {
        final int msgType = com.obvovik.tt.model.MessageType.VOICE_CHAT_MSG.getValue();
        String auth = com.obvovik.jsapi.core.JsBridgeHandlers.getCureToken(context);
        if (file != null) {
            final byte[] buffer = com.obvovik.utils.FileUtils.readBytes(file);
            final String filename = file.getName();
            final String filepath = file.getAbsolutePath();

            final com.obvovik.tt.model.ChatMessage message = createChatMessage(filename, filepath, msgType);
            UploadFileThread thread = new UploadFileThread(new ResultCallback() {

                @Override
                public void onSuccess(int statusCode, final String response) {
                    // The upload callbacks run on the worker thread, so both switch to the UI
                    // thread before touching the message, the store or a toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject object = new JSONObject(response);
                                // The reply's ResponseData field is used as the download url; a
                                // reply that is not JSON throws and is only printed, leaving the
                                // message at progress 2.
                                String url = object.optString("ResponseData");

                                JSONObject content = new JSONObject();
                                // content still holds the file name set by createChatMessage, so
                                // it is wrapped into JSON such as
                                // {"filename":"x","filesize":12,"url":...} before markMessageSent
                                // stores and sends it.
                                content.put("filename", message.content);
                                content.put("filesize", (long) length);
                                content.put("url", url);
                                message.content = content.toString();

                                markMessageSent(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, final String error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "语音发送失败", 0).show();
                            // On failure progress becomes 1 and is written to the store, so the
                            // row keeps that state after a reload.
                            message.progress = 1;
                            MessageStore.getInstance(context).updateChatMessageContent(message);
                        }
                    });
                }
            }, auth, filename, buffer);
            thread.start();
        }
    }

    /**
     * Same upload flow as onFileProgress for a general file, except that filesize is the file's
     * own length in bytes, taken before the upload starts.
     */
    @Override
    public void onFileReady(final java.io.File file) {
        final int msgType = com.obvovik.tt.model.MessageType.FILE_CHAT_MSG.getValue();
        String auth = com.obvovik.jsapi.core.JsBridgeHandlers.getCureToken(context);
        if (file != null) {
            final byte[] buffer = com.obvovik.utils.FileUtils.readBytes(file);
            final String filename = file.getName();
            final String filepath = file.getAbsolutePath();
            final long filesize = file.length();
            final com.obvovik.tt.model.ChatMessage message = createChatMessage(filename, filepath, msgType);
            UploadFileThread thread = new UploadFileThread(new ResultCallback() {

                @Override
                public void onSuccess(int statusCode, final String response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject object = new JSONObject(response);
                                String url = object.optString("ResponseData");

                                JSONObject content = new JSONObject();
                                content.put("filename", message.content);
                                content.put("filesize", filesize);
                                content.put("url", url);
                                message.content = content.toString();

                                markMessageSent(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, final String error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "文件传输失败", 0).show();
                            // As with voice, a failed upload leaves progress at 1 both in memory
                            // and in the store.
                            message.progress = 1;
                            MessageStore.getInstance(context).updateChatMessageContent(message);
                        }
                    });
                }
            }, auth, filename, buffer);
            thread.start();
        }
    }

    /**
     * The base class's saveImage supplies the name, which is used as both the content and the
     * fileName. The bitmap is scaled down and PNG encoded, and filesize is the encoded byte count.
     * A null bitmap still returns the name but creates and sends nothing.
     */
    @Override
    public String saveImage(android.graphics.Bitmap bitmap) {
        String filename = super.saveImage(bitmap);
        final int msgType = com.obvovik.tt.model.MessageType.PHOTO_CHAT_MSG.getValue();
        String auth = com.obvovik.jsapi.core.JsBridgeHandlers.getCureToken(context);
        if (bitmap != null) {
            final byte[] buffer = com.obvovik.utils.BitmapUtil.toPngBytes(com.obvovik.utils.BitmapUtil
                    .scaleDown(bitmap));
            final long filesize = buffer.length;
            final com.obvovik.tt.model.ChatMessage message = createChatMessage(filename, filename, msgType);
            // The upload is named by filename and carries the encoded PNG bytes, not a file read
            // from disk.
            UploadFileThread thread = new UploadFileThread(new ResultCallback() {
                @Override
                public void onSuccess(int statusCode, final String response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject object = new JSONObject(response);
                                String url = object.optString("ResponseData");

                                JSONObject content = new JSONObject();
                                content.put("filename", message.content);
                                content.put("filesize", filesize);
                                content.put("url", url);
                                message.content = content.toString();

                                markMessageSent(message);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, final String error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "照片传输失败", 0).show();
                            message.progress = 1;
                            MessageStore.getInstance(context).updateChatMessageContent(message);
                        }
                    });
                }
            }, auth, filename, buffer);
            thread.start();
        }
        return filename;
    }

    /**
     * Builds, saves and shows an outgoing file-type message but does not send it; sending waits
     * for markMessageSent. It returns null for empty input, and if the store returns 0 or less,
     * length is never set.
     */
    public com.obvovik.tt.model.ChatMessage createChatMessage(String input, String filename, int msgType) {
        com.obvovik.tt.model.ChatMessage message = null;
        if (input.length() > 0) {
            message = new com.obvovik.tt.model.ChatMessage();
            message.receiverId = com.obvovik.utils.TimeUtils.getCurrentTimestamp();
            message.content = input;
            message.fileName = filename;
            message.ownerId = chatItem.contact.userInfo.sessionId;
            message.incoming = false;
            message.msgType = msgType;
            message.read = false;
            message.timestamp = 0;
            // progress 2 is the starting state; a failed upload later sets it to 1, and
            // markMessageSent sets it to 0.
            message.progress = 2;
            message.extra = 0;
            int result = MessageStore.getInstance(context).saveChatMessage(message);
            if (result > 0) {
                message.length = result;
                // The same loading and isShare rule as sendMessage decides whether the row appears
                // in the list now.
                if (!loading && !isShare) {
                    messageRecords.add(message);
                    refreshAdapter();
                    messageList.setSelection(messageList.getCount() - 1);
                }
                Intent intent = new Intent("com.obvovik.tt.COMMON_OBJECT_ACTION");
                intent.putExtra("object", message);
                context.sendBroadcast(intent);

                intent.putExtra("object", chatItem.contact);
                context.sendBroadcast(intent);
            }
        }
        return message;
    }

    /**
     * Only a stored message (length above 0) is finished: progress goes to 0 and the new JSON
     * content is written through updateChatMessageContent before the message is sent, so the
     * stored and sent content match.
     */
    public void markMessageSent(com.obvovik.tt.model.ChatMessage message) {
        if (message != null && message.length > 0) {
            message.progress = 0;
            MessageStore.getInstance(context).updateChatMessageContent(message);
            ChatConnection.getInstance(context).sendMessage(message);
        }
    }

    /**
     * Sends the event as a news message whose content is a JSON object with title, desc, type,
     * image and url.
     */
    @Override
    public void onEventUpdated(ChatEvent event) {
        if (event != null) {
            try {
                JSONObject content = new JSONObject();
                content.put("title", event.title);
                content.put("desc", event.desc);
                content.put("type", event.type);
                content.put("image", event.image);
                content.put("url", event.url);

                com.obvovik.tt.model.ChatMessage message = new com.obvovik.tt.model.ChatMessage();
                message.receiverId = com.obvovik.utils.TimeUtils.getCurrentTimestamp();
                message.content = content.toString();
                message.ownerId = chatItem.contact.userInfo.sessionId;
                message.incoming = false;
                message.msgType = com.obvovik.tt.model.MessageType.NEWS_CHAT_MSG.getValue();
                message.read = false;
                message.timestamp = 0;

                // As in sendMessage, sending and broadcasting need a positive id, but the list
                // append does not.
                int result = com.obvovik.tt.async.MessageStore.getInstance(context).saveChatMessage(message);
                if (result > 0) {
                    message.length = result;

                    com.obvovik.tt.async.ChatConnection.getInstance(context).sendMessage(message);

                    Intent intent = new Intent("com.obvovik.tt.COMMON_OBJECT_ACTION");
                    intent.putExtra("object", message);
                    context.sendBroadcast(intent);

                    intent.putExtra("object", chatItem.contact);
                    context.sendBroadcast(intent);
                }
                if (!loading && !isShare) {
                    messageRecords.add(message);
                    refreshAdapter();
                    messageList.setSelection(messageList.getCount() - 1);
                }
            } catch (Exception e) {
                // JSON errors are swallowed; a toast with the exception appears only when
                // AppConfig.debugEnabled is set.
                if (com.obvovik.tt.model.AppConfig.debugEnabled) {
                    Toast.makeText(context, "发送图文信息失败" + e.toString(), 0).show();
                }
            }
        }
    }

    /**
     * Reloads the newest ten messages for this contact, marks unread incoming rows read on a
     * background thread, and calls the base refresh last.
     */
    protected void refreshMessages() {
        try {
            // Clearing first makes this a full reload rather than an append.
            messageRecords.clear();

            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(StoragePaths
                    .getDataDbPath(AppConfig.currentUser.account), null);

            // The inner query takes the ten newest rows by time and the outer one restores
            // ascending order: with times 1 to 25 stored, the list becomes 16 to 25, oldest first.
            String sql = "SELECT * FROM (SELECT * FROM [sl_message] WHERE [uid]="
                    + chatItem.contact.userInfo.sessionId + " ORDER BY time DESC limit 10) AS A ORDER BY time ASC";

            Cursor cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                com.obvovik.tt.model.ChatMessage message = new com.obvovik.tt.model.ChatMessage();
                // Column mapping: id goes to length, time to receiverId, innermsg to timestamp,
                // recvclientid to status, serverid to flag, shouldwait to progress and localfile
                // to fileName; recvflag and readed become true only when equal to 1.
                message.length = cursor.getInt(cursor.getColumnIndex("id"));
                message.ownerId = cursor.getInt(cursor.getColumnIndex("uid"));
                message.content = cursor.getString(cursor.getColumnIndex("content"));
                message.receiverId = cursor.getInt(cursor.getColumnIndex("time"));
                message.msgType = cursor.getInt(cursor.getColumnIndex("msgtype"));
                message.incoming = cursor.getInt(cursor.getColumnIndex("recvflag")) == 1;
                message.read = cursor.getInt(cursor.getColumnIndex("readed")) == 1;
                message.sender.dealFlag = cursor.getInt(cursor.getColumnIndex("dealflag"));
                message.sender.dealId = cursor.getString(cursor.getColumnIndex("dealid"));
                message.sender.dealUrl = cursor.getString(cursor.getColumnIndex("dealurl"));
                message.timestamp = cursor.getInt(cursor.getColumnIndex("innermsg"));
                message.status = cursor.getInt(cursor.getColumnIndex("recvclientid"));
                message.flag = cursor.getInt(cursor.getColumnIndex("serverid"));
                message.progress = cursor.getInt(cursor.getColumnIndex("shouldwait"));
                message.fileName = cursor.getString(cursor.getColumnIndex("localfile"));
                messageRecords.add(message);
            }
            cursor.close();
            database.close();

            // Mark unread incoming messages as read and send a read receipt
            new Thread() {
                public void run() {
                    // The receipt time is taken when the thread starts, and the thread opens its
                    // own database handle because the one above is already closed.
                    int timestamp = com.obvovik.utils.TimeUtils.getCurrentTimestamp();
                    boolean hasResult = false;
                    SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(StoragePaths
                            .getDataDbPath(AppConfig.currentUser.account), null);
                    java.util.List<Integer> messageIds = new java.util.ArrayList<Integer>();

                    // Collects the server ids of unread incoming rows, in time order, before the
                    // update clears their unread state.
                    String sql = "SELECT [serverid] FROM [sl_message] WHERE [uid]=" + chatItem.contact.userInfo.sessionId
                            + " AND [recvflag]=1 AND [readed]=0 ORDER BY [time] ASC";
                    Cursor cursor = database.rawQuery(sql, null);
                    while (cursor.moveToNext()) {
                        hasResult = true;
                        try {
                            messageIds.add(cursor.getInt(cursor.getColumnIndex("serverid")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // If there are no such rows, nothing is updated and no receipt is sent.
                    if (hasResult) {
                        String sql1 = "UPDATE [sl_message] SET [readed]=1 WHERE [uid]="
                                + chatItem.contact.userInfo.sessionId + " AND [recvflag]=1 AND [readed]=0";
                        database.execSQL(sql1);

                        // Joins the ids with commas and no trailing comma, so 101, 102 and 103
                        // give "101,102,103".
                        String ids = "";
                        for (int i = 0; i < messageIds.size(); i++) {
                            ids += messageIds.get(i);
                            if (i < messageIds.size() - 1) {
                                ids += ",";
                            }
                        }

                        com.obvovik.tt.async.ChatConnection.getInstance(context).sendReadReceipt(chatItem.contact.userInfo.sessionId,
                                timestamp, ids);
                    }
                    cursor.close();
                    database.close();
                }
            }.start();
        } catch (Exception e) {
            // Any failure while reading is only logged; the list keeps whatever rows were already
            // added, and super.refreshMessages still runs.
            android.util.Log.i("tt", "读取数据库异常！！" + e);
            e.printStackTrace();
        }
        super.refreshMessages();
    }

    /**
     * Reads one older page of ten rows at offset 10 * pageIndex from the newest and prepends it.
     * Returns false when the page is empty or the read throws, and true otherwise.
     */
    public boolean hasMorePages() {
        boolean result = true;
        try {
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(StoragePaths
                    .getDataDbPath(AppConfig.currentUser.account), null);

            // For pageIndex 2 the offset is 20, so the 21st to 30th newest rows are read.
            String sql = "SELECT * FROM [sl_message] WHERE [uid]=" + chatItem.contact.userInfo.sessionId + " ORDER BY time DESC limit 10 OFFSET " + (10 * pageIndex);
            Cursor cursor = database.rawQuery(sql, null);
            int index = 0;
            while (cursor.moveToNext()) {
                com.obvovik.tt.model.ChatMessage message = new com.obvovik.tt.model.ChatMessage();
                message.length = cursor.getInt(cursor.getColumnIndex("id"));
                message.ownerId = cursor.getInt(cursor.getColumnIndex("uid"));
                message.msgType = cursor.getInt(cursor.getColumnIndex("msgtype"));
                message.content = cursor.getString(cursor.getColumnIndex("content"));
                message.receiverId = cursor.getInt(cursor.getColumnIndex("time"));
                message.incoming = cursor.getInt(cursor.getColumnIndex("recvflag")) == 1;
                message.read = cursor.getInt(cursor.getColumnIndex("readed")) == 1;
                message.sender.dealFlag = cursor.getInt(cursor.getColumnIndex("dealflag"));
                message.sender.dealId = cursor.getString(cursor.getColumnIndex("dealid"));
                message.sender.dealUrl = cursor.getString(cursor.getColumnIndex("dealurl"));
                message.timestamp = cursor.getInt(cursor.getColumnIndex("innermsg"));
                message.status = cursor.getInt(cursor.getColumnIndex("recvclientid"));
                message.progress = cursor.getInt(cursor.getColumnIndex("shouldwait"));
                message.fileName = cursor.getString(cursor.getColumnIndex("localfile"));
                // Rows arrive newest first, so inserting each one at index 0 puts the page oldest
                // first ahead of the existing records: times 15 down to 6 end up as 6 to 15 at the
                // front.
                messageRecords.add(0, message);
                index++;
            }
            cursor.close();
            database.close();

            if (index > 0) {
                refreshAdapter();
                // Positioning at index - 1 keeps the last prepended row in view instead of jumping
                // to the top of the list.
                messageList.setSelection(index - 1);
            } else {
                result = false;
            }
        } catch (Exception e) {
            android.util.Log.i("tt", "读取数据库异常！！" + e);
            result = false;
        }
        return result;
    }
    /**
     * Appends a red packet message handed in by the base class and redraws; any other value type
     * is ignored.
     */
    @Override
    protected void onRedPacket(Object value) {
        if (value instanceof com.obvovik.tt.model.ChatMessage) {
            com.obvovik.tt.model.ChatMessage packet = (com.obvovik.tt.model.ChatMessage) value;
            messageRecords.add(packet);
            refreshAdapter();
        }
    }
    /**
     * Records that the user opened the contact's packet. The stored and broadcast message names
     * the contact, while the copy sent over the connection names the current user instead.
     * timestamp is 1 here, where the other outgoing messages use 0.
     */
    protected void sendRedPacketOpenedMessage(String dealId) {
        com.obvovik.tt.model.ChatMessage message = new com.obvovik.tt.model.ChatMessage();
        message.receiverId = com.obvovik.utils.TimeUtils.getCurrentTimestamp();
        message.content = "您领取了" + chatItem.contact.userInfo.nickname + "的红包";
        message.ownerId = chatItem.contact.userInfo.sessionId;
        message.incoming = false;
        message.msgType = com.obvovik.tt.model.MessageType.RED_PACKET_OPENED_MSG.getValue();
        message.read = false;
        message.sender.dealId = dealId;
        message.sender.dealFlag = com.obvovik.tt.model.TeamNotifyType.RPOPENED.getValue();
        message.timestamp = 1;
        int result = com.obvovik.tt.async.MessageStore.getInstance(context).saveChatMessage(message);
        if (result > 0) {
            message.length = result;

            // The copy is what gets sent, so the locally stored and broadcast message keeps the
            // text naming the contact.
            com.obvovik.tt.model.ChatMessage mess = message.copy();
            mess.content = AppConfig.currentUser.nickname + "领取了您的红包";
            ChatConnection.getInstance(context).sendMessage(mess);

            Intent intent = new Intent("com.obvovik.tt.COMMON_OBJECT_ACTION");
            intent.putExtra("object", message);
            context.sendBroadcast(intent);
        }
        // This append ignores loading and isShare, and it happens even if saving failed.
        messageRecords.add(message);
        refreshAdapter();
        messageList.setSelection(messageList.getCount() - 1);
    }

    /**
     * Sets the record at position to RPOPENED in memory and marks the stored row with that dealId
     * opened; position must be a valid index into messageRecords.
     */
    public void markRedPacketOpened(int position, String dealId) {
        messageRecords.get(position).sender.dealFlag = com.obvovik.tt.model.TeamNotifyType.RPOPENED.getValue();
        MessageStore.getInstance(context).markRedPacketOpenedById(dealId);
    }


    /**
     * Acts only when userId equals the contact's account. The JSON title fills both name and
     * title, and message becomes desc. Forcing the type to ImageUrl makes onEventAdded send it as
     * a news message through onEventUpdated. Parse errors are only printed.
     */
    @Override
    protected void onContactHybrid(String userId, String sender, String channel, String content) {
        if (userId.equals(chatItem.contact.userInfo.account)) {
            try {
                JSONObject object = new JSONObject(content);
                if (object != null) {
                    ChatEvent event = new ChatEvent();
                    event.name = object.optString("title");
                    event.title = object.optString("title");
                    event.image = object.optString("image");
                    event.url = object.optString("url");
                    event.desc = object.optString("message");
                    event.type = com.obvovik.tt.model.ContentType.ImageUrl;
                    onEventAdded(event);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Expects an array: each ChatMessage from this contact is appended, shown and acknowledged,
     * and packets for other contacts are skipped.
     */
    @Override
    protected void onChatReceived(Object value) {
        if (value.getClass().isArray()) {
            Object[] packets = (Object[]) value;
            for (Object object : packets) {
                if (object instanceof com.obvovik.tt.model.ChatMessage) {
                    com.obvovik.tt.model.ChatMessage packet = (com.obvovik.tt.model.ChatMessage) object;
                    // Only packets from this contact are shown, marked read and receipted.
                    if (packet.ownerId == chatItem.contact.userInfo.sessionId) {
                        messageRecords.add(packet);
                        refreshAdapter();
                        scrollToBottom();

                    // For each matching packet, every unread incoming row for the contact is
                    // marked read, not only the row for this packet.
                    SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
                    String sql = "UPDATE [sl_message] SET [readed]=1 WHERE [uid]=" + chatItem.contact.userInfo.sessionId
                            + " AND [recvflag]=1 AND [readed]=0";
                    database.execSQL(sql);
                    database.close();

                    // The receipt carries the packet's receiverId as its time and its flag as the
                    // id list; flag is the field refreshMessages fills from serverid.
                    ChatConnection.getInstance(context).sendReadReceipt(chatItem.contact.userInfo.sessionId,
                            packet.receiverId, String.valueOf(packet.flag));

                    Intent intent = new Intent("com.obvovik.tt.COMMON_STRING_ACTION");
                    intent.putExtra("message", "refresh");
                    context.sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /**
     * The acknowledgement's status holds a local id. The first outgoing, not-yet-read record whose
     * length equals it is set read, so status 57 marks the record saved as id 57. The list is
     * redrawn even when nothing matched.
     */
    @Override
    protected void onSendResult(Object value) {
        if (value instanceof com.obvovik.tt.model.ChatMessage) {
            com.obvovik.tt.model.ChatMessage packet = (com.obvovik.tt.model.ChatMessage) value;
            for (com.obvovik.tt.model.ChatMessage record : messageRecords) {
                if (record.length == packet.status && !record.incoming && !record.read) {
                    record.read = true;
                    break;
                }
            }
            refreshAdapter();
        }
    }

    /**
     * Applies an updated contact only to this contact chat. The new object keeps the local avatar
     * and signature, takes the local sequence when its own is 0 and the local checksum when its
     * own is 0 or less, and then replaces chatItem.contact.
     */
    @Override
    protected void onCommonObject(Object value) {
        if (value instanceof com.obvovik.tt.Base.ContactItem) {
            if (chatItem.type == com.obvovik.tt.model.ChatType.CONTACT.getValue()) {
                com.obvovik.tt.Base.ContactItem contact = (com.obvovik.tt.Base.ContactItem) value;
                if (contact.userInfo.sessionId == chatItem.contact.userInfo.sessionId) {
                    contact.avatar = chatItem.contact.avatar;
                    contact.userInfo.signature = chatItem.contact.userInfo.signature;
                    if (contact.userInfo.sequence == 0) {
                        contact.userInfo.sequence = chatItem.contact.userInfo.sequence;
                    }
                    if (contact.userInfo.checksum <= 0) {
                        contact.userInfo.checksum = chatItem.contact.userInfo.checksum;
                    }
                    chatItem.contact = contact;
                    refreshAdapter();
                }
            }
        }
    }
}
