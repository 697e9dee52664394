/*
 * Binds news items to list rows in three layouts chosen by position. Position 0 uses a headline
 * layout when it has an image and the list holds more than one item; otherwise it uses a full
 * single-item layout with date, content and read-more. Every later position uses a compact
 * title-and-icon row. A new row is inflated on every call, so convertView is never reused.
 * Pictures load through ImageLoadTask, with the constructor picked by network type.
 */
package com.obvovik.tt.Base;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.ImageLoadTask;
import com.obvovik.utils.NetworkUtils;
import com.obvovik.utils.TimeUtils;

import java.util.Date;
import java.util.List;

public class NewsAdapter extends BaseAdapter {
    private List<NewsListView.NewsItem> items;
    private Context context;
    private LayoutInflater inflater;

    public NewsAdapter(Context context, List<NewsListView.NewsItem> items) {
        this.context = context;
        this.items = items;

        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<NewsListView.NewsItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewsListView.NewsItem item = items.get(position);
        // The holder is never stored as a view tag; it only groups the views found in the layout
        // just inflated.
        NewsViewHolder holder = new NewsViewHolder();

        // 0: head
        // 1~n:normal
        if (position == 0) {
            // A lone item with an image still takes the single-item branch, because items.size() >
            // 1 fails. A one-item list therefore always renders its only row as
            // newspaper_single_list_item.
            if (!TextUtils.isEmpty(item.imageUrl) && items.size() > 1) {
                //view for headlines with image
                convertView = inflater.inflate(R.layout.newspaper_head_list_item, null);
                holder.image = (ImageView) convertView.findViewById(R.id.headpic);
                holder.title = (TextView) convertView.findViewById(R.id.headtitle);

                // Network types other than 1, 3 and 4 pass true as the second ImageLoadTask
                // argument; those three use the one-argument constructor. The same test recurs in
                // the other branches.
                if (NetworkUtils.getNetworkType(context) != 1 &&
                        NetworkUtils.getNetworkType(context) != 4 &&
                        NetworkUtils.getNetworkType(context) != 3) {
                    new ImageLoadTask(holder.image, true).execute(new String[]{item.imageUrl});
                } else {
                    new ImageLoadTask(holder.image).execute(new String[]{item.imageUrl});
                }

                holder.title.setText(item.title);
            } else {
                //single news item
                convertView = inflater.inflate(R.layout.newspaper_single_list_item, null);

                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.date = (TextView) convertView.findViewById(R.id.tv_date);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.image = (ImageView) convertView.findViewById(R.id.singlepic);
                holder.readMore = (TextView) convertView.findViewById(R.id.readmore);

                // time is read as seconds and multiplied by 1000 for Date, so 90 becomes 90000 ms.
                // A value that does not parse as a long throws NumberFormatException.
                Date date = new Date(Long.parseLong(String.valueOf(item.time)) * 1000);
                String strDate = TimeUtils.formatDate(date, "M月d日");

                holder.title.setText(item.title);
                holder.date.setText(strDate);
                holder.content.setText(item.content);

                // Empty or null content is shown as an empty string; otherwise the content view is
                // made visible explicitly.
                if(TextUtils.isEmpty(item.content))
                    holder.content.setText("");
                else
                    holder.content.setVisibility(View.VISIBLE);

                if (item.moreTitle != null)
                    holder.readMore.setText(item.moreTitle);

                // With an image, the picture loads and non-empty content gets a minimum height of
                // 30 × BASE_DENSITY × scaleY, which is 45 px at 1.5 and 1.0. Without an image, the
                // image view is hidden and the same content rule applies.
                if (!TextUtils.isEmpty(item.imageUrl)) {
                    if (NetworkUtils.getNetworkType(context) != 1
                            && NetworkUtils.getNetworkType(context) != 4
                            && NetworkUtils.getNetworkType(context) != 3) {
                        new ImageLoadTask(holder.image, true)
                                .execute(new String[]{item.imageUrl});
                    } else {
                        new ImageLoadTask(holder.image)
                                .execute(new String[]{item.imageUrl});
                    }

                    if (TextUtils.isEmpty(item.content))
                        holder.content.setText("");
                    else
                        holder.content.setMinHeight((int) (30.0f * ttapplication.BASE_DENSITY * ttapplication.scaleY));
                } else {
                    holder.image.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(item.content))
                        holder.content.setText("");
                    else
                        holder.content.setMinHeight((int) (30.0f * ttapplication.BASE_DENSITY * ttapplication.scaleY));
                }
            }
        } else {
            // Rows after the first show only a title and an icon, and an image load is started for
            // every such row.
            convertView = inflater.inflate(R.layout.newspapaer_list_item, null);

            holder.image = (ImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);

            if (NetworkUtils.getNetworkType(context) != 1
                    && NetworkUtils.getNetworkType(context) != 4
                    && NetworkUtils.getNetworkType(context) != 3) {
                new ImageLoadTask(holder.image, true)
                        .execute(new String[]{item.imageUrl});
            } else {
                new ImageLoadTask(holder.image)
                        .execute(new String[]{item.imageUrl});
            }

            holder.title.setText(item.title);
        }

        return convertView;
    }

    public static class NewsViewHolder {
        public TextView title;
        public TextView date;
        public TextView content;
        public ImageView image;
        public TextView readMore;
    }
}
