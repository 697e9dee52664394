/*
 * Backs the add-friends search result list, drawing each ItemData as a row with a default avatar,
 * "tag(account)" title, nickname line, an optional group header and either an add button or an
 * already-added button. Rows are grouped by the first character of each item's note:
 * getSectionForPosition returns that character as an int, and getPositionForSection finds the
 * first row whose upper-cased note starts with it, so only that row shows the header. Tapping add
 * starts an AddContactThread that reports back through messageHandler, whose success case hands
 * the first parsed user to openChatWithContact.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.FXAlertDialog;
import com.obvovik.tt.Base.ItemData;
import com.obvovik.tt.R;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.UserModule;
import com.obvovik.tt.async.ServerRequests.AddContactThread;
import com.obvovik.tt.contact.AvatarDownloader;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.FriendType;
import com.obvovik.tt.model.SyncOperation;
import com.obvovik.tt.model.TextPacket;
import com.obvovik.utils.BitmapUtil;

import java.util.List;

public class AddFriendsAdapter extends BaseAdapter implements SectionIndexer {
    private Context context;
    /**
     * getCount treats a null list as empty; getView and the section methods read it directly.
     */
    private List<ItemData> contacts = null;
    private LayoutInflater inflater = null;
    /**
     * Looked up for every bound row to decide which of the two buttons to show.
     */
    private FriendStore contactDao;
    private int lastSection;

    public AddFriendsAdapter(Context ctx,
                             List<ItemData> contacts) {
        context = ctx;
        this.contacts = contacts;
        inflater = LayoutInflater.from(context);
        contactDao = FriendStore.getInstance(ctx);
    }

    /**
     * Keeps the caller's list reference rather than a copy, then asks the list view to redraw.
     */
    public void setContacts(List<ItemData> contacts) {
        this.contacts = contacts;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null instead of an index exception.
        return (position < contacts.size()) ? contacts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift whenever setContacts swaps the list.
        return position;
    }


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ItemData item = contacts.get(position);
		ViewHolder cellItem;
		// A new row is inflated only when there is nothing to recycle; a recycled row gets its
		// child views back from the ViewHolder stored as its tag.
		if (convertView == null) {
			cellItem = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_addfriends_list, null);
			cellItem.icon = (ImageView) convertView.findViewById(R.id.addfriendicon);
			cellItem.title = (TextView) convertView.findViewById(R.id.title);
			cellItem.info = (TextView) convertView.findViewById(R.id.info);
			cellItem.addButton = (Button) convertView.findViewById(R.id.btn_addfriends);
			cellItem.existButton = (Button) convertView.findViewById(R.id.btn_exist_addfriends);
			cellItem.divider = convertView.findViewById(R.id.line1);
			cellItem.catalogTv = (TextView) convertView.findViewById(R.id.catalogTv);
			convertView.setTag(cellItem);
			convertView.setTag(cellItem);
			cellItem.icon.setTag(position);
		} else {
			cellItem = (ViewHolder) convertView.getTag();
			// Refreshed on reuse because the recycled view may now show a different position.
			cellItem.icon.setTag(position);
		}

		// For example tag "Li" and subtitle "li01" give the title "Li(li01)".
		String title = item.tag + "(" + item.subtitle + ")";
		// Reset on every bind, so a recycled row never keeps an image from the row it showed
		// before.
		cellItem.icon.setImageBitmap(MainActivity.DEFAULT_AVATAR);
		cellItem.title.setText(title);
		String info = "TT昵称：" + item.title;
		cellItem.info.setText(info);

		// The divider shows only when the next row has the same note, so it is hidden just before
		// the next group's header.
		if (position < contacts.size() - 1) {
			ItemData next = contacts.get(position + 1);
			if (item.note.equals(next.note))
				cellItem.divider.setVisibility(View.VISIBLE);
			else
				cellItem.divider.setVisibility(View.INVISIBLE);
		}

		// The last row has no next row, so it always hides the divider.
		if (position == contacts.size() - 1) {// 最后一行
			cellItem.divider.setVisibility(View.INVISIBLE);
		}

		// With notes "A", "A", "B", rows 0 and 2 match their section's first position and show a
		// header, while row 1 hides it.
		int section = getSectionForPosition(position);
		if (position == getPositionForSection(section)) {
			cellItem.catalogTv.setVisibility(View.VISIBLE);
			cellItem.catalogTv.setText(item.note);
		} else {
			cellItem.catalogTv.setVisibility(View.GONE);
		}

		cellItem.catalogTv.setText(contacts.get(position).getNote());
		Log.i("TelGetView", contacts.get(position).subtitle + "," + contactDao.findUidByName(contacts.get(position).subtitle));

		// A uid above zero for this account means it is already a friend, so the already-added
		// button replaces the add button.
		if (contactDao.findUidByName(contacts.get(position).subtitle) > 0) {
			cellItem.addButton.setVisibility(View.GONE);
			cellItem.existButton.setVisibility(View.VISIBLE);
		} else {
			cellItem.addButton.setVisibility(View.VISIBLE);
			cellItem.existButton.setVisibility(View.GONE);
		}

		// Set on every bind so the listener uses this row's current position; the user's own
		// account gets an alert instead of a request.
		cellItem.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (contacts.get(position).subtitle.equals(AppConfig.currentUser.account)) {
					context.startActivity(new Intent(context, FXAlertDialog.class).putExtra("msg", "不能添加自己到联系人!"));
				} else {
					new AddContactThread(contacts.get(position).subtitle, messageHandler).start();
				}
			}
		});
		return convertView;
	}

    // 添加好友请求成功后，打开与该联系人的聊天
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 0 carries the server's user list as text in msg.obj; other codes are ignored,
            // as is an empty parse result.
            switch (msg.what) {
                case 0:
                    List<ItemData> contacts = AddFriendsSearchActivity.parseUsers(msg.obj.toString());
                    if (contacts.size() > 0) {
                        ItemData item = contacts.get(0);
                        openChatWithContact(item);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Maps the item onto a new contact (count to sessionId, key to token, subtitle to account),
     * stores it locally, syncs it, queues its avatar and opens a chat with it.
     */
    public void openChatWithContact(ItemData item) {
        Bitmap bitmap = item.avatar;
        byte[] imageByte = BitmapUtil.toPngBytes(bitmap);

        ContactItem chatContact = new ContactItem();
        chatContact.userInfo.sessionId = item.count;
        chatContact.userInfo.nickname = item.title;
        chatContact.userInfo.signature = item.summary;
        chatContact.userInfo.account = item.subtitle;
        chatContact.userInfo.token = item.key;
        chatContact.avatar = imageByte;
        chatContact.userInfo.sequence = FriendType.FRIEND.getValue();

        FriendStore friendDao = FriendStore.getInstance(context);
        // A contact found by neither account nor session id is announced and saved as new; an
        // existing one is announced only if it has no group id yet, then updated.
        if (friendDao.findUidByNameOrId(chatContact.userInfo.account, chatContact.userInfo.sessionId) <= 0) {
            friendDao.notifyFriendAdded(chatContact.userInfo);
            friendDao.saveFriend(chatContact.userInfo);
        } else {
            if (friendDao.getGroupId(chatContact.userInfo.sessionId) <= 0) {
                friendDao.notifyFriendAdded(chatContact.userInfo);
            }
            friendDao.updateFriendWithGroup(chatContact.userInfo);
        }

        // The current login from ChatConnection is sent with the contact's data as a USERDATA_EDIT
        // request.
        TextPacket loginInfo = ChatConnection.getInstance(context).getUser();


        UserModule module = new UserModule(context);
        module.setLoginInfo(loginInfo);
        module.setUserInfo(chatContact.userInfo);
        module.startRequest(SyncOperation.USERDATA_EDIT.getCode());

        ChatItem chatWith = new ChatItem();
        chatWith.type = ChatType.CONTACT.getValue();
        chatWith.contact = chatContact;
        chatWith.contact.userInfo.sequence = FriendType.FRIEND.getValue();

        AvatarDownloader.getInstance(context).queueContactAvatar(chatContact);

        Intent intent = new Intent(context, ChatActivity.class);
        // The adapter's context need not be an Activity, and starting an activity from a
        // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("withitem", chatWith);
        context.startActivity(intent);
    }

    @Override
    public Object[] getSections() {
        // No section labels are supplied; sections are only used to place group headers.
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        // Linear scan over all rows, giving -1 when no note starts with the section character.
        for (int i = 0; i < getCount(); i++) {
            String s = contacts.get(i).getNote().toUpperCase();
            char firstChar = s.charAt(0);
            if (firstChar == section) {
                return i;
            }

        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The character itself is the section number, e.g. a note "B" gives 66.
        return contacts.get(position).getNote().charAt(0);
    }

    /**
     * ListView Item View缓存
     *
     * @note 复用View不需要每次都重新加载layout,通过保存View上子组件的引用来减少ui线程开销,提升复用效率
     */
    public static final class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView info;
        public Button addButton;
        public Button existButton;
        public View divider;

        /**
         * Group header text, visible only on the first row of its section.
         */
        public TextView catalogTv;

    }
}
