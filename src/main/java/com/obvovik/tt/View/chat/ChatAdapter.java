/*
 * Renders chat messages for contact, team and official chats as list rows. getView picks a row
 * layout from the message type and direction, binds it and sets its click and long-press handlers.
 * Official chats show every message as text except red packets. A long press builds a fresh
 * copy/delete popup, and bindListeners attaches TouchListener to its two labels. TouchListener
 * copies the message or deletes it through the hosting ChatActivity. claimRedPacket and
 * openRedPacket only record the row here, and markMessageRead flips the in-memory progress of
 * opened incoming file and voice messages.
 */
package com.obvovik.tt.View.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.face.emoji.EmojiTextView;
import com.obvovik.tt.Base.ChatActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.FaceUtils;
import com.obvovik.tt.Utils.HttpFileDown;
import com.obvovik.tt.View.MainActivity;
import com.obvovik.tt.View.MyWebBrowserActivity;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.TeamNotifyType;
import com.obvovik.utils.AudioPlayer;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.ClipboardUtils;
import com.obvovik.utils.FileUtils;
import com.obvovik.utils.ImageLoadTask;
import com.obvovik.utils.IntentUtils;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.TimeUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Base adapter of the chat lists (contact, team and official chats). One row per message, built
 * from the row layout of its type and direction, with the holder of that row as the view's tag:
 * text (and every other type), photo, file (also news), voice and red packet. A long press on a
 * bubble opens the copy / delete menu (bindListeners); tapping a file, voice, news or red-packet
 * bubble opens it. Subclasses add avatars and the red-packet server calls.
 */
public class ChatAdapter extends BaseAdapter {

	protected Context context;
	protected ChatItem chatItem;
	protected List<ChatMessage> messages;
	/** The row the last action (menu, red packet) was for. */
	protected int position;
	/** The row whose menu is open. */
	protected int readPosition;
	/** anchorView: the row of the open menu; bubbleView / rootView: its copy and delete labels. */
	protected View anchorView, bubbleView, rootView;
	/**
	 * Rebuilt by buildPopup on every long press, so it always holds the menu of the latest press.
	 */
	private PopupWindow popupWindow;
	/**
	 * Decoded once from the user's cached icon file; when null, outgoing rows keep the layout's
	 * own image.
	 */
	private Bitmap selfAvatar;

	/**
	 * Views shared by every row type, filled after the type-specific part of getView.
	 */
	public static class BaseHolder {
		public ImageView avatar;
		public TextView nameText;
		public TextView timeText;
		public View sending;
	}

	public static class IncomingTextHolder extends BaseHolder {
		public EmojiTextView contentText;
		public TextView specialText;
		public RelativeLayout container;
	}

	public static class OutgoingTextHolder extends IncomingTextHolder {
	}

	public static class IncomingPhotoHolder extends BaseHolder {
		public ImageView photo;
		public TextView descText;
	}

	public static class OutgoingPhotoHolder extends IncomingPhotoHolder {
	}

	public static class IncomingFileHolder extends BaseHolder {
		public ImageView typeIcon;
		public TextView fileName;
		public TextView descText;
	}

	public static class OutgoingFileHolder extends IncomingFileHolder {
	}

	public static class IncomingVoiceHolder extends BaseHolder {
		public ImageView voice;
		public TextView lengthText;
		public View redPoint;
	}

	public static class OutgoingVoiceHolder extends IncomingVoiceHolder {
	}

	public static class IncomingRedPacketHolder extends BaseHolder {
		public TextView contentText;
		public TextView flagText;
	}

	public static class OutgoingRedPacketHolder extends IncomingRedPacketHolder {
	}

