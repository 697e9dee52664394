/*
 * Lists ContactItem rows with a checkbox, avatar, nickname and account. Check state lives in a
 * static map from position to Boolean, which each new instance replaces and fills with false for
 * its initial list. getView reads that map for each row, and callers can read or swap it through
 * the static accessors. The add button in the row layout is always hidden.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.face.emoji.EmojiTextView;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.R;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.RoundBitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactListAdapter3 extends BaseAdapter {
	
	private Context context = null;
	private List<ContactItem> contacts = null;
	private LayoutInflater inflater = null;

    /**
     * Static, so every instance shares one map, and constructing a new adapter resets the check
     * state seen by any other; keys are row positions.
     */
    private static HashMap<Integer, Boolean> checkedMap;
    
    public List<String> selectedIds = new ArrayList<String>();

	public ContactListAdapter3(Context context, List<ContactItem> list) {
		this.context = context;
		contacts = list;
		inflater = LayoutInflater.from(this.context);
		checkedMap = new HashMap<Integer, Boolean>();
		initCheckedMap();
	}
		
	/**
	 * Puts false for positions 0 to size-1, and getView expects an entry for every position it
	 * draws.
	 */
	private void initCheckedMap() {
		for (int i = 0; i < contacts.size(); i++) {
			getCheckedMap().put(i, false);
		}
	}
	
	/**
	 * Swaps the list without touching checkedMap, so the map must already cover the new positions.
	 */
	public void setContacts(List<ContactItem> list) {
		contacts = list;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return contacts == null ? 0 : contacts.size();
	}
	

	@Override
	public Object getItem(int position) {
		// A position past the end gives null rather than throwing.
		if (position < contacts.size())
			return contacts.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder =null;
		ContactItem unit=contacts.get(position);
		
		// Rows are inflated once and reused, and the ViewHolder stored as the row's tag avoids
		// repeated findViewById calls.
		if (convertView == null) {
			viewHolder=new ViewHolder();
			convertView = inflater.inflate(R.layout.item_contactlist_listview_checkbox, null);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			viewHolder.avatarImage=(ImageView)convertView.findViewById(R.id.iv_avatar);
			viewHolder.nameText=(EmojiTextView)convertView.findViewById(R.id.tv_name);
			viewHolder.numberText=(TextView)convertView.findViewById(R.id.txtcontactnum);
			viewHolder.addButton=(Button)convertView.findViewById(R.id.btn_contactadd);				
			convertView.setTag(viewHolder);
		} else {
			viewHolder=(ViewHolder)convertView.getTag();
		}
		
		// Avatar bytes are decoded and rounded on every bind, and the shared default is shown when
		// nothing decodes.
		Bitmap thumb = RoundBitmapUtils.roundCornersCompact(BitmapUtil.decodeBytes(contacts.get(position).avatar));
		if (thumb != null)
			viewHolder.avatarImage.setImageBitmap(thumb);
		else
			viewHolder.avatarImage.setImageBitmap(MainActivity.DEFAULT_AVATAR);
		viewHolder.addButton.setVisibility(View.GONE);
		viewHolder.nameText.setText(contacts.get(position).userInfo.nickname);
		viewHolder.numberText.setText(contacts.get(position).userInfo.account);
		// Checked state comes from the map, not the view, so recycled rows show the state of their
		// own position.
		viewHolder.checkBox.setChecked(getCheckedMap().get(position));

		return convertView;
	}
	
	public final class ViewHolder {  
		public CheckBox checkBox;
		public ImageView avatarImage;  
		public EmojiTextView nameText;  
		public TextView numberText;  
		public Button addButton;  
	} 
	
	public static HashMap<Integer, Boolean> getCheckedMap() 
    { 
        return checkedMap; 
    } 
  
    /**
     * Replaces the map shared by all instances.
     */
    public static void setCheckedMap(HashMap<Integer, Boolean> checkedMap) 
    { 
        ContactListAdapter3.checkedMap = checkedMap; 
    }
}
