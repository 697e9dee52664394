/*
 * Lists ContactItem entries as rows of item_select_teamleader_list, each with a rounded avatar,
 * nickname and account. getView caches the row's child views in the nested ViewHolder stored as
 * the view tag and rebinds them on each call. updateList swaps the backing list and triggers a
 * redraw. Strangers' nicknames go through FaceUtils.emojicodestring before display, and all others
 * are set as plain text.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.face.emoji.EmojiTextView;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.FaceUtils;
import com.obvovik.tt.model.FriendType;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.RoundBitmapUtils;

import java.util.List;

public class SelectTeamLeaderAdapter extends BaseAdapter {

    /**
     * getCount accepts null here and reports zero, but getItem and getView read the list directly.
     */
    private List<ContactItem> contacts = null;
    private LayoutInflater inflater = null;
    private Context context;

    public SelectTeamLeaderAdapter(Context context,
                                   List<ContactItem> contacts) {
        this.context = context;
        this.contacts = contacts;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list reference, so the adapter sees later edits to it after a notify.
     */
    public void updateList(List<ContactItem> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end return null rather than throwing.
        return position < contacts.size() ? contacts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        ViewHolder holder = null;
        final ContactItem mContent = contacts.get(position);
        if (view == null) {
            holder = new ViewHolder();
            // Inflated with no parent view. The holder is then stored as the tag so recycled rows
            // reuse the looked-up children.
            view = inflater.inflate(R.layout.item_select_teamleader_list, null);
            holder.avatar = (ImageView) view.findViewById(R.id.iv_avatar);
            holder.nameText = (EmojiTextView) view.findViewById(R.id.tv_name);
            holder.numberText = (TextView) view.findViewById(R.id.txtcontactnum);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        // Decoding and rounding happen in one step, and a null result shows the shared default
        // avatar.
        Bitmap avatarImage = RoundBitmapUtils.roundCornersCompact(BitmapUtil.decodeBytes(contacts.get(position).avatar));
        if (avatarImage != null) {
            holder.avatar.setImageBitmap(avatarImage);

        } else {
            holder.avatar.setImageBitmap(MainActivity.DEFAULT_AVATAR);
        }

        // Friends, strangers and other sequences all show nickname and account. Only strangers'
        // nicknames are first turned into a Spannable by FaceUtils.emojicodestring.
        if (mContent.userInfo.sequence == FriendType.FRIEND.getValue()) {

            holder.nameText.setText(contacts.get(position).userInfo.nickname);
            holder.numberText.setText(contacts.get(position).userInfo.account);
        } else if (mContent.userInfo.sequence == FriendType.STRANGER.getValue()) {
            String name = contacts.get(position).userInfo.nickname;
            Spannable span = new SpannableStringBuilder(name);
            span = FaceUtils.emojicodestring(span, context);
            holder.nameText.setText(span);
            holder.numberText.setText(contacts.get(position).userInfo.account);
        } else {
            holder.nameText.setText(contacts.get(position).userInfo.nickname);
            holder.numberText.setText(contacts.get(position).userInfo.account);
        }


        return view;

    }


    /**
     * Holds the three child views found once per inflated row.
     */
    static final class ViewHolder {
        ImageView avatar;
        EmojiTextView nameText;
        TextView numberText;
    }
}