	/**
	 * messages is used by reference: TouchListener removes from it and markMessageRead changes its
	 * elements directly.
	 */
	public ChatAdapter(Context context, ChatItem chatItem, List<ChatMessage> messages) {
		this.context = context;
		this.chatItem = chatItem;
		this.messages = messages;
		String path = StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE, AppConfig.currentUser.account);
		selfAvatar = BitmapFactory.decodeFile(path);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is never reused: each call inflates a new row, so visibility set here never
	 * needs resetting for another message.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ChatMessage message = messages.get(position);
		final LayoutInflater inflater = LayoutInflater.from(context);
		// an official account's messages are text (or news) rows, red packets aside
		final int type = chatItem.type == ChatType.OFFICAL.getValue() && message.msgType != MessageType.RED_PACKET_MSG.getValue()
				? MessageType.COMMON_CHAT_MSG.getValue() : message.msgType;
		final boolean in = message.incoming;
		final View view;
		BaseHolder holder;
		View bubble;
		if (type == MessageType.RED_PACKET_MSG.getValue() || type == MessageType.RED_PACKET_TRANSMIT_MSG.getValue()) {
			view = inflater.inflate(in ? R.layout.item_chatpop_left_rp : R.layout.item_chatpop_right_rp, null);
			IncomingRedPacketHolder h = in ? new IncomingRedPacketHolder() : new OutgoingRedPacketHolder();
			h.contentText = (TextView) view.findViewById(R.id.tv_rp_content);
			h.flagText = (TextView) view.findViewById(R.id.tv_rp_flag);
			// Content of five or more characters goes through FaceUtils.addRedPacketSpan; shorter
			// content is shown as plain text.
			if (message.content.length() >= 5) {
				h.contentText.setText(FaceUtils.addRedPacketSpan(context, message.content));
			} else {
				h.contentText.setText(message.content);
			}
			// The packet counts as opened when the sender's dealFlag equals RPOPENED. The label
			// then depends on both this flag and whether the packet is forwarded or ordinary.
			boolean opened = message.sender.dealFlag == TeamNotifyType.RPOPENED.getValue();
			h.flagText.setText(type == MessageType.RED_PACKET_TRANSMIT_MSG.getValue()
					? (opened ? "已转赠" : "转赠红包") : (opened ? "已领取" : "领取红包"));
			bubble = view.findViewById(R.id.rl_redpacket);
			bubble.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An ordinary packet is claimed and a forwarded one opened; both only record
					// the position unless a subclass overrides them.
					if (type == MessageType.RED_PACKET_MSG.getValue()) {
						claimRedPacket(v, position);
					} else {
						openRedPacket(v, position);
					}
				}
			});
			holder = h;
		} else if (type == MessageType.PHOTO_CHAT_MSG.getValue()) {
			view = inflater.inflate(in ? R.layout.item_chatpop_left_photo : R.layout.item_chatpop_right_photo, null);
			IncomingPhotoHolder h = in ? new IncomingPhotoHolder() : new OutgoingPhotoHolder();
			h.photo = (ImageView) view.findViewById(R.id.iv_photo);
			h.descText = (TextView) view.findViewById(R.id.tv_photo_desc);
			final String local = localFile(message);
			// The local copy is preferred; otherwise the server thumbnail is fetched with the
			// nopic placeholder. A message with neither keeps the layout's image.
			Bitmap bitmap = local != null ? BitmapUtil.decodeFileStream(local) : null;
			if (bitmap != null) {
				h.photo.setImageBitmap(BitmapUtil.scaleDown(bitmap));
			} else if (fileUrl(message) != null) {
				new ImageLoadTask(h.photo, R.drawable.nopic).execute(thumbUrl(fileUrl(message)));
			}
			// The status shows only on outgoing photos with non-zero progress that are not read.
			// Progress 1 reads as failed and any other non-zero value as uploading.
			h.descText.setVisibility(in || message.progress == 0 || message.read ? View.GONE : View.VISIBLE);
			h.descText.setText(message.progress == 1 ? "发送失败" : "上传中");
			bubble = view.findViewById(R.id.rl_photo);
			bubble.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFile(message, local);
				}
			});
			holder = h;
		} else if (type == MessageType.FILE_CHAT_MSG.getValue() || type == MessageType.NEWS_CHAT_MSG.getValue()) {
			view = inflater.inflate(in ? R.layout.item_chatpop_left_file : R.layout.item_chatpop_right_file, null);
			IncomingFileHolder h = in ? new IncomingFileHolder() : new OutgoingFileHolder();
			h.typeIcon = (ImageView) view.findViewById(R.id.iv_filetype);
			h.fileName = (TextView) view.findViewById(R.id.tv_file_name);
			h.descText = (TextView) view.findViewById(R.id.tv_file_desc);
			// Null when the content is not JSON; both news and file rows then show the raw content
			// as the title.
			final JSONObject json = json(message.content);
			bubble = view.findViewById(R.id.rl_file);
			// News rows open their "url" in the in-app browser when the JSON has one; otherwise a
			// tap does nothing.
			if (type == MessageType.NEWS_CHAT_MSG.getValue()) {
				h.fileName.setText(json == null ? message.content : json.optString("title"));
				h.descText.setText(json == null ? "" : json.optString("desc"));
				if (json != null && json.optString("image").length() > 0) {
					new ImageLoadTask(h.typeIcon, R.drawable.nopic).execute(json.optString("image"));
				}
				bubble.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (json != null && json.optString("url").length() > 0) {
							Intent intent = new Intent(context, MyWebBrowserActivity.class);
							intent.putExtra("url", json.optString("url"));
							intent.putExtra("title", json.optString("title"));
							context.startActivity(intent);
						}
					}
				});
			} else {
				h.fileName.setText(json == null ? message.content : json.optString("filename"));
				// For example, a filesize of 2048 shows "2KB"; outgoing status or the incoming
				// "opened" suffix may replace or extend it below.
				String desc = json == null ? "" : sizeText(json.optLong("filesize"));
				// For outgoing files progress 1 (when not read) means failed and 2 means
				// uploading. For incoming files progress 1 means opened, the value markMessageRead
				// sets.
				if (!in && message.progress == 1 && !message.read) {
					desc = "发送失败";
				} else if (!in && message.progress == 2) {
					desc = "上传中";
				} else if (in && message.progress == 1) {
					desc += " 已打开";
				}
				h.descText.setText(desc);
				final String local = localFile(message);
				bubble.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openFile(message, local);
						// Marking after opening lets the re-render append the opened suffix to an
						// incoming file.
						markMessageRead(position);
					}
				});
			}
			holder = h;
		} else if (type == MessageType.VOICE_CHAT_MSG.getValue()) {
			view = inflater.inflate(in ? R.layout.item_chatpop_left_voice : R.layout.item_chatpop_right_voice, null);
			IncomingVoiceHolder h = in ? new IncomingVoiceHolder() : new OutgoingVoiceHolder();
			h.voice = (ImageView) view.findViewById(R.id.iv_voice);
			h.lengthText = (TextView) view.findViewById(R.id.tv_time);
			h.redPoint = view.findViewById(R.id.view_redpoint);
			JSONObject json = json(message.content);
			// Shows the JSON "filesize" value followed by a double quote, or 0 when the content is
			// not JSON.
			h.lengthText.setText((json == null ? 0 : json.optLong("filesize")) + "\"");
			if (h.redPoint != null) {
				// The red point marks an incoming clip not yet played (progress 0);
				// markMessageRead sets 1 and hides it on the next render.
				h.redPoint.setVisibility(in && message.progress == 0 ? View.VISIBLE : View.GONE);
			}
			final String local = localFile(message);
			bubble = view.findViewById(R.id.fl);
			bubble.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playVoice(message, local);
					markMessageRead(position);
				}
			});
			holder = h;
		} else {
			view = inflater.inflate(in ? R.layout.item_chatpop_left_common : R.layout.item_chatpop_right_common, null);
			IncomingTextHolder h = in ? new IncomingTextHolder() : new OutgoingTextHolder();
			h.contentText = (EmojiTextView) view.findViewById(R.id.tv_chatcontent);
			h.specialText = (TextView) view.findViewById(R.id.specialcontent);
			h.container = (RelativeLayout) view.findViewById(R.id.chatpop_container);
			Spannable sp = new SpannableStringBuilder(message.content);
			// Three face/emoji passes convert codes into image spans, each working on the previous
			// pass's result.
			sp = FaceUtils.facestring_pc(sp, context);
			sp = FaceUtils.emojicodestring(sp, context);
			sp = FaceUtils.facestring(sp, context);
			// A positive timestamp marks a notice, shown as plain centred text with the bubble
			// container hidden. The long press still goes on contentText inside that hidden
			// container.
			if (message.timestamp > 0) {
				// inner (notice) message: centred grey text, no bubble
				h.specialText.setVisibility(View.VISIBLE);
				h.specialText.setText(sp);
				h.container.setVisibility(View.GONE);
			} else {
				h.contentText.setText(sp);
			}
			bubble = h.contentText;
			holder = h;
		}

		holder.avatar = (ImageView) view.findViewById(R.id.iv_userhead);
		holder.nameText = (TextView) view.findViewById(R.id.tv_name);
		holder.timeText = (TextView) view.findViewById(R.id.timestamp);
		holder.sending = view.findViewById(R.id.pb_sending);
		if (holder.sending != null) {
			// The spinner shows on outgoing messages that are not read and not at progress 1, the
			// failed value.
			holder.sending.setVisibility(!in && !message.read && message.progress != 1 ? View.VISIBLE : View.GONE);
		}
		if (in) {
			Bitmap avatar = null;
			// Only contact and official chats have an incoming avatar here; team rows fall back to
			// the default avatar unless a subclass sets one.
			if (chatItem.type == ChatType.CONTACT.getValue()) {
				avatar = BitmapUtil.decodeBytes(chatItem.contact.avatar);
			} else if (chatItem.type == ChatType.OFFICAL.getValue()) {
				avatar = BitmapUtil.decodeBytes(chatItem.official.data);
			}
			holder.avatar.setImageBitmap(avatar != null ? avatar : MainActivity.DEFAULT_AVATAR);
		} else if (selfAvatar != null) {
			holder.avatar.setImageBitmap(selfAvatar);
		}

		// time label unless within 3 minutes of the row before
		if (position > 0 && message.receiverId - messages.get(position - 1).receiverId < 3 * 60) {
			holder.timeText.setVisibility(View.GONE);
		} else {
			holder.timeText.setText(TimeUtils.formatChatTime(new Date(message.receiverId * 1000L), true));
		}

		bubble.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The popup must be built before bindListeners, which shows it and attaches
				// listeners to its labels. Returning true keeps the tap handler from also firing.
				readPosition = position;
				anchorView = view;
				buildPopup(inflater);
				bindListeners(v, position);
				return true;
			}
		});
		view.setTag(holder);
		return view;
	}

	/** Shows the copy / delete menu of the row at position. */
	public void bindListeners(View view, int position) {
		// The position is recorded and handed to each TouchListener, so copy and delete act on the
		// pressed row.
		this.position = position;
		showPopupAt(view);
		bubbleView.setOnTouchListener(new TouchListener(context, position));
		rootView.setOnTouchListener(new TouchListener(context, position));
	}

	/** Claims (opens) the red packet of the row; the subclasses ask the server. */
	public void claimRedPacket(View view, int position) {
		this.position = position;
	}

	/** Opens the transfer page of a forwarded red packet; the subclasses do it. */
	public void openRedPacket(View view, int position) {
		this.position = position;
	}

	/** An incoming file or voice row was opened: progress 1 marks it so. */
	public void markMessageRead(int position) {
		// Only incoming file and voice messages change; any other row is re-rendered unchanged.
		this.position = position;
		ChatMessage message = messages.get(position);
		if (message.incoming && (message.msgType == MessageType.FILE_CHAT_MSG.getValue()
				|| message.msgType == MessageType.VOICE_CHAT_MSG.getValue())) {
			message.progress = 1;
		}
		notifyDataSetChanged();
	}

	/** Shows the menu over the view; a menu already showing stays where it is. */
	public void showPopupAt(View view) {
		// Does nothing before buildPopup has run or while the menu is already showing.
		if (view != null && popupWindow != null && !popupWindow.isShowing()) {
			popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
		}
	}

	private void buildPopup(LayoutInflater inflater) {
		View menu = inflater.inflate(R.layout.context_menu_for_text, null);
		// Two thirds of the screen width, e.g. 720 px on a 1080 px screen.
		int width = context.getResources().getDisplayMetrics().widthPixels * 2 / 3;
		popupWindow = new PopupWindow(menu, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// The popup is created focusable, and with a background and outside touches enabled,
		// touching outside dismisses it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		if (context instanceof Activity) {
			final Activity activity = (Activity) context;
			WindowManager.LayoutParams params = activity.getWindow().getAttributes();
			// Makes the activity window 80% opaque while the menu is open; the dismiss listener
			// restores full opacity.
			params.alpha = 0.8f;
			activity.getWindow().setAttributes(params);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					WindowManager.LayoutParams params = activity.getWindow().getAttributes();
					params.alpha = 1f;
					activity.getWindow().setAttributes(params);
				}
			});
		}
		bubbleView = menu.findViewById(R.id.pop_copy_tv);
		rootView = menu.findViewById(R.id.pop_delete_tv);
	}

	/** Copy (bubbleView) and delete (rootView) of the message at the given row. */
	public class TouchListener implements View.OnTouchListener {
		private final Context context;
		private final int index;

		public TouchListener(Context context, int position) {
			this.context = context;
			this.index = position;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			TextView label = (TextView) v;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The label turns blue on press and black again on release; other actions change
				// nothing but are still consumed.
				label.setTextColor(0xff008eff);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				label.setTextColor(0xff000000);
				// The list may have shrunk since the menu opened, so an index past the end just
				// closes the menu.
				if (index >= messages.size()) {
					popupWindow.dismiss();
					return true;
				}
				ChatMessage message = messages.get(index);
				if (v == bubbleView) {
					ClipboardUtils.copyText(context, message.content);
					Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
				} else {
					// The hosting ChatActivity deletes by the message's length field, through its
					// team variant in team chats; other hosts only remove the row from this list.
					if (context instanceof ChatActivity) {
						if (chatItem.type == ChatType.TEAM.getValue()) {
							((ChatActivity) context).deleteTeamMessage(message.length);
						} else {
							((ChatActivity) context).deleteMessage(message.length);
						}
					}
					// Deleting the last row of a contact chat broadcasts the chat item, so
					// listeners can update that chat's last message.
					if (index == messages.size() - 1 && chatItem.type == ChatType.CONTACT.getValue()) {
						Intent intent = new Intent("com.obvovik.tt.CHAT_LASTMESSAGE_MESSAGE_DELETED");
						intent.putExtra("object", chatItem);
						context.sendBroadcast(intent);
					}
					// Removed only after the index was used above, because later rows shift down
					// by one.
					messages.remove(index);
					notifyDataSetChanged();
				}
				popupWindow.dismiss();
			}
			return true;
		}
	}

	/**
	 * Any parse failure, including null content, yields null, and every caller treats null as no
	 * JSON.
	 */
	private static JSONObject json(String content) {
		try {
			return new JSONObject(content);
		} catch (Exception e) {
			return null;
		}
	}

	/** Server URL of a sent or received file ({"url": relative path} in the content), or null. */
	private static String fileUrl(ChatMessage message) {
		JSONObject json = json(message.content);
		if (json == null || json.optString("url").length() == 0) {
			return null;
		}
		// The JSON "url" is relative and prefixed with chatUploadUrl; an empty or missing "url"
		// gives null.
		return AppConfig.chatUploadUrl + json.optString("url");
	}

	/** The thumbnail's URL: "s" before the extension. */
	private static String thumbUrl(String url) {
		String ext = FileUtils.getFileExtension(url);
		// "s" goes before the extension: "a/b.jpg" becomes "a/bs.jpg", and "a/b" without an
		// extension becomes "a/bs".
		return ext.length() == 0 ? url + "s" : url.substring(0, url.length() - ext.length() - 1) + "s." + ext;
	}

	/** The local copy of a file message (absolute path, or a name in the user's cache), or null. */
	private static String localFile(ChatMessage message) {
		if (message.fileName == null || message.fileName.length() == 0) {
			return null;
		}
		String path = message.fileName.startsWith("/") ? message.fileName
				: StoragePaths.getCacheFilePath(message.fileName, AppConfig.currentUser.account);
		// A stored name that no longer exists on disk gives null, so callers fall back to the
		// server copy.
		return new File(path).exists() ? path : null;
	}

	private static String sizeText(long size) {
		// Integer division for KB: 500 → "500B", 1536 → "1KB", 1572864 → "1.5MB" in the default
		// locale's number format.
		if (size < 1024) return size + "B";
		if (size < 1024 * 1024) return (size / 1024) + "KB";
		return String.format("%.1fMB", size / 1048576.0);
	}

	/** Opens the local copy, or downloads the file into the receive folder and opens it. */
	private void openFile(ChatMessage message, String local) {
		if (local != null) {
			context.startActivity(IntentUtils.getFileIntent(local));
		} else if (fileUrl(message) != null) {
			// With no local copy the file is fetched by HttpFileDown; with neither a local copy
			// nor a URL nothing happens.
			new HttpFileDown(context).execute(fileUrl(message));
		}
	}

	/** Plays the clip: the local recording, or the downloaded one. */
	private void playVoice(ChatMessage message, String local) {
		if (local != null) {
			AudioPlayer.getInstance(context).play(local);
		} else if (fileUrl(message) != null) {
			HttpFileDown down = new HttpFileDown(StoragePaths.getRecvFilePath(""));
			down.setOnHttpFileDownFinishedListener(new HttpFileDown.OnHttpFileDownFinishedListener() {
				@Override
				public void OnFinished(String filePath) {
					// The clip plays only if the download produced an existing file; a failed
					// download plays nothing.
					if (filePath != null && new File(filePath).exists()) {
						AudioPlayer.getInstance(context).play(filePath);
					}
				}
			});
			down.execute(fileUrl(message));
		}
	}
}
