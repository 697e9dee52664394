/*
 * Shows search results for adding friends as list rows, and handles adding one of them as a
 * friend. getView binds each ItemData entry to a recycled row. It uses FriendStore to swap the add
 * button for an "already added" button. Tapping a row opens ProfileActivity with a ChatItem built
 * from the entry. Tapping add calls addFriend, which saves or updates the local friend record,
 * sends a USERDATA_EDIT sync request and queues the avatar download. It then opens ChatActivity,
 * and the hosting Activity is told to finish.
 */
package com.obvovik.tt.View;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.FXAlertDialog;
import com.obvovik.tt.Base.ItemData;
import com.obvovik.tt.R;
import com.obvovik.tt.contact.AvatarDownloader;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.FriendType;
import com.obvovik.tt.model.SyncOperation;
import com.obvovik.tt.model.TextPacket;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.UserModule;
import com.obvovik.utils.BitmapUtil;

import java.util.List;

public class FriendListAdapter extends BaseAdapter {

	private List<ItemData> items;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Checked on every getView call to decide whether a row shows the add button or the exist
	 * button.
	 */
	private FriendStore friendDatabase;

	public FriendListAdapter(Context context, List<ItemData> items) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
		this.friendDatabase = FriendStore.getInstance(this.context);
	}

	/**
	 * Replaces the list reference rather than copying it, then redraws all rows.
	 */
	public void setItems(List<ItemData> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they change meaning after setItems.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// Inflates and looks up child views only for a new row, then reuses them through the tag
		// on recycled rows.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_addfriends_list, null);

			holder.avatarView = (ImageView) convertView
					.findViewById(R.id.addfriendicon);
			holder.nameView = (TextView) convertView.findViewById(R.id.title);
			holder.infoView = (TextView) convertView.findViewById(R.id.info);
			holder.addButton = (Button) convertView
					.findViewById(R.id.btn_addfriends);
			holder.existButton = (Button) convertView
					.findViewById(R.id.btn_exist_addfriends);
			holder.itemLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_addfriend);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		// Listeners are set again on every call because a recycled row may now show a different
		// position, and the handlers capture that position.
		holder.addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// subtitle holds the account, so this stops the current user from adding
				// themselves; only the alert activity opens.
				if (items.get(position).subtitle
						.equals(AppConfig.currentUser.account)) {
					context.startActivity(new Intent(context,
							FXAlertDialog.class).putExtra("msg", "不能添加自己到联系人!"));
				} else {
					addFriend(items.get(position));
					// The cast means the adapter must be created with an Activity as its context.
					// The broadcast lets other screens in the add-friend flow close as well.
					Intent intent = new Intent(
							"com.obvovik.tt.ADDFRI_ACTIVITY_FINISH");
					((Activity) context).sendBroadcast(intent);
					((Activity) context).finish();
				}
			}
		});
		holder.itemLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Maps ItemData onto the contact fields: title to nickname, subtitle to account,
				// summary to signature, count to sessionId, key to token.
				ChatItem item = new ChatItem();
				item.type = ChatType.CONTACT.getValue();
				item.contact.avatar = BitmapUtil.toPngBytes(items.get(position).avatar);
				item.contact.userInfo.nickname = items.get(position).title;
				item.contact.userInfo.account = items.get(position).subtitle;
				item.contact.userInfo.signature = items.get(position).summary;
				item.contact.userInfo.sessionId = items.get(position).count;
				item.contact.userInfo.token = items.get(position).key;
				Intent intent = new Intent(context, ProfileActivity.class);
				intent.putExtra("withitem", item);
				context.startActivity(intent);
			}
		});

		/** already in the friend list? */
		if (friendDatabase.findUidByName(items.get(position).subtitle) > 0) {
			// A uid above zero counts as an existing friend, so only the exist button is shown.
			holder.addButton.setVisibility(View.GONE);
			holder.existButton.setVisibility(View.VISIBLE);
		} else {
			holder.addButton.setVisibility(View.VISIBLE);
			holder.existButton.setVisibility(View.GONE);
		}
		holder.avatarView.setImageBitmap(items.get(position).avatar != null ? items.get(position).avatar : MainActivity.DEFAULT_AVATAR);
		holder.nameView.setText(items.get(position).title + "("
				+ items.get(position).subtitle + ")");
		// summary must be non-null because trim is called on it. A blank or whitespace-only
		// summary shows the placeholder text.
		if (!TextUtils.isEmpty(items.get(position).summary.trim())) {
			holder.infoView.setText(items.get(position).summary);
		} else {
			holder.infoView.setText("这个人很懒什么也没留下...");
		}
		return convertView;
	}

	public final class ViewHolder {
		public ImageView avatarView;
		public TextView nameView;
		public TextView infoView;
		public Button addButton;
		public Button existButton;
		public LinearLayout itemLayout;
	}

	/**
	 * Uses the same field mapping as the row click, and marks the contact with the FRIEND sequence
	 * value.
	 */
	public void addFriend(ItemData data) {
		byte[] buffer = BitmapUtil.toPngBytes(data.avatar);

		ContactItem item = new ContactItem();
		item.userInfo.sessionId = data.count;
		item.userInfo.nickname = data.title;
		item.userInfo.signature = data.summary;
		item.userInfo.account = data.subtitle;
		item.userInfo.token = data.key;
		item.avatar = buffer;
		item.userInfo.sequence = FriendType.FRIEND.getValue();
		
		FriendStore fdb =FriendStore.getInstance(context);
        // The lookup uses both account and session id. With no match the friend is announced and
        // then saved as new.
        if (fdb.findUidByNameOrId(item.userInfo.account, item.userInfo.sessionId) <= 0) {  
			fdb.notifyFriendAdded(item.userInfo);
			fdb.saveFriend(item.userInfo);
        } else {
        	// An existing record without a group above zero is announced again before its group
        	// data is updated.
        	if(fdb.getGroupId(item.userInfo.sessionId) <= 0)
        		fdb.notifyFriendAdded(item.userInfo);
			fdb.updateFriendWithGroup(item.userInfo);
		}
		// The sync request carries the logged-in user from ChatConnection together with the new
		// friend's info.
		TextPacket user = ChatConnection.getInstance(context).getUser();
		UserModule userModule = new UserModule(context);
		userModule.setLoginInfo(user);
		userModule.setUserInfo(item.userInfo);
		userModule.startRequest(SyncOperation.USERDATA_EDIT.getCode());
		ChatItem intentItem = new ChatItem();
		intentItem.type = ChatType.CONTACT.getValue();
		// intentItem shares the same ContactItem object, so the sequence set below also lands on
		// item.
		intentItem.contact = item;
		intentItem.contact.userInfo.sequence = FriendType.FRIEND.getValue();
		
		AvatarDownloader.getInstance(context).queueContactAvatar(item);
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("withitem", intentItem);
		context.startActivity(intent);
	}
}
