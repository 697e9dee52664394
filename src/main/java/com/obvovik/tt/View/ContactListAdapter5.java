/*
 * Binds a list of TextHolder contacts to rows of item_contact_list, using ContactListAdapter's
 * ViewHolder to cache each row's views. Each row shows a rounded avatar, a name and account styled
 * by the friend sequence value, and an optional title with a blue or pink icon. SectionIndexer
 * works on the first character of each holder's text: getView shows the catalog header only on the
 * first row of its section, which it finds through getSectionForPosition and
 * getPositionForSection. updateList swaps the backing list and asks attached views to redraw.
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
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obvovik.face.emoji.EmojiTextView;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.FaceUtils;
import com.obvovik.tt.model.FriendType;
import com.obvovik.tt.model.TextHolder;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.RoundBitmapUtils;

import java.util.List;

public class ContactListAdapter5 extends BaseAdapter implements
        SectionIndexer {


    /**
     * May be null, in which case getCount reports zero rows, but getView, getItem and the section
     * methods index it directly.
     */
    private List<TextHolder> contacts = null;
    private LayoutInflater inflater = null;
    private Context context;

    public ContactListAdapter5(Context context,
                               List<TextHolder> contacts) {
        this.context = context;
        this.contacts = contacts;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list reference instead of copying it, so later edits to that list appear
     * after the next notify.
     */
    public void updateList(List<TextHolder> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null instead of throwing, but negative positions still
        // reach List.get.
        return position < contacts.size() ? contacts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        ContactListAdapter.ViewHolder holder = null;
        final TextHolder mContent = contacts.get(position);
        if (view == null) {
            holder = new ContactListAdapter.ViewHolder();
            // Inflated with no parent view, then the holder is stored as the tag so recycled rows
            // skip the findViewById lookups.
            view = inflater.inflate(R.layout.item_contact_list, null);
            holder.avatar = (ImageView) view.findViewById(R.id.iv_avatar);
            holder.nameText = (EmojiTextView) view.findViewById(R.id.tv_name);
            holder.catalogText = (TextView) view.findViewById(R.id.catalogTv);
            holder.numberText = (TextView) view.findViewById(R.id.txtcontactnum);
            holder.addButton = (Button) view.findViewById(R.id.btn_contactadd);
            holder.realNameIconGirl = (ImageView) view.findViewById(R.id.contact_realnameicon_girl);
            holder.realNameIcon = (ImageView) view.findViewById(R.id.contact_realnameicon);
            holder.realNameText = (TextView) view.findViewById(R.id.contact_sure_name);
            view.setTag(holder);
        } else {
            holder = (ContactListAdapter.ViewHolder) view.getTag();
        }

        // Example of the header rule: texts "Bob", "Bill", "Cat" give sections 'B', 'B', 'C', and
        // position 1 maps back to index 0, so only rows 0 and 2 show the header. The lookup
        // compares an uppercased first char with the raw one, so a text starting with a lowercase
        // letter gets -1 and never shows a header.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            holder.catalogText.setVisibility(View.VISIBLE);
            holder.catalogText.setText(mContent.text);
        } else {
            holder.catalogText.setVisibility(View.GONE);
        }

        // Avatar bytes are decoded on every bind, and a null result falls back to the shared
        // default avatar.
        Bitmap avatarImage = BitmapUtil.decodeBytes(contacts.get(position).info.avatar);
        try {
            if (avatarImage != null) {
                Bitmap originalBitmap = RoundBitmapUtils.roundCornersCompact(avatarImage);
                holder.avatar.setImageBitmap(originalBitmap);

            } else {
                holder.avatar.setImageBitmap(MainActivity.DEFAULT_AVATAR);
            }
        } catch (OutOfMemoryError ex) {
            holder.avatar.setImageBitmap(avatarImage);
        }

        // Friends hide the add button. Strangers show it as an orange-bordered tag, and their name
        // passes through FaceUtils.emojicodestring. Any other sequence sets only the name and
        // account text.
        if (mContent.info.userInfo.sequence == FriendType.FRIEND.getValue()) {
            holder.addButton.setVisibility(View.GONE);
            holder.nameText.setText(contacts.get(position).info.userInfo.nickname);
            holder.numberText.setText(contacts.get(position).info.userInfo.account);
        } else if (mContent.info.userInfo.sequence == FriendType.STRANGER.getValue()) {
            holder.addButton.setText("陌生人");
            holder.addButton.setTextColor(0xFFFFA500);
            holder.addButton.setBackground(context.getResources().getDrawable(R.drawable.btn_orange_border_bg));
            holder.addButton.setVisibility(View.VISIBLE);
            String name = contacts.get(position).info.userInfo.nickname;
            Spannable span = new SpannableStringBuilder(name);
            span = FaceUtils.emojicodestring(span, context);
            holder.nameText.setText(span);
            holder.numberText.setText(contacts.get(position).info.userInfo.account);
        } else {
            holder.nameText.setText(contacts.get(position).info.userInfo.nickname);
            holder.numberText.setText(contacts.get(position).info.userInfo.account);
        }


        // The title row appears only when status is positive and the title is non-empty. Code 1
        // picks the pink girl icon and any other code picks the blue icon. In every other case
        // both icons and the text are hidden.
        if (mContent.info.userInfo.status > 0 && !TextUtils.isEmpty(mContent.info.userInfo.title)) {
            holder.realNameText.setText(mContent.info.userInfo.title);
            holder.realNameText.setVisibility(View.VISIBLE);

            if (mContent.info.userInfo.code != 1) {
                holder.realNameIcon.setVisibility(View.VISIBLE);
                holder.realNameIconGirl.setVisibility(View.GONE);
                holder.realNameText.setTextColor(context.getResources().getColor(R.color.blue));
            } else {
                holder.realNameIconGirl.setVisibility(View.VISIBLE);
                holder.realNameIcon.setVisibility(View.GONE);
                holder.realNameText.setTextColor(context.getResources().getColor(R.color.pink));
            }
        } else {
            holder.realNameIcon.setVisibility(View.GONE);
            holder.realNameIconGirl.setVisibility(View.GONE);
            holder.realNameText.setVisibility(View.GONE);
        }
        // This runs after the header branch, so the catalog text always ends as getText(),
        // replacing the text field set for header rows.
        holder.catalogText.setText(contacts.get(position).getText());


        return view;

    }


    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = contacts.get(i).getText();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return contacts.get(position).getText().charAt(0);
    }

    @Override
    public Object[] getSections() {
        return null;
    }


}
