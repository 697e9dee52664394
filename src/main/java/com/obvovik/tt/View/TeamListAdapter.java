/*
 * Lists the user's group chats, showing each group's name and icon and opening ChatTeamActivity
 * for a tapped group. Rows are bound straight from the teams list, which setTeams replaces before
 * asking for a redraw. getItem returns null and getItemId returns 0, so the click listener reads
 * the team from the list itself rather than through the adapter.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.R;
import com.obvovik.tt.model.ChatType;
import com.obvovik.utils.BitmapUtil;

import java.util.List;

public class TeamListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Must not be null: getCount reads its size directly.
     */
    private List<ExtendedConfigState> teams = null;

    public TeamListAdapter(Context context, List<ExtendedConfigState> teams) {
        this.context = context;
        this.teams = teams;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return teams.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null, so callers cannot read teams through the adapter.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setTeams(List<ExtendedConfigState> teams) {
        this.teams = teams;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated against parent without attaching, so the row gets layout params from the
            // list.
            convertView = inflater.inflate(R.layout.item_user_list_team,
                    parent, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.image_icon);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.divider = convertView.findViewById(R.id.line1);
            holder.teamLayout = (LinearLayout) convertView
                    .findViewById(R.id.ll_item_user_team);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set in both branches because a recycled row may carry the divider state of a previous
        // row.
        if (position == teams.size() - 1) {// 最后一行
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        String grouptitle = teams.get(position).config.name;
        // A group still named "群聊" shows its members string instead, when that string is not
        // empty.
        if (grouptitle.equals("群聊") && !TextUtils.isEmpty(teams.get(position).config.members)) {
            grouptitle = teams.get(position).config.members;
        }
        holder.name.setText(grouptitle);
        // The default group avatar is used when no icon is set, or when an icon is set but its
        // bytes in data have not been loaded; only loaded bytes are decoded.
        if (TextUtils.isEmpty(teams.get(position).config.icon)) {
            holder.icon.setImageBitmap(MainActivity.DEFAULT_GROUP_AVATAR);
        } else if (teams.get(position).data != null) {
            holder.icon.setImageBitmap(BitmapUtil.decodeBytes(teams.get(position).data));
        } else {
            holder.icon.setImageBitmap(MainActivity.DEFAULT_GROUP_AVATAR);
        }

        // Re-bound on each reuse so the tap opens the team now at this position, passed as a TEAM
        // ChatItem under "withitem".
        holder.teamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatItem chatWith = new ChatItem();
                chatWith.type = ChatType.TEAM.getValue();
                chatWith.team = teams.get(position);
                android.content.Intent intent = new android.content.Intent(context, ChatTeamActivity.class);
                intent.putExtra("withitem", chatWith);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Holds the row's child views so recycled rows skip findViewById.
     */
    private final class ViewHolder {
        private ImageView icon;
        private TextView name;
        private View divider;
        private LinearLayout teamLayout;
    }
}
