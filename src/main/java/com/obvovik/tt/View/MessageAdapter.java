/*
 * Binds a list of ChatItem conversations to list rows, one row per item. Each row shows an avatar,
 * a title, a last-message summary with its time, and an unread badge. The item's type picks one of
 * three sources: an official account, a team, or a contact. getView reuses rows through a
 * ViewHolder kept in the row's tag, so every bind must reset whatever a previous item may have
 * changed. setMessages only swaps the list reference and does not call notifyDataSetChanged.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.FaceUtils;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.ContentType;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.RoundBitmapUtils;
import com.obvovik.utils.TimeUtils;
import com.obvovik.utils.WebUrlUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter {
	private static final int defaultLimit = 6;
	private int limit = defaultLimit;
	private LayoutInflater inflater;
	/**
	 * Held by reference and not copied, so getCount and getItem always read the caller's current
	 * list.
	 */
	private List<ChatItem> messages;
	private Context context;

	public MessageAdapter(Context context, List<ChatItem> messages) {
		this.context = context;
		this.messages = messages;
		this.inflater = LayoutInflater.from(context);
	}

	public void setMessages(List<ChatItem> messages) {
		this.messages = messages;
	}

	public int getCount() {
		return messages.size();
	}

	public Object getItem(int position) {
		return messages.get(position);
	}

	public long getItemId(int position) {
		// Row ids are positions, so an item's id changes when items before it are inserted or
		// removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Inflating with a null parent drops the root layout params, so the AbsListView params set
		// on each bind below supply the width and height.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.item_message_list, null);

			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);

			holder.realnameIcon = (ImageView) convertView
					.findViewById(R.id.message_realnameicon);

			holder.sureName = (TextView) convertView
					.findViewById(R.id.message_sure_name);

			holder.realnameIconGirl = (ImageView) convertView
					.findViewById(R.id.message_realnameicon_girl);

			holder.subtitle = (TextView) convertView
					.findViewById(R.id.subtitle);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.badge = (TextView) convertView.findViewById(R.id.badge);
			holder.line = convertView.findViewById(R.id.line1);
			holder.icon.setImageBitmap(MainActivity.DEFAULT_AVATAR);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The divider under the last row is made INVISIBLE rather than GONE, so that row keeps the
		// same height as the others.
		if (position == messages.size() - 1) {
			holder.line.setVisibility(View.INVISIBLE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}

		// Reset on every bind, because a reused row keeps its previous item's state. The contact
		// branch below only ever shows the real-name views and never hides them.
		holder.realnameIcon.setVisibility(View.GONE);
		holder.realnameIconGirl.setVisibility(View.GONE);
		holder.sureName.setVisibility(View.GONE);
		convertView.setVisibility(View.VISIBLE);
		convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));

		ChatItem item = (ChatItem) messages.get(position);
		if (item != null) {
			if (item.type == ChatType.OFFICAL.getValue()) {
				// 如果公众号不存在了则隐藏布局
				if (item.official.hidden) {
					// A deleted official account stays in the list but is shrunk to height 1 and
					// set GONE; each bind above makes a recycled row visible again.
					AbsListView.LayoutParams layoutParamse = new AbsListView.LayoutParams(
					// 设置公众号不存在的隐藏
							AbsListView.LayoutParams.MATCH_PARENT, 1);
					convertView.setLayoutParams(
					// 设置公众号不存在的隐藏
							new AbsListView.LayoutParams(0, 1));
					convertView.setVisibility(View.GONE);
				}
				holder.realnameIcon.setVisibility(View.GONE);
				// A null path and an undecodable file both fall back to DEFAULT_AVATAR. Official
				// avatars are shown as decoded, without the corner rounding used for teams and
				// contacts.
				if (item.official.avatarPath != null) {
					Bitmap bitmapn = BitmapUtil.decodeFileStream(item.official.avatarPath);
					if (bitmapn != null) {
						holder.icon.setImageBitmap(bitmapn);
					} else {
						holder.icon.setImageBitmap(MainActivity.DEFAULT_AVATAR);
					}
				} else {
					holder.icon.setImageBitmap(MainActivity.DEFAULT_AVATAR);
				}

				holder.title.setText(item.official.config.title);
			} else if (item.type == ChatType.TEAM.getValue()) {
				// 如果群组不存在了则隐藏布局
				if (item.team.hidden) {
					AbsListView.LayoutParams layoutParamse = new AbsListView.LayoutParams(
					// 设置群组不存在的隐藏
							AbsListView.LayoutParams.MATCH_PARENT, 1);
					convertView.setLayoutParams(
					// 设置群组不存在的隐藏
							new AbsListView.LayoutParams(0, 1));
					convertView.setVisibility(View.GONE);
				}
				holder.realnameIcon.setVisibility(View.GONE);
				if (item.team.avatarPath != null) {

					// Team avatars are decoded and then rounded. A missing or undecodable file
					// falls back to DEFAULT_GROUP_AVATAR, not the person avatar.
					Bitmap bitmap = BitmapUtil.decodeFileStream(item.team.avatarPath);
					if (bitmap != null) {
						Bitmap newBitMap = RoundBitmapUtils
								.roundCornersCompact(bitmap);
						if (newBitMap != null) {
							holder.icon.setImageBitmap(newBitMap);
						}
					} else {
						holder.icon
								.setImageBitmap(MainActivity.DEFAULT_GROUP_AVATAR);
					}
				} else {
					holder.icon
							.setImageBitmap(MainActivity.DEFAULT_GROUP_AVATAR);
				}

				String groupName = item.team.config.name;
				// A group whose name is exactly "群聊" shows its members instead, but only when
				// that is not empty.
				if (groupName.equals("群聊")) {
					if (!TextUtils.isEmpty(item.team.config.members)) {
						groupName = item.team.config.members;
					}
				}
				holder.title.setText(groupName);
			} else {
				if (item.contact.avatarPath != null) {
					Bitmap bitmapn = BitmapUtil.decodeFileStream(item.contact.avatarPath);
					if (bitmapn != null) {
						Bitmap newBitMap = RoundBitmapUtils
								.roundCornersCompact(bitmapn);
						if (newBitMap != null) {
							holder.icon.setImageBitmap(newBitMap);
						}
					} else {
						holder.icon.setImageBitmap(MainActivity.DEFAULT_AVATAR);
					}
				} else {
					holder.icon.setImageBitmap(MainActivity.DEFAULT_AVATAR);
				}
				// The real name is shown only when status is positive and title is not
				// empty. code 1 takes the pink icon and color, and every other value takes the
				// blue one.
				if (item.contact.userInfo.status > 0 && !TextUtils.isEmpty(item.contact.userInfo.title)) {
					holder.sureName.setText(item.contact.userInfo.title);
					holder.sureName.setVisibility(View.VISIBLE);
					if (item.contact.userInfo.code != 1) {
						holder.realnameIcon.setVisibility(View.VISIBLE);
						holder.realnameIconGirl.setVisibility(View.GONE);
						holder.sureName.setTextColor(context.getResources()
								.getColor(R.color.blue));
					} else {
						holder.realnameIconGirl.setVisibility(View.VISIBLE);
						holder.realnameIcon.setVisibility(View.GONE);
						holder.sureName.setTextColor(context.getResources()
								.getColor(R.color.pink));
					}
				}
				holder.title.setText(item.contact.userInfo.nickname);
			}
			// The summary is built per chat type. Official and team text is trimmed and cut at its
			// first newline, friend text is only trimmed, and file, photo, voice, video and news
			// types get bracketed labels instead.
			if (item.lastMessage != null) {
				String subtitle = "";
				String time = "";
				Date tempDate = null;
				if (item.type == ChatType.OFFICAL.getValue()) {

					tempDate = item.lastMessage.officialMessage.time;
					subtitle = item.lastMessage.officialMessage.content.trim();
					// The test is > 0 because trim has already removed any leading newline, so
					// only a later one can be found. For example, "Hi\nthere" becomes "Hi".
					if (subtitle.indexOf("\n") > 0) {
						subtitle = subtitle
								.substring(0, subtitle.indexOf("\n"));

					}
				} else if (item.type == ChatType.TEAM.getValue()) {

					// String.valueOf followed by Long.parseLong turns teamId into a long, which
					// throws NumberFormatException if its text is not an integer. That value is
					// treated as seconds and multiplied by 1000 to give Date's milliseconds; for
					// example, 1,000,000,000 becomes 1,000,000,000,000 ms.
					tempDate = new Date(Long.parseLong(String
							.valueOf(item.lastMessage.teamMessage.teamId)) * 1000);

					// Any msgSeq outside the five media and news types takes the plain-text path,
					// including RED_PACKET_MSG. That subtitle is then replaced after the time is
					// formatted.
					if (item.lastMessage.teamMessage.msgSeq != MessageType.FILE_CHAT_MSG.getValue() && item.lastMessage.teamMessage.msgSeq != MessageType.PHOTO_CHAT_MSG.getValue()
							&& item.lastMessage.teamMessage.msgSeq != MessageType.VOICE_CHAT_MSG.getValue() && item.lastMessage.teamMessage.msgSeq != MessageType.VIDEO_CHAT_MSG.getValue()
							&& item.lastMessage.teamMessage.msgSeq != MessageType.NEWS_CHAT_MSG.getValue()) {
						subtitle = item.lastMessage.teamMessage.content.trim();
						if (subtitle.indexOf("\n") > 0) {
							subtitle = subtitle.substring(0,
									subtitle.indexOf("\n"));
						}
					} else if (item.lastMessage.teamMessage.msgSeq == MessageType.FILE_CHAT_MSG
							.getValue()) {
						// For team files, the read flag picks the source. When read, content is
						// parsed as JSON to get its filename, and a missing filename key leaves
						// just the label; if parsing fails, the raw trimmed content is used. When
						// unread, the label is followed by the last path segment of remark.
						if (item.lastMessage.teamMessage.read) {
							try {
								JSONObject jo = new JSONObject(item.lastMessage.teamMessage.content);
								subtitle = "[文件]"
										+ jo.optString("filename");
							} catch (Exception e) {
								subtitle ="[文件]" + item.lastMessage.teamMessage.content.trim();
							}

						} else {
							subtitle = "[发送文件]"
									+ WebUrlUtils
											.getLastPathSegment(item.lastMessage.teamMessage.remark
													.trim());
						}
					} else if (item.lastMessage.teamMessage.msgSeq == MessageType.PHOTO_CHAT_MSG
							.getValue()) {
						if (item.lastMessage.teamMessage.read) {
							subtitle = "[照片]";
						} else {
							subtitle = "[照片]";
						}
					} else if (item.lastMessage.teamMessage.msgSeq == MessageType.VOICE_CHAT_MSG
							.getValue()) {
						if (item.lastMessage.teamMessage.read) {
							subtitle = "[语音]";
						} else {
							subtitle = "[语音]";
						}
					} else if (item.lastMessage.teamMessage.msgSeq == MessageType.VIDEO_CHAT_MSG
							.getValue()) {
						if (item.lastMessage.teamMessage.read) {
							subtitle = "[视频]";
						} else {
							subtitle = "[视频]";
						}
					} else if (item.lastMessage.teamMessage.msgSeq == MessageType.NEWS_CHAT_MSG
							.getValue()) {
						if (item.lastMessage.teamMessage.read) {
							subtitle = "[合同消息]";
						} else {
							subtitle = "[合同消息]";
						}
					}

				} else {
					// Friend chats take their time from receiverId the same way, as seconds times
					// 1000.
					tempDate = new Date(Long.parseLong(String
							.valueOf(item.lastMessage.friendMessage.receiverId)) * 1000);

					if (item.lastMessage.friendMessage.msgType != MessageType.FILE_CHAT_MSG.getValue() && item.lastMessage.friendMessage.msgType != MessageType.PHOTO_CHAT_MSG.getValue()
							&& item.lastMessage.friendMessage.msgType != MessageType.VOICE_CHAT_MSG.getValue() && item.lastMessage.friendMessage.msgType != MessageType.VIDEO_CHAT_MSG.getValue()
							&& item.lastMessage.friendMessage.msgType != MessageType.NEWS_CHAT_MSG.getValue()) {
						subtitle = item.lastMessage.friendMessage.content.trim();
					} else if (item.lastMessage.friendMessage.msgType == MessageType.FILE_CHAT_MSG
							.getValue()) {
						// Here the incoming flag, not the read flag, chooses between parsing
						// content as JSON for a filename and showing the last path segment of
						// fileName.
						if (item.lastMessage.friendMessage.incoming) {
							try {
								JSONObject jo = new JSONObject(item.lastMessage.friendMessage.content);
								subtitle = "[文件]"
										+ jo.optString("filename");
							} catch (Exception e) {
								subtitle = "[文件]"+item.lastMessage.friendMessage.content.trim();
							}
						} else {
							subtitle = "[发送文件]"
									+ WebUrlUtils
											.getLastPathSegment(item.lastMessage.friendMessage.fileName
													.trim());
						}
					} else if (item.lastMessage.friendMessage.msgType == MessageType.PHOTO_CHAT_MSG
							.getValue()) {
						if (item.lastMessage.friendMessage.incoming) {
							subtitle = "[照片]";
						} else {
							subtitle = "[照片]";
						}
					} else if (item.lastMessage.friendMessage.msgType == MessageType.VOICE_CHAT_MSG
							.getValue()) {
						if (item.lastMessage.friendMessage.incoming) {
							subtitle = "[语音]";
						} else {
							subtitle = "[语音]";
						}
					} else if (item.lastMessage.friendMessage.msgType == MessageType.VIDEO_CHAT_MSG
							.getValue()) {
						if (item.lastMessage.friendMessage.incoming) {
							subtitle = "[视频]";
						} else {
							subtitle = "[视频]";
						}
					} else if (item.lastMessage.friendMessage.msgType == MessageType.NEWS_CHAT_MSG
							.getValue()) {
						if (item.lastMessage.friendMessage.incoming) {
							subtitle = "[合同消息]";
						} else {
							subtitle = "[合同消息]";
						}
					}

					// The prefix is added after all the type labels, so it marks every kind of
					// outgoing friend message that is still unread.
					if (!item.lastMessage.friendMessage.incoming && !item.lastMessage.friendMessage.read) {
						subtitle = "\u2b05\ufe0e" + subtitle;
					}
				}
				time = TimeUtils.formatChatTime(tempDate, false);
				// This check reads teamMessage.msgSeq and then friendMessage.msgType for every
				// chat type, not only the matching one. When either equals RED_PACKET_MSG, the
				// subtitle built above is discarded. FaceUtils.addRedPacketSpan then renders
				// "[TT12]" followed by that message's raw content.
				if (item.lastMessage.teamMessage.msgSeq == MessageType.RED_PACKET_MSG.getValue()) {
					SpannableStringBuilder builder = FaceUtils
							.addRedPacketSpan(context, "[TT12]" + item.lastMessage.teamMessage.content);
					holder.subtitle.setText(builder);
				} else if (item.lastMessage.friendMessage.msgType == MessageType.RED_PACKET_MSG
						.getValue()) {
					SpannableStringBuilder builder = FaceUtils
							.addRedPacketSpan(context, "[TT12]" + item.lastMessage.friendMessage.content);
					holder.subtitle.setText(builder);
				} else {
					holder.subtitle.setText(subtitle);
				}
				holder.time.setText(time);
			} else {
				// Cleared so that a reused row shows no summary or time left over from its
				// previous item.
				holder.subtitle.setText("");
				holder.time.setText("");
			}

			// Web-URL official accounts get an 8-unit dot with no number, and every other row gets
			// a 12-unit badge showing the unread count. The size is units × BASE_DENSITY ×
			// scaleAverage, truncated to an int. For example, BASE_DENSITY 2 and scaleAverage 1.5
			// give 24 px for the dot and 36 px for the badge.
			if (item.type == ChatType.OFFICAL.getValue()
					&& item.official.config.type == ContentType.WEBURL.value()) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.badge
						.getLayoutParams();
				params.width = (int) (8 * ttapplication.BASE_DENSITY * ttapplication.scaleAverage);
				params.height = (int) (8 * ttapplication.BASE_DENSITY * ttapplication.scaleAverage);
				holder.badge.setLayoutParams(params);
				holder.realnameIcon.setVisibility(View.GONE);
				if (item.unreadCount > 0) {
					holder.badge.setVisibility(View.VISIBLE);
					// The text is cleared so a reused row does not show an old count inside the
					// dot.
					holder.badge.setText("");
				} else {
					// INVISIBLE rather than GONE keeps the badge's space in the layout whether or
					// not it is shown.
					holder.badge.setVisibility(View.INVISIBLE);
				}
			} else {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.badge
						.getLayoutParams();
				params.width = (int) (12 * ttapplication.BASE_DENSITY * ttapplication.scaleAverage);
				params.height = (int) (12 * ttapplication.BASE_DENSITY * ttapplication.scaleAverage);
				holder.badge.setLayoutParams(params);
				if (item.unreadCount > 0) {
					holder.badge.setVisibility(View.VISIBLE);
					holder.badge.setText(String.valueOf(item.unreadCount));
				} else {
					holder.badge.setVisibility(View.INVISIBLE);
				}
			}
		}

		return convertView;
	}

	/**
	 * Holds a row's child views after the first round of findViewById calls. It is stored as the
	 * row's tag and read back whenever the list hands that row over for reuse.
	 */
	public final class ViewHolder {
		public ImageView icon;
		public TextView title;
		public ImageView realnameIcon;
		public ImageView realnameIconGirl;
		public TextView sureName;
		public TextView subtitle;
		public TextView time;
		public TextView badge;
		public View line;
	}

}
