/*
 * Shows team search results, each a map of string fields, as rows of item_search_list_team.
 * getView reuses row views through the ViewHolder stored in each row's tag. It fills name, team
 * number, member count and sign from the map and uses a fixed launcher icon as the avatar.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.tt.R;

import java.util.List;
import java.util.Map;

public class SearchTeamAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, String>> items = null;
    private LayoutInflater inflater;


    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    private final class ViewHolder {
        private ImageView avatar;
        private TextView name;
        private TextView teamNumber;
        private TextView memberCount;
        private TextView sign;
        private View divider;
        private LinearLayout teamLayout;
    }


    public SearchTeamAdapter(Context context, List<Map<String, String>> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // items must be non-null, because its size is read directly.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows expose no item object or stable id: getItem gives null and getItemId gives 0 for
        // every position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_search_list_team, parent, false);

            holder.avatar = (ImageView) view.findViewById(R.id.image_head);
            holder.name = (TextView) view.findViewById(R.id.tv_name);
            holder.teamNumber = (TextView) view.findViewById(R.id.tv_teamhao);
            holder.memberCount = (TextView) view.findViewById(R.id.tv_num);
            holder.sign = (TextView) view.findViewById(R.id.tv_sign);
            holder.divider = view.findViewById(R.id.line1);
            holder.teamLayout = (LinearLayout) view.findViewById(R.id.ll_item_search_team);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Only the last row hides the divider while keeping its space, for example position 2 in a
        // 3-row list. Recycled rows get it set back to visible on each bind.
        if (position == items.size() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // Each row reads the keys name, teamhao, num and sign. A missing num key renders as
        // "null/100", because string concatenation turns null into text.
        holder.name.setText(items.get(position).get("name"));
        holder.avatar.setImageResource(R.drawable.ic_launcher);
        holder.teamNumber.setText(items.get(position).get("teamhao"));
        holder.memberCount.setText(items.get(position).get("num") + "/100");
        holder.sign.setText(items.get(position).get("sign"));


        holder.teamLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        return view;
    }


}
