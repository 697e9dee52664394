/*
 * Shows a list of ChatItems as rows that are either a group or a single contact, reusing row views
 * through a holder kept in each view's tag. Group rows show the group avatar and a single name
 * label, and hidden groups collapse to an invisible row. Contact rows show a rounded avatar, the
 * nickname and the account. Each branch sets the visibility of every holder view it switches, so a
 * reused row never keeps the other kind's layout. setItems swaps in a new list and refreshes the
 * view.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.face.emoji.EmojiTextView;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.R;
import com.obvovik.tt.model.ChatType;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.RoundBitmapUtils;

import java.util.List;

public class ContactListAdapter4 extends BaseAdapter
{
	/**
	 * May be null, in which case getCount reports no rows.
	 */
	private List<ChatItem> items = null;
	private LayoutInflater inflater = null;
	private Context context;

	public ContactListAdapter4(Context context, List<ChatItem> items)
	{
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the list reference and asks the list view to redraw every row.
	 */
	public void setItems(List<ChatItem> items)
	{
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Positions past the end give null instead of throwing.
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		ContactViewHolder holder = null;
		ChatItem item = items.get(position);

		// A new row is inflated without a parent and its holder is stored as the tag, so later
		// calls only read the tag.
		if (convertView == null)
		{
			holder = new ContactViewHolder();
			convertView = inflater.inflate(
					R.layout.item_select_teamleader_list, null);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.name = (EmojiTextView) convertView.findViewById(R.id.tv_name);
			holder.contactNum = (TextView) convertView.findViewById(R.id.txtcontactnum);
			holder.teamContainer = (LinearLayout) convertView.findViewById(R.id.ll_ttnumbershowtemp);
			holder.teamSendName = (TextView) convertView.findViewById(R.id.tv_teamsend_name);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ContactViewHolder) convertView.getTag();
		}
		ChatItem entry = items.get(position);
		// A null entry leaves a reused row showing its previous content.
		if (entry != null)
		{
			// Entries whose type is neither team nor contact leave the row unchanged.
			if (entry.type == ChatType.TEAM.getValue())
			{
				// Hidden groups are collapsed to a 1-pixel, gone row; other rows get the full size back,
				// as a recycled view may have been collapsed.
				if (entry.team.hidden)
				{
					new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
					convertView.setLayoutParams(new AbsListView.LayoutParams(0, 1));
					convertView.setVisibility(View.GONE);
				}
				else
				{
					convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					convertView.setVisibility(View.VISIBLE);
				}
				// 设置群头像
				if (entry.team.avatarPath != null)
				{
					// If decoding the avatar file returns null, the image view keeps whatever it
					// showed before.
					Bitmap bitmap = BitmapUtil.decodeFileStream(entry.team.avatarPath);
					if (bitmap != null)
					{
						holder.avatar.setImageBitmap(bitmap);
					}
				}
				else
				{
					holder.avatar
							.setImageBitmap(MainActivity.DEFAULT_GROUP_AVATAR);
				}
				// 设置群名称
				String teamName = entry.team.config.name;
				// When the configured name equals a fixed default group name, the member list
				// string is shown instead, but only if it is non-empty.
				if (teamName.equals("群聊")) {
					if (!TextUtils.isEmpty(entry.team.config.members)) {
						teamName = entry.team.config.members;
					}
				}
				// Group rows hide the number container and the name view and show the single
				// label; contact rows do the reverse.
				holder.teamContainer.setVisibility(View.GONE);
				holder.name.setVisibility(View.GONE);
				holder.teamSendName.setVisibility(View.VISIBLE);
				holder.teamSendName.setText(teamName);
			}
			else if (entry.type == ChatType.CONTACT.getValue())
			{
				// Restores full size and visibility, because a reused view may come from a
				// collapsed hidden group row.
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				convertView.setVisibility(View.VISIBLE);
				if (entry.contact.avatarPath != null)
				{
					Bitmap bitmap = BitmapUtil.decodeFileStream(entry.contact.avatarPath);
					if (bitmap != null)
					{
						// The avatar is rounded before display; if rounding returns null, the
						// previous image stays.
						Bitmap bitmaps = RoundBitmapUtils
								.roundCornersCompact(bitmap);
						if (bitmaps != null)
						{
							holder.avatar.setImageBitmap(bitmaps);
						}
					}
					else
					{
						holder.avatar
								.setImageBitmap(MainActivity.DEFAULT_AVATAR);
					}
				}
				else
				{
					holder.avatar
							.setImageBitmap(MainActivity.DEFAULT_AVATAR);
				}
				holder.teamContainer.setVisibility(View.VISIBLE);
				holder.name.setVisibility(View.VISIBLE);
				holder.teamSendName.setVisibility(View.GONE);
				holder.name.setText(items.get(position).contact.userInfo.nickname);
				holder.contactNum.setText(items.get(position).contact.userInfo.account);	
			}
		}
		return convertView;
	}

	public static final class ContactViewHolder
	{
		public ImageView avatar;
		public EmojiTextView name;
		public TextView contactNum;
		public LinearLayout teamContainer;
		public TextView teamSendName;
	}

}
