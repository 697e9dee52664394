/*
 * Binds news items to rows of invoices_list_item, recycling rows through InvoiceViewHolder. Each
 * row shows a title, a date, HTML content, an optional picture and a read-more label. imageOrder
 * picks which of two containers holds the content, bgColor tints that container, and the current
 * network type decides which ImageLoadTask constructor loads the picture. setItems only swaps the
 * list reference, so the caller must then call notifyDataSetChanged.
 */
package com.obvovik.tt.Base;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.ImageLoadTask;
import com.obvovik.utils.LogUtils;
import com.obvovik.utils.NetworkUtils;
import com.obvovik.utils.TimeUtils;

import java.util.Date;
import java.util.List;

public class InvoicesAdapter extends BaseAdapter {
    private List<NewsListView.NewsItem> items;
    private Context context;
    private LayoutInflater inflater;

    public InvoicesAdapter(Context context, List<NewsListView.NewsItem> items) {
        this.context = context;
        this.items = items;

        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<NewsListView.NewsItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // Exposes one row per entry in items.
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
        // This fresh holder is kept only for a new row; a recycled row swaps in the holder stored
        // in its tag.
        InvoiceViewHolder holder = new InvoiceViewHolder();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.invoices_list_item, null);

            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.image = (ImageView) convertView.findViewById(R.id.singlepic);
            holder.readMore = (TextView) convertView
                    .findViewById(R.id.readmore);

            holder.topContainer = (LinearLayout) convertView.findViewById(R.id.topContainer);
            holder.bottomContainer = (LinearLayout) convertView.findViewById(R.id.bottomContainer);

            convertView.setTag(holder);
        } else {
            holder = (InvoiceViewHolder) convertView.getTag();
        }

        // content is looked up again on every bind because it depends on imageOrder. "top" shows
        // bottomContainer and uses bottomContent; any other value, including null, shows
        // topContainer and uses topContent.
        if("top".equals(item.imageOrder)){
            holder.topContainer.setVisibility(View.GONE);
            holder.bottomContainer.setVisibility(View.VISIBLE);
            holder.content = (TextView) convertView.findViewById(R.id.bottomContent);
        }else{
            holder.topContainer.setVisibility(View.VISIBLE);
            holder.bottomContainer.setVisibility(View.GONE);
            holder.content = (TextView) convertView.findViewById(R.id.topContent);
        }

        // Only the visible container is tinted. Color.parseColor throws on strings it cannot read;
        // that is caught and logged, and the container keeps its current background.
        if(item.bgColor != null){
            try{
                int color = Color.parseColor(item.bgColor);
                if("top".equals(item.imageOrder)){
                    holder.bottomContainer.setBackgroundColor(color);
                }else{
                    holder.topContainer.setBackgroundColor(color);
                }
            }catch (Exception e){
                LogUtils.logInfoAndSave("tt", "InvoicesListView中所提供的颜色代码不正确！" + item.bgColor);
            }

        }

        holder.title.setText(item.title);

        // item.time is taken as seconds. Going through String lets parseLong read it whatever its
        // declared type prints as, and multiplying by 1000 gives milliseconds, so 90 becomes
        // 90000. A non-numeric value throws NumberFormatException out of getView.
        Date date = new Date(
                Long.parseLong(String.valueOf(item.time)) * 1000);

        String strDate = TimeUtils.formatDate(date, "M月d日");
        holder.date.setText(strDate);
        holder.content.setText(Html.fromHtml(item.content));

        // When moreTitle is null, the label keeps whatever text it already had.
        if (item.moreTitle != null)
            holder.readMore.setText(item.moreTitle);

        //设置与列表左边的间距
        holder.content.setPadding((int) (10.0f * ttapplication.BASE_DENSITY
                        * ttapplication.scaleX), 0, (int) (10.0f * ttapplication.BASE_DENSITY
                        * ttapplication.scaleX), 0);

        if (!TextUtils.isEmpty(item.imageUrl)) {
            holder.image.setVisibility(View.VISIBLE);
            // Network types other than 1, 3 and 4 select the two-argument ImageLoadTask
            // constructor with true; those three use the one-argument form.
            if (NetworkUtils.getNetworkType(context) != 1
                    && NetworkUtils.getNetworkType(context) != 4
                    && NetworkUtils.getNetworkType(context) != 3) {
                new ImageLoadTask(holder.image, true)
                        .execute(new String[]{item.imageUrl});
            } else {
                new ImageLoadTask(holder.image)
                        .execute(new String[]{item.imageUrl});
            }

            holder.content.setMinHeight((int) (30.0f * ttapplication.BASE_DENSITY * ttapplication.scaleY));
        } else {
            holder.image.setVisibility(View.GONE);
            holder.content.setMinHeight((int) (30.0f * ttapplication.BASE_DENSITY * ttapplication.scaleY));

            //如果新闻亮点没有背景颜色，就去掉填充
            if(item.bgColor == null) {
                // With no picture and no background colour, the horizontal padding set above is
                // cleared to zero.
                holder.content.setPadding(0, 0, 0, 0);
            }
        }

        return convertView;
    }

    public static class InvoiceViewHolder {
        public TextView title;
        public TextView date;
        public TextView content;
        public ImageView image;
        public TextView readMore;

        public LinearLayout topContainer;
        public LinearLayout bottomContainer;
    }
}
