/*
 * Supplies the cells for one page of a face-picker grid from a list of ChatItemInfo entries,
 * reusing recycled item views through a ViewHolder kept in each view's tag. Each cell shows either
 * the delete icon or a face drawable loaded by name from the QqFaceManager singleton.
 */
package com.obvovik.face.qq;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obvovik.tt.Base.ChatItemInfo;
import com.obvovik.tt.R;

import java.util.List;

public class FaceGridAdapter extends BaseAdapter {

    /**
     * Taken from the list once in the constructor, so getCount ignores entries added or removed
     * later; a new adapter is needed to show a changed list.
     */
    private int count = 0;
    private LayoutInflater inflater;
    private List<ChatItemInfo> list;
    private Context context;

    public FaceGridAdapter(Context context, List<ChatItemInfo> data) {
        this.inflater = LayoutInflater.from(context);
        this.list = data;
        this.count = data.size();
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ChatItemInfo itemInfo = list.get(position);
        ViewHolder viewHolder = null;
        // A view is inflated only when no recycled one is offered; recycled views carry their
        // ViewHolder as their tag.
        if (contentView == null) {
            viewHolder = new ViewHolder();
            contentView = inflater.inflate(R.layout.item_face, null);
            viewHolder.icon = (ImageView) contentView
                    .findViewById(R.id.item_iv_face);
            contentView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) contentView.getTag();
        }

        // An entry whose id equals the delete drawable's resource id is drawn as the delete key,
        // with its background cleared, instead of as a face.
        if (itemInfo.getId() == R.drawable.face_del_icon) {
            contentView.setBackgroundDrawable(null);
            viewHolder.icon.setImageResource(R.drawable.face_del_icon);
        } else if (TextUtils.isEmpty(itemInfo.getName())) {
            contentView.setBackgroundDrawable(null);
            viewHolder.icon.setImageDrawable(QqFaceManager.getInstance().loadFaceDrawable(context, itemInfo.getName()));
        } else {
            viewHolder.icon.setTag(itemInfo.getName());
            viewHolder.icon.setImageDrawable(QqFaceManager.getInstance().loadFaceDrawable(context, itemInfo.getName()));
        }

        return contentView;
    }

    class ViewHolder {
        public ImageView icon;
    }

}
