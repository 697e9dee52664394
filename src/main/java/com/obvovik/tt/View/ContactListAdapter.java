/*
 * Adapts a list of TextHolder contacts into rows of an indexed contact list, grouped by the first
 * character of each holder's text. getView recycles row views through ContactViewHolder. It then
 * uses getSectionForPosition and getPositionForSection together to decide whether a row opens a
 * group and shows its catalog header, and compares neighbouring texts to decide whether a divider
 * shows. Each row shows a decoded avatar or the default one, the nickname and the account, and
 * opens ProfileActivity for that contact when tapped. setContacts swaps the whole list and
 * triggers a redraw.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obvovik.face.emoji.EmojiTextView;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.R;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.TextHolder;
import com.obvovik.utils.BitmapUtil;

import java.util.List;

public class ContactListAdapter extends BaseAdapter implements SectionIndexer{
	private Context context = null;
	private List<TextHolder> contacts = null;
	private LayoutInflater inflater = null;
	
	public ContactListAdapter(Context context, List<TextHolder> users) {
		this.context = context;
		this.contacts = users;
		this.inflater = LayoutInflater.from(this.context);
	}
	
	/**
	 * Replaces the contacts and refreshes the list
	 * @param users
	 */
	public void setContacts(List<TextHolder> users) {
		this.contacts = users;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view draws no rows.
		return this.contacts == null ? 0 : this.contacts.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null instead of an exception.
		return position < this.contacts.size() ? this.contacts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final TextHolder curItem = contacts.get(position);
		ContactViewHolder holder = null;
		// Only a fresh row is inflated and looked up. A recycled convertView brings its holder
		// back through its tag, so every field below must be reset on each bind.
		if (convertView==null){

			//初始化holder
			holder=new ContactViewHolder();

			//获得view对象
			convertView = this.inflater.inflate(R.layout.item_contact_list, null);
			holder.avatar = (ImageView)convertView.findViewById(R.id.iv_avatar);
			holder.catalogView = (TextView)convertView.findViewById(R.id.catalogTv);



			holder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.re_item_user);
			holder.nameView = (EmojiTextView)convertView.findViewById(R.id.tv_name);
			holder.numberView  = (TextView)convertView.findViewById(R.id.txtcontactnum);
			holder.addButton  = (Button)convertView.findViewById(R.id.btn_contactadd);
			holder.divider = (View)convertView.findViewById(R.id.line1);

			//记录该holder
			convertView.setTag(holder);
		}else{
			holder=(ContactViewHolder)convertView.getTag();
		}
		int section = getSectionForPosition(position);
		
		
		//判断是否是该集合中的最后一个Item
		if(position<this.contacts.size()-1){
			TextHolder nextText = this.contacts.get(position+1);
			if(curItem.text.equals(nextText.text)){
				holder.divider.setVisibility(View.VISIBLE);
			}else{
				holder.divider.setVisibility(View.INVISIBLE);
			}
		}
		if(position==this.contacts.size()-1){
			holder.divider.setVisibility(View.INVISIBLE);
		}

      // A row shows the header only if it is the first index whose upper-cased first character
      // equals this row's section. With "A","A","B", rows 0 and 2 show "A" and "B", and row 1
      // hides it with GONE so it takes no space.
      if (position == getPositionForSection(section)) {
           holder.catalogView.setVisibility(View.VISIBLE);
           holder.catalogView.setText(curItem.text);
      } else {
           holder.catalogView.setVisibility(View.GONE);
      }

		// The avatar bytes are decoded on every bind. A null result falls back to the shared
		// default bitmap, so a recycled row never keeps another contact's picture.
		Bitmap bmp = BitmapUtil.decodeBytes(this.contacts.get(position).info.avatar);
		if(bmp != null) {
			holder.avatar.setImageBitmap(bmp);
		}else {
			holder.avatar.setImageBitmap(MainActivity.DEFAULT_AVATAR);
		}
		holder.addButton.setVisibility(View.GONE);

		
		//Set Name content
		holder.nameView.setText(this.contacts.get(position).info.userInfo.nickname);
		holder.numberView.setText(this.contacts.get(position).info.userInfo.account);

		// The listener is replaced on every bind and reads the final position, so a recycled row
		// opens the profile of the contact it now shows. Only the type and the session id are
		// filled into the ChatItem passed as "withitem".
		holder.itemLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context,ProfileActivity.class);
				ChatItem chatItem = new ChatItem();
				chatItem.type = ChatType.CONTACT.getValue();
				chatItem.contact.userInfo.sessionId = contacts.get(position).info.userInfo.sessionId;
				i.putExtra("withitem",chatItem);
				context.startActivity(i);
			}});
		// This sets the same text again, through getText().
		holder.catalogView.setText(this.contacts.get(position).getText());
		return convertView;
	}

        //根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	@Override
	public int getPositionForSection(int section) {
		// Scans from the start, so the first match wins and the cost grows with the list size. It
		// returns -1 when no row matches.
		for (int i = 0; i < getCount(); i++) {
			String sortStr =contacts.get(i).getText().toUpperCase();
	          char firstChar = sortStr.charAt(0);
	          if (firstChar == section) {
	           return i;
	          }
		}
		
		return -1;
	}

	 //根据ListView的当前位置获取分类的首字母的Char ascii值
	@Override
	public int getSectionForPosition(int position) {
		// Returns the raw first character as an int, without upper-casing it. An empty text throws
		// here.
		return contacts.get(position).getText().charAt(0);
	}

	@Override
	public Object[] getSections() {
		return null;
	}
	
	private String getFirstLetter(String data){
		// Takes the first character after trimming and keeps it only if it is an ASCII capital
		// letter. Anything else, such as a digit, maps to "#".
		String item = data.trim().substring(0,1).toUpperCase();
		if(item.matches("[A-Z]")){
			return item;
		}
		return "#";
	}
		    
  /**
   * Stored in each row's tag, so the findViewById lookups run once per inflated view.
   */
  public final class ContactViewHolder {
        public ImageView avatar;
		public TextView catalogView;
        public EmojiTextView nameView;
        public TextView numberView;
        public Button addButton;
        public CheckBox checkBox;

        private RelativeLayout itemLayout;
        public View divider;
    }

	/**
	 * Row views of item_contact_list (and item_select_teamleader_list), for the other contact adapters.
	 */
	public static final class ViewHolder {
		public ImageView avatar;
		public EmojiTextView nameText;
		public TextView catalogText;
		public TextView numberText;
		public Button addButton;
		public ImageView realNameIcon;
		public ImageView realNameIconGirl;
		public TextView realNameText;
	}
}
