/*
 * Feeds a contact ListView from a list of TextHolder entries. Rows are grouped into sections by
 * the first character of each entry's text. Each row shows the avatar, nickname, account, and an
 * optional title with a blue or pink icon. Stranger rows also get an add button. The click handler
 * calls addFriend, which marks the contact as a friend, stores it in FriendStore and sends a
 * user-data edit request through UserModule. getView reads ContactFragment.scrolling to decide how
 * much avatar decoding to do while the list is moving.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obvovik.face.emoji.EmojiTextView;
import com.obvovik.tt.R;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Utils.FaceUtils;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.UserModule;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.model.FriendType;
import com.obvovik.tt.model.SyncOperation;
import com.obvovik.tt.model.TextHolder;
import com.obvovik.tt.model.TextPacket;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.RoundBitmapUtils;

import java.util.List;

public class ContactListAdapter2 extends BaseAdapter implements SectionIndexer {
	/**
	 * Can be null until updateContacts supplies a list. getCount then reports zero, but getItem,
	 * getView and the section methods index the list directly.
	 */
	private List<TextHolder> contacts = null;
	private Context context;
	private LayoutInflater inflater = null;
	/**
	 * Owning fragment; only its scrolling flag is read, on every bind.
	 */
	private ContactFragment state = null;

	public ContactListAdapter2(ContactFragment state, Context context, List<TextHolder> contacts) {
		this.state = state;
		this.context = context;
		this.contacts = contacts;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Swaps the whole backing list and makes the ListView rebind all visible rows.
	 */
	public void updateContacts(List<TextHolder> contacts) {
		this.contacts = contacts;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return contacts == null ? 0 : contacts.size();
	}

	@Override
	public Object getItem(int position) {
		// Guards only the upper bound: a negative position, or a null list, still throws.
		return (position < contacts.size()) ? contacts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final TextHolder contact = contacts.get(position);
		ViewHolder holder = null;
		// Fresh rows look up their child views once and cache them in the ViewHolder tag. Recycled
		// rows reuse the cached holder and first reset the avatar to the default image, so a stale
		// picture from another contact does not show.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_contact_list, null);

			holder.avatar = ((ImageView) convertView.findViewById(R.id.iv_avatar));
			holder.name = ((EmojiTextView) convertView.findViewById(R.id.tv_name));
			holder.catalog = ((TextView) convertView.findViewById(R.id.catalogTv));
			holder.number = ((TextView) convertView.findViewById(R.id.txtcontactnum));
			holder.addButton = ((Button) convertView.findViewById(R.id.btn_contactadd));
			holder.realNameIconGirl = ((ImageView) convertView.findViewById(R.id.contact_realnameicon_girl));
			holder.realNameIcon = ((ImageView) convertView.findViewById(R.id.contact_realnameicon));
			holder.sureName = (TextView) convertView.findViewById(R.id.contact_sure_name);
			holder.line = convertView.findViewById(R.id.line1);

			convertView.setTag(holder);

			// The avatar's tag records which position this row currently shows.
			holder.avatar.setTag(Integer.valueOf(position));
		} else {
			holder = (ViewHolder) convertView.getTag();
			holder.avatar.setTag(Integer.valueOf(position));
			holder.avatar.setImageBitmap(MainActivity.DEFAULT_AVATAR);
		}

		// When the list is still, the avatar is always decoded, falling back to the default if
		// decoding yields null. While scrolling, decoding is skipped when there are no avatar
		// bytes, leaving whatever image the row already has.
		if (state.scrolling == false) {
			Bitmap bitmap = RoundBitmapUtils.roundCornersCompact(BitmapUtil.decodeBytes((contact).info.avatar));

			if (bitmap != null)
				holder.avatar.setImageBitmap(bitmap);
			else
				holder.avatar.setImageBitmap(MainActivity.DEFAULT_AVATAR);
		} else {
			if (contact.info.avatar != null) {
				Bitmap bitmap = RoundBitmapUtils.roundCornersCompact(BitmapUtil.decodeBytes((contact).info.avatar));

				if (bitmap != null)
					holder.avatar.setImageBitmap(bitmap);
				else
					holder.avatar.setImageBitmap(MainActivity.DEFAULT_AVATAR);
			}
		}

		// The section is the character code of the entry's first text character. For example, text
		// "M" gives section 77.
		final int section = getSectionForPosition(position);
		// The divider under a row shows only if the next entry has equal text, i.e. the same
		// section. Otherwise it is hidden so a header can follow.
		if (position < contacts.size() - 1) {
			TextHolder contact1 = contacts.get(position + 1);
			if (contact.text.equals(contact1.text)) {
				holder.line.setVisibility(View.VISIBLE);
			} else {
				holder.line.setVisibility(View.INVISIBLE);
			}
		}

		// The last row never has a following row, so its divider is hidden.
		if (position == contacts.size() - 1) {
			holder.line.setVisibility(View.INVISIBLE);
		}

		// Only the first row of a section shows the header. For example, with texts A, B, B, the
		// row at index 2 maps back to index 1 and hides its header.
		if (position == getPositionForSection(section)) {
			holder.catalog.setVisibility(View.VISIBLE);
			holder.catalog.setText(contact.text);
		} else {
			holder.catalog.setVisibility(View.GONE);
		}

		// All three branches apply the same title rule. A title shows only when status is positive
		// and the title is non-empty. Code 1 selects the pink icon and colour; any other code
		// selects the blue ones. The branches differ only in the add button and in the nickname
		// rendering.
		if (contact.info.userInfo.sequence == FriendType.FRIEND.getValue()) {

			holder.addButton.setVisibility(View.GONE);

			if (contact.info.userInfo.status > 0 && !TextUtils.isEmpty(contact.info.userInfo.title)) {
				holder.sureName.setText(contact.info.userInfo.title);
				holder.sureName.setVisibility(View.VISIBLE);
				if (contact.info.userInfo.code != 1) {
					holder.realNameIcon.setVisibility(View.VISIBLE);
					holder.realNameIconGirl.setVisibility(View.GONE);
					holder.sureName.setTextColor(context.getResources().getColor(R.color.blue));
				} else {
					holder.realNameIconGirl.setVisibility(View.VISIBLE);
					holder.realNameIcon.setVisibility(View.GONE);
					holder.sureName.setTextColor(context.getResources().getColor(R.color.pink));
				}
			} else {
				holder.realNameIcon.setVisibility(View.GONE);
				holder.realNameIconGirl.setVisibility(View.GONE);
				holder.sureName.setVisibility(View.GONE);
			}
			holder.name.setText(contacts.get(position).info.userInfo.nickname);
			holder.number.setText(contacts.get(position).info.userInfo.account);

		} else if (contact.info.userInfo.sequence == FriendType.STRANGER.getValue()) {

			// Only strangers show the add button; friends and the other types hide it.
			holder.addButton.setVisibility(View.VISIBLE);

			if (contact.info.userInfo.status > 0 && !TextUtils.isEmpty(contact.info.userInfo.title)) {
				holder.sureName.setText(contact.info.userInfo.title);
				holder.sureName.setVisibility(View.VISIBLE);
				if (contact.info.userInfo.code != 1) {
					holder.realNameIcon.setVisibility(View.VISIBLE);
					holder.realNameIconGirl.setVisibility(View.GONE);
					holder.sureName.setTextColor(context.getResources().getColor(R.color.blue));
				} else {
					holder.realNameIconGirl.setVisibility(View.VISIBLE);
					holder.realNameIcon.setVisibility(View.GONE);
					holder.sureName.setTextColor(context.getResources().getColor(R.color.pink));
				}
			} else {
				holder.realNameIcon.setVisibility(View.GONE);
				holder.realNameIconGirl.setVisibility(View.GONE);
				holder.sureName.setVisibility(View.GONE);
			}

			// Stranger nicknames are run through FaceUtils.emojicodestring before display; the
			// other branches set the raw nickname.
			String irlName = contacts.get(position).info.userInfo.nickname;
			SpannableStringBuilder strBuilder = new SpannableStringBuilder(irlName);
			Spannable emojiTet = FaceUtils.emojicodestring(strBuilder, context);
			holder.name.setText(emojiTet);

			holder.number.setText(contacts.get(position).info.userInfo.account);
		} else {

			holder.addButton.setVisibility(View.GONE);

			if (contact.info.userInfo.status > 0 && !TextUtils.isEmpty(contact.info.userInfo.title)) {
				holder.sureName.setText(contact.info.userInfo.title);
				holder.sureName.setVisibility(View.VISIBLE);
				if (contact.info.userInfo.code != 1) {
					holder.realNameIcon.setVisibility(View.VISIBLE);
					holder.realNameIconGirl.setVisibility(View.GONE);
					holder.sureName.setTextColor(context.getResources().getColor(R.color.blue));
				} else {
					holder.realNameIconGirl.setVisibility(View.VISIBLE);
					holder.realNameIcon.setVisibility(View.GONE);
					holder.sureName.setTextColor(context.getResources().getColor(R.color.pink));
				}
			} else {
				holder.realNameIcon.setVisibility(View.GONE);
				holder.realNameIconGirl.setVisibility(View.GONE);
				holder.sureName.setVisibility(View.GONE);
			}

			holder.name.setText(contacts.get(position).info.userInfo.nickname);
			holder.number.setText(contacts.get(position).info.userInfo.account);
		}
		// The listener is replaced on every bind so it captures this bind's position. The button
		// is only visible for strangers, so only those rows can trigger addFriend.
		holder.addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addFriend(contacts.get(position));
			}
		});

		// Sets the header text again from getText(), whether or not the header is visible.
		holder.catalog.setText(contacts.get(position).getText());

		return convertView;
	}

	@Override
	public int getPositionForSection(int section) {

		// Linear scan for the first entry whose upper-cased first character equals the section
		// code. It returns -1 when none matches, and it throws on an entry with empty text.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = contacts.get(i).getText().toUpperCase();
			char firstChar = sortStr.charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Uses the first character without upper-casing it, so this mapping and
		// getPositionForSection agree only when that character is unchanged by toUpperCase.
		return contacts.get(position).getText().charAt(0);
	}

	@Override
	public Object[] getSections() {
		// No section labels are provided; only the two position/section mappings are implemented.
		return null;
	}

	/**
	 * Maps a string to its upper-cased first non-blank character when that is A–Z, otherwise "#".
	 * For example, " zoe" gives "Z" and "9x" gives "#". An empty or all-blank string makes
	 * substring throw.
	 */
	private String sectionLetter(String inputString) {
		String first = inputString.trim().substring(0, 1).toUpperCase();
		if (first.matches("[A-Z]")) {
			return first;
		} else {
			return "#";
		}
	}

	// add Friend
	public void addFriend(final TextHolder contact) {
		// Builds a fresh ContactItem carrying the contact's identity fields and avatar bytes, with
		// its type forced to FRIEND.
		byte[] bytes = contact.info.avatar;
		ContactItem item = new ContactItem();
		item.userInfo.sessionId = contact.info.userInfo.sessionId;
		item.userInfo.nickname = contact.info.userInfo.nickname;
		item.userInfo.signature = contact.info.userInfo.signature;
		item.userInfo.account = contact.info.userInfo.account;
		item.userInfo.token = contact.info.userInfo.token;
		item.avatar = bytes;
		item.userInfo.sequence = FriendType.FRIEND.getValue();

		FriendStore friendStore = FriendStore.getInstance(context);
		// A lookup result of zero or less means the friend is not stored yet: it is announced and
		// saved. Otherwise it is announced only if it has no group yet, and its stored record is
		// updated with group information.
		if (friendStore.findUidByNameOrId(item.userInfo.account, item.userInfo.sessionId) <= 0) {
			friendStore.notifyFriendAdded(item.userInfo);
			friendStore.saveFriend(item.userInfo);
		} else {
			if (friendStore.getGroupId(item.userInfo.sessionId) <= 0) {
				friendStore.notifyFriendAdded(item.userInfo);
			}
			friendStore.updateFriendWithGroup(item.userInfo);
		}

		// Sends the change to the server as a USERDATA_EDIT request, authenticated with the packet
		// of the currently connected user.
		TextPacket user = ChatConnection.getInstance(context).getUser();
		UserModule mUserModule = new UserModule(context);
		mUserModule.setLoginInfo(user);
		mUserModule.setUserInfo(item.userInfo);
		mUserModule.startRequest(SyncOperation.USERDATA_EDIT.getCode());
	}

	public final static class ViewHolder {
		public ImageView avatar;
		public EmojiTextView name;
		public TextView catalog;
		public TextView number;
		public Button addButton;
		public TextView sureName;
		public ImageView realNameIcon;
		public ImageView realNameIconGirl;
		public View line;
		/**
		 * Cached row views; one instance is stored in each row's tag by getView.
		 */
		public CheckBox checkBox;
	}
}
