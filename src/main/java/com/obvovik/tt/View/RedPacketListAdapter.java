/*
 * Shows the claims of one red packet as rows built from SortableEntry values, reusing row views
 * through a holder in each view's tag. Each row shows an avatar decoded from bytes, the tag as the
 * name, numberText read as epoch seconds for the time, and score as a money amount. It marks the
 * current user's row with a badge and colour. When showTop is set, it also badges level-1 entries.
 * Colour and badges are reset on every bind before these checks, so reused rows do not keep old
 * marks.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.SortableEntry;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.TimeUtils;

import java.util.Date;
import java.util.List;

public class RedPacketListAdapter extends BaseAdapter
{
	private List<SortableEntry> items = null;
	private LayoutInflater inflater = null;
	private Context context;
	/**
	 * When false, no row shows the top badge or the top colour.
	 */
	private boolean showTop;

	public RedPacketListAdapter(Context context, List<SortableEntry> items, boolean showTop)
	{
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
		this.showTop = showTop;
	}

	@Override
	public int getCount()
	{
		// items must be non-null here.
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{

		// Rows carry no item object or id; callers get null and 0.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RedPacketViewHolder holder = null;
		if (convertView == null)
		{
			holder = new RedPacketViewHolder();
			convertView = inflater.inflate(R.layout.item_redpacket, parent, false);
			holder.icon = (ImageView) convertView.findViewById(R.id.image_icon);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_data);
			holder.amount = (TextView) convertView.findViewById(R.id.tv_num);
			holder.topBadge = (ImageView) convertView.findViewById(R.id.iv_zuigao);
			holder.meBadge = (ImageView) convertView.findViewById(R.id.iv_me);
			convertView.setTag(holder);
		}
		else
		{
			holder = (RedPacketViewHolder) convertView.getTag();
		}
		// Missing bytes or bytes that fail to decode both show the default avatar.
		if (items.get(position).data != null)
		{
			Bitmap myPhotoBm = BitmapUtil.decodeBytes(items.get(position).data);
			if (myPhotoBm != null)
			{
				holder.icon.setImageBitmap(myPhotoBm);
			}
			else
			{
				holder.icon.setImageBitmap(MainActivity.DEFAULT_AVATAR);
			}
		}
		else
		{
			holder.icon.setImageBitmap(MainActivity.DEFAULT_AVATAR);
		}

		holder.name.setText(items.get(position).tag);
		// numberText holds seconds and is scaled to milliseconds, so "60" becomes 60000;
		// non-numeric text throws NumberFormatException.
		Date date = new Date(Long.parseLong(items.get(position).numberText) * 1000);
		String timeText = TimeUtils.formatChatTime(date, true);
		holder.time.setText(timeText);
		String amountText = TeamRedPacketDetailsActivity.formatMoney(items.get(position).score);
		holder.amount.setText(amountText + "元");
		// Resets colour and both badges, because a reused row may carry marks from another entry.
		holder.amount.setTextColor(context.getResources().getColor(R.color.black));
		holder.topBadge.setVisibility(View.GONE);
		holder.meBadge.setVisibility(View.GONE);
		// The current user's row always gets the self badge and colour; if it is also level 1, the
		// top badge is added but the self colour stays.
		if (items.get(position).name.equals(AppConfig.currentUser.account))
		{
			holder.meBadge.setVisibility(View.VISIBLE);
			holder.amount.setTextColor(context.getResources().getColor(R.color.redpacket));
			if (showTop)
			{
				if (items.get(position).level == 1)
				{
					holder.topBadge.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.topBadge.setVisibility(View.GONE);
				}
			}
		}
		else if (showTop)
		{
			// For other users, level 1 gets the top badge and its own colour, and any other level
			// goes back to black.
			if (items.get(position).level == 1)
			{
				holder.topBadge.setVisibility(View.VISIBLE);
				holder.amount.setTextColor(context.getResources().getColor(R.color.redpacket_istop));
			}
			else
			{
				holder.topBadge.setVisibility(View.GONE);
				holder.amount.setTextColor(context.getResources().getColor(R.color.black));
			}
		}
		return convertView;
	}

	public class RedPacketViewHolder
	{
		public ImageView icon;
		public TextView name;
		public TextView time;
		public TextView amount;
		public ImageView topBadge;
		public ImageView meBadge;
	}
}
