/*
 * Binds a list of ChatMessage objects to chat rows, using a left layout for incoming messages and
 * a right layout for outgoing ones. The constructor caches rounded avatars for the other party and
 * for the current user; getView then picks each row's avatar by session type, hides the time label
 * for messages close together, and runs the text through three FaceUtils passes. A long press
 * builds a new copy/delete popup and binds MessageTouchListener to that row's position. The
 * listener reads, deletes from and refreshes the same messages list. Outgoing messages with read
 * false get a progress bar placed beside the measured bubble.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.face.emoji.EmojiTextView;
import com.obvovik.tt.Base.ChatActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.NewsListView;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.FaceUtils;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.ContentType;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.AppUtils;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.ClipboardUtils;
import com.obvovik.utils.ListViewUtil;
import com.obvovik.utils.RoundBitmapUtils;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.TimeUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class ChatAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private List<ChatMessage> messages;
	private ChatItem session;
	private List<ContactItem> members;
	/**
	 * Cached rounded avatars reused by every row; loadOtherAvatar can refresh otherAvatar later.
	 */
	private Bitmap otherAvatar = null;
	private Bitmap selfAvatar = null;
	private Bitmap defaultAvatar;
	
	//弹出操作菜单
	private PopupWindow popupWindow;
	private TextView copyView;
	private TextView deleteView;
	/**
	 * Passed as the duration argument of the copy Toast.
	 */
	private static final int DELAY_MS = 2000;

	/**
	 * Only groups view lookups inside one getView call; it is never stored on the row.
	 */
	public static class ViewHolder {
		public ImageView avatarView;		//头像
		public EmojiTextView contentView;	//聊天内容
		public RelativeLayout containerLayout;
		public TextView nameView;
		public TextView specialView;		//特殊消息
		public TextView timeView;			//时间
		public boolean incoming = true;		//是否为接收别人的消息
	}
	
	public ChatAdapter(Context context, List<ChatMessage> messages,
			ChatItem session, List<ContactItem> members) {
		super();
		this.context = context;
		this.messages = messages;
		this.session = session;
		// Searched by userInfo.sessionId against each message's ownerId in team sessions.
		this.members = members; //仅仅群才有效
		inflater = LayoutInflater.from(context);
		defaultAvatar = MainActivity.DEFAULT_AVATAR;
		//自己的头像和对方的头像
		if (otherAvatar == null) {
			// Contact sessions use the contact's avatar bytes and official sessions use
			// official.data. Null bytes leave otherAvatar null, so rows keep the layout's own
			// image.
			if (session.type == ChatType.CONTACT.getValue()) {
				if (session.contact.avatar != null) {
					otherAvatar = RoundBitmapUtils.roundCornersCompact(
							BitmapUtil.decodeBytes(session.contact.avatar));
				}
			} else if (session.type == ChatType.OFFICAL.getValue()) {
				if (session.official.data != null) {
					otherAvatar = RoundBitmapUtils.roundCornersCompact(
							BitmapUtil.decodeBytes(session.official.data));
				}
			}
		}
		if (selfAvatar == null) {
			// Reads the cached user icon file keyed by the current user's account, so
			// AppConfig.currentUser must be set before the adapter is built.
			String path = StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE,
					AppConfig.currentUser.account);
			selfAvatar = RoundBitmapUtils.roundCornersCompact(
					BitmapFactory.decodeFile(path));
		}
	}
	
	/**
	 * Only swaps the list reference; the caller must call notifyDataSetChanged to redraw.
	 */
	public void setMessages(List<ChatMessage> messages) {
		this.messages = messages;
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
		// The position doubles as the id, so ids shift after a message is removed.
		return position;
	}
	
	@SuppressLint("NewApi") @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ChatMessage message = messages.get(position);
		// A fresh holder and a fresh inflation on every call; the incoming convertView is
		// overwritten, so rows are never recycled.
		ViewHolder holder = new ViewHolder();
		if (message.incoming) {
			convertView = inflater.inflate(R.layout.item_chatpop_left_common, null);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_userhead);
			holder.contentView = (EmojiTextView) convertView.findViewById(R.id.tv_chatcontent);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (session != null) {
						// Looks for the member whose sessionId equals the message ownerId; if none
						// matches, the profile item carries no matched contact.
						if (session.type == ChatType.TEAM.getValue()) { //群成员查看资料
							int ownerId = messages.get(position).ownerId;
							ChatItem item = new ChatItem();
							item.type = ChatType.CONTACT.getValue();
							for (int idx = 0; idx < members.size(); idx++) {
								if (members.get(idx).userInfo.sessionId == ownerId) {
									item.contact = members.get(idx);
									break;
								}
							}
							Intent intent = new Intent(context, ProfileActivity.class);
							intent.putExtra("withitem", item);
							context.startActivity(intent);
						} else if (session.type == ChatType.CONTACT.getValue()) {
							ChatItem item = new ChatItem();
							Intent intent = new Intent(context, ProfileActivity.class);
							intent.putExtra("withitem", session);
							context.startActivity(intent);
						}
					}
				}
			});
			if (session.type == ChatType.CONTACT.getValue()) {
				if (otherAvatar != null) {
					holder.avatarView.setImageBitmap(otherAvatar);
				}
			} else if (session.type == ChatType.TEAM.getValue()) {
				// Uses the first matching member: decoded bytes (not rounded) or the default
				// avatar if decoding fails; the nickname shows only when that member's sequence is
				// not 1.
				for (int idx = 0; idx < members.size(); idx++) {
					if (members.get(idx).userInfo.sessionId == messages.get(position).ownerId) {
						Bitmap bitmap = BitmapUtil.decodeBytes(members.get(idx).avatar);
						if (bitmap != null) {
							holder.avatarView.setImageBitmap(bitmap);
						} else {
							holder.avatarView.setImageBitmap(defaultAvatar);
						}
						if (members.get(idx).userInfo.sequence != 1) {
							holder.nameView.setVisibility(View.VISIBLE);
							holder.nameView.setText(members.get(idx).userInfo.nickname);
						}
						break;
					}
				}
			} else if (session.official.config.type == ContentType.NEWSPAPER.value()) {
				holder.avatarView.setVisibility(View.GONE);
				holder.contentView.setVisibility(View.GONE);
				addNewspaperView(convertView, message.content, message.receiverId);
			} else { //官方公众号
				if (otherAvatar != null) {
					holder.avatarView.setImageBitmap(otherAvatar);
				}
				//报纸其他的标准
				Element element = AppUtils.parseXml(message.content);
				if (element != null && element.getNodeName().equals("body")) {
					holder.avatarView.setVisibility(View.GONE);
					holder.contentView.setVisibility(View.GONE);
					addNewspaperView(convertView, message.content, message.receiverId);
				}
			}
		} else {
			convertView = inflater.inflate(R.layout.item_chatpop_right_common, null);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_userhead);
			if (selfAvatar != null) {
				holder.avatarView.setImageBitmap(selfAvatar);
			}
			holder.avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds a profile item from the current user, adding the cached icon bytes
					// only when that file exists.
					if (AppConfig.currentUser != null) {
						ChatItem item = new ChatItem();
						item.type = ChatType.CONTACT.getValue();
						item.contact.userInfo = AppConfig.currentUser;
						String path = StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE,
								AppConfig.currentUser.account);
						if (new File(path).exists()) {
							File file = new File(path);
							item.contact.avatar = BitmapUtil.fileToBytes(file);
						}
						Intent intent = new Intent(context, ProfileActivity.class);
						intent.putExtra("withitem", item);
						context.startActivity(intent);
					}
				}
			});
		}
		
		// These lookups run for both layouts, so both must contain these ids.
		holder.containerLayout = (RelativeLayout) convertView.findViewById(R.id.chatpop_container);
		holder.specialView = (TextView) convertView.findViewById(R.id.specialcontent);
		holder.timeView = (TextView) convertView.findViewById(R.id.timestamp);
		holder.contentView = (EmojiTextView) convertView.findViewById(R.id.tv_chatcontent);
		holder.incoming = message.incoming;
		
		//显示聊天时间点
		boolean isShowTime = true;
		// receiverId is read as a time in seconds. The label shows on the first row and whenever
		// the gap to the previous row is at least 180 s: previous 1000 and current 1170 give 170,
		// so it is hidden; 1180 would show it.
		if (position > 0) {
			ChatMessage msg = messages.get(position - 1);
			int space = message.receiverId - msg.receiverId;
			if (space < 3 * 60) { //3分钟
				isShowTime = false;
			}
		}
		if (isShowTime) {
			// Seconds are multiplied by 1000 because Date takes milliseconds.
			long timeStamp = Long.parseLong(String.valueOf(message.receiverId));
			Date createTime = new Date(timeStamp * 1000);
			String dstr = TimeUtils.formatChatTime(createTime, true);
			holder.timeView.setText(dstr);
		} else {
			holder.timeView.setVisibility(View.GONE);
		}
		
		// The casts need each FaceUtils pass to return a Spannable for the next pass.
		CharSequence sp = new SpannableStringBuilder(message.content);
		sp = FaceUtils.facestring_pc((Spannable)sp, context);
		sp = FaceUtils.emojicodestring((Spannable)sp, context);
		sp = FaceUtils.facestring((Spannable)sp, context);
		// A positive timestamp marks a special message: centered text in specialView with the
		// bubble hidden, and a 20 px top margin only when the time label is shown.
		if (message.timestamp > 0) { //特殊消息
			if (isShowTime) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(50, 20, 50, 0);
				params.gravity = Gravity.CENTER_HORIZONTAL;
				holder.specialView.setLayoutParams(params);
			} else {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(50, 0, 50, 0);
				params.gravity = Gravity.CENTER_HORIZONTAL;
				holder.specialView.setLayoutParams(params);
			}
			holder.specialView.setGravity(Gravity.CENTER);
			holder.specialView.setVisibility(View.VISIBLE);
			holder.specialView.setText(sp);
			holder.containerLayout.setVisibility(View.GONE);
		} else {
			holder.contentView.setText(sp);
			// Each long press builds a new popup, shows it centered, then binds listeners to this
			// row's position; returning false leaves the event unconsumed.
			holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showPopupMenu(inflater);
					showPopupAt(v);
					copyView.setOnTouchListener(new MessageTouchListener(context, position));
					deleteView.setOnTouchListener(new MessageTouchListener(context, position));
					return false;
				}
			});
		}
		if (!message.incoming) {
			if (!message.read) {
				//发送中
				final int size = 25;
				// The bubble may be at most screenWidth - 105*BASE_DENSITY*scaleX wide (AT_MOST),
				// and height mode 0 is UNSPECIFIED; e.g. 1080 - 105*3*1 = 765 px.
				int width = View.MeasureSpec.makeMeasureSpec(
						(int)(ttapplication.screenWidth - 105 * ttapplication.BASE_DENSITY * ttapplication.scaleX), 
						View.MeasureSpec.AT_MOST);
				int height = View.MeasureSpec.makeMeasureSpec(
						0, 0);
				holder.contentView.measure(width, height);
				int h = holder.contentView.getMeasuredHeight();
				int w = holder.contentView.getMeasuredWidth();
				
				//最优w计算
				if (DebugConfig.logEnabled) {
					Log.i("tt", "测量计算泡泡可用的宽度：" 
							+ Math.floor(ttapplication.screenWidth - 105 * ttapplication.BASE_DENSITY * ttapplication.scaleX));
				}
				// Adds 10 scaled units to a narrower bubble and 20 to a full-width one; e.g. w 400
				// with density 3 and scaleX 1 becomes 430.
				if (w < Math.floor(ttapplication.screenWidth - 105 * ttapplication.BASE_DENSITY * ttapplication.scaleX)) {
					w += 10 * ttapplication.BASE_DENSITY * ttapplication.scaleX;
				} else {
					w += 20 * ttapplication.BASE_DENSITY * ttapplication.scaleX;
				}
				if (DebugConfig.logEnabled)
					Log.i("tt", "测量后width最终为：" + w);
				
				//等待进度条
				RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.chatpop_container);
				ProgressBar progressBar = new ProgressBar(context);
				// The progress bar is 25*scaleAverage square, placed left of the avatar, with
				// rightMargin w pushing it just past the bubble, and vertically centered.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						(int)(size * ttapplication.scaleAverage),
						(int)(size * ttapplication.scaleAverage));
				params.addRule(RelativeLayout.LEFT_OF, R.id.iv_userhead);
				params.rightMargin = w;
				params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
				rl.addView(progressBar, params);
			}
		}
		return convertView;
	}
	
	//显示弹出控制菜单
	private void showPopupMenu(LayoutInflater inflater) {
			
		// Needs the context to be an Activity. The popup is two thirds of the screen width, and
		// the window is dimmed to alpha 0.8 until the dismiss listener restores 1.
		View pw = inflater.inflate(R.layout.context_menu_for_text, null);
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int screenWidth, screenHeight;     
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		popupWindow = new PopupWindow(pw, 
				screenWidth * 2 / 3, 
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		WindowManager.LayoutParams params = ((Activity)context).getWindow().getAttributes();
		params.alpha = 0.80f;
		((Activity)context).getWindow().setAttributes(params);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				WindowManager.LayoutParams params = ((Activity)context).getWindow().getAttributes();
				params.alpha = 1f;
				((Activity)context).getWindow().setAttributes(params);
			}
		});
			
		copyView = (TextView) pw.findViewById(R.id.pop_copy_tv);
		deleteView = (TextView) pw.findViewById(R.id.pop_delete_tv);
	}
		
		//显示Popup窗口
		private void showPopupAt(View vin) {
			// Needs showPopupMenu to run first, since it shows whatever popupWindow currently
			// holds.
			popupWindow.showAtLocation(vin, Gravity.CENTER, 0, 0);
		}
		
		//新闻报纸
		private void addNewspaperView(View convertView, String content, int timestamp) {
			// Gets message.receiverId as its timestamp. It adds the list to the bubble container
			// and sizes the list to its content, then sets a 10*BASE_DENSITY*scaleX side margin.
			// The cast below requires the container's parent to be a LinearLayout.
			NewsListView newsListView = new NewsListView(context, content, timestamp);
			newsListView.setSelector(R.drawable.list_layout_selector_newspaper);
	        RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.chatpop_container);
	        RelativeLayout.LayoutParams newsParams = new RelativeLayout.LayoutParams(
	                ViewGroup.LayoutParams.MATCH_PARENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT);
	        rl.addView(newsListView, newsParams);
	        rl.setBackgroundResource(R.drawable.newspaper_pop_selector);
	        rl.setPadding(0, 0, 0, 0);
	        ListViewUtil.setListViewHeight(newsListView);
	        //修改左右margin参数
	        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)rl.getLayoutParams();
	        params.leftMargin = (int) (10 * ttapplication.BASE_DENSITY * ttapplication.scaleX);
	        params.rightMargin = (int) (10 * ttapplication.BASE_DENSITY * ttapplication.scaleX);
	        rl.setLayoutParams(params);
		}
		
		//复制、删除触摸监听
		class MessageTouchListener implements View.OnTouchListener {
			
			private Context context;
			/**
			 * The row position captured at long-press time, used directly for copy and delete.
			 */
			private int messageIndex;
			
			public MessageTouchListener(Context context, int position) {
				this.context = context;
				this.messageIndex = position;
			}
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TextView textView;
				//复制
				if (v.getId() == R.id.pop_copy_tv) {
					textView = (TextView) v;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						textView.setTextColor(0xff008eff); //改颜色
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						textView.setTextColor(0xffffffff); //还原颜色
						ClipboardUtils.copyText(context, messages.get(messageIndex).content);
						Toast.makeText(context, "已复制", DELAY_MS).show();
						if (popupWindow != null) {
							popupWindow.dismiss();
						}
					}
				} else { //删除
					textView = (TextView) v;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						textView.setTextColor(0xff008eff); //改颜色
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						textView.setTextColor(0xffffffff); //还原颜色
						// The context must be a ChatActivity; team chats use deleteTeamMessage.
						// Both calls receive the message's length field.
						if (session.type == ChatType.TEAM.getValue()) {
							((ChatActivity)context).deleteTeamMessage(messages.get(messageIndex).length);
						} else {
							((ChatActivity)context).deleteMessage(messages.get(messageIndex).length);
						}
						//如果删除的是最后一条消息,发送广播.通知刷新
						if (messageIndex == messages.size() - 1) {
							Intent intent = new Intent("com.obvovik.tt.CHAT_LASTMESSAGE_MESSAGE_DELETED");						
							intent.putExtra("object", session.contact.userInfo);
							context.sendBroadcast(intent);
						}
						//local remove
						messages.remove(messageIndex);
						notifyDataSetChanged();
						if (popupWindow != null) {
							popupWindow.dismiss();
						}
					}
				}
				return true;
			}
		}
		
		/**
		 * Repeats the constructor's avatar choice without notifying, so rows show the new avatar
		 * on their next getView.
		 */
		public void loadOtherAvatar() {
			if (session.type == ChatType.CONTACT.getValue()) {
				if (session.contact.avatar != null) {
					otherAvatar = RoundBitmapUtils.roundCornersCompact(
							BitmapUtil.decodeBytes(session.contact.avatar));
				}
			} else if (session.type == ChatType.OFFICAL.getValue()) {
				if (session.official.data != null) {
					otherAvatar = RoundBitmapUtils.roundCornersCompact(
							BitmapUtil.decodeBytes(session.official.data));
				}
			}
		}
}
