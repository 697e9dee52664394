/*
 * Lists official accounts grouped by label letter for OfficalActivity. The list is held by
 * reference, not copied. Each row shows the account's icon decoded from detail.data, or the
 * default avatar, and its title. The SectionIndexer methods use a label's first character as the
 * section number. getView uses them to show the letter only on the first row of each group.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.model.LabelHolder;
import com.obvovik.utils.BitmapUtil;

import java.util.List;

/**
 * Official accounts of OfficalActivity grouped by label letter: icon (detail.data), title and the letter on the
 * first row of each section. A section is the char value of the label's first character.
 */
public class OfficialListAdapter extends BaseAdapter implements SectionIndexer {
	private List<LabelHolder> officals;
	private LayoutInflater inflater;

	public OfficialListAdapter(Context context, List<LabelHolder> officals) {
		this.officals = officals;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list shows as empty, though getItem and getView still expect a list.
		return officals == null ? 0 : officals.size();
	}

	@Override
	public Object getItem(int position) {
		return officals.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_offical_list, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.public_avatar);
			holder.letter = (TextView) convertView.findViewById(R.id.public_letter);
			holder.name = (TextView) convertView.findViewById(R.id.public_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		LabelHolder item = officals.get(position);
		// The letter shows only on a section's first row. With labels "A", "A", "B", row 1 has
		// section 'A' (65), getPositionForSection(65) returns 0, and 0 ≠ 1 hides the letter. Row 2
		// finds itself and shows "B".
		if (position == getPositionForSection(getSectionForPosition(position))) {
			holder.letter.setVisibility(View.VISIBLE);
			holder.letter.setText(item.getLabel());
		} else {
			holder.letter.setVisibility(View.GONE);
		}
		// The icon bytes are decoded again on every bind; undecodable or missing data falls back
		// to the default avatar.
		Bitmap icon = BitmapUtil.decodeBytes(item.detail.data);
		holder.avatar.setImageBitmap(icon != null ? icon : MainActivity.DEFAULT_AVATAR);
		holder.name.setText(item.detail.config.title);
		return convertView;
	}

	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			// A linear scan for the first row whose upper-cased first letter equals the section's
			// char value; -1 when no row matches.
			if (officals.get(i).getLabel().toUpperCase().charAt(0) == section) return i;
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// The raw first character as an int, for example 'B' → 66; an empty label would throw
		// here.
		return officals.get(position).getLabel().charAt(0);
	}

	@Override
	public Object[] getSections() {
		// No section array is supplied, so a fast-scroll overlay gets no letters from this
		// adapter.
		return null;
	}

	static final class ViewHolder {
		ImageView avatar;
		TextView letter;
		TextView name;
	}
}
