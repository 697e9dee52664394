/*
 * Shows the user's teams in two sections and returns the one picked. onCreate reads the redirect
 * flag, wires the views, builds a flat list with teams the user administers first and the rest
 * after, and hands it to TeamAdapter. TeamAdapter draws a section heading and separator lines by
 * comparing each row's section title with its neighbours. A tap either passes the team id to
 * CallbackManager or returns the team as an activity result, and then closes the screen.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.jsapi.core.CallbackManager;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.BounceListView;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.R;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.utils.ActivityHelper;

import java.util.ArrayList;
import java.util.List;

/**选择群聊
 */
public class SelectTeamActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    public Context context=null;
    private TextView titleView = null;
    private TextView backTitleView = null;
    private LinearLayout backButton = null;
    private BounceListView listView = null;
    private TeamDao teamManager = null;
    public List<TeamItem> teamItems = null;
    public TeamAdapter adapter = null;
    /**
     * Read from the "redirectflag" extra, defaulting to 1; any value above zero routes the choice
     * to CallbackManager, zero or less returns it through setResult.
     */
    private int redirectFlag = 1;


    /**
     * One row of the list: the team's state plus the section title that decides grouping in
     * TeamAdapter.
     */
    public class TeamItem {
        public String label = "";
        public String sectionTitle = "";
        public ExtendedConfigState team = new ExtendedConfigState();

        public String getSectionTitle() {
            return sectionTitle;
        }
        public void setLabel(String label){
            this.label=label;
        }

        public String getLabel() {
            return label;
        }

        public void setLabelText(String label) {
            this.label = label;
        }

        public TeamItem() {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_select_team);
        ActivityHelper.setup(this);
        this.context = this;
        teamManager = TeamDao.getInstance(this.context);
        Intent intent = getIntent();
        if (intent != null) {
            redirectFlag = intent.getIntExtra("redirectflag", 1);
        }
        // initViews must run before refreshAdapter, which sets the adapter on the list view that
        // initViews looks up.
        this.initViews();
        buildTeamList();
        refreshAdapter();
    }


    public class TeamAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Holds its own reference to the list it was given; replacing the activity's teamItems
         * does not reach it unless setItems is called.
         */
        private List<TeamItem> teamItems = null;

        private Context context;

        public TeamAdapter(Context context, List<TeamItem> persons) {
            this.context = context;
            teamItems = persons;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return this.teamItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null past the end of the list, which onItemClick checks before using the
            // row.
            return position < this.teamItems.size() ? this.teamItems
                    .get(position) : null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        public void setItems(List<TeamItem> teamItems) {
            this.teamItems = teamItems;
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.item_team_list, parent,
                        false);
                holder.iconView = (ImageView) convertView
                        .findViewById(R.id.image_icon);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.separatorView = (View) convertView
                        .findViewById(R.id.sepline);
                holder.catalogView = (TextView) convertView
                        .findViewById(R.id.tv_catalog);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TeamItem team = teamItems.get(position);

            // Rows followed by a row of the same section get a separator, the last row of a
            // section and of the whole list none. For rows A and B in "我创建的群" and C in "我加入的群": A
            // shows its line, B hides it because C differs, C hides it as the last row.
            if (position < teamItems.size() - 1) {
                TeamItem nextItem = teamItems.get(position + 1);
                if (team.sectionTitle.equals(nextItem.sectionTitle)) {
                    holder.separatorView.setVisibility(View.VISIBLE);
                } else {
                    holder.separatorView.setVisibility(View.INVISIBLE);
                }
            }

            if (position == teamItems.size() - 1) {
                holder.separatorView.setVisibility(View.INVISIBLE);
            }

            // A section heading shows only on the first row of each section: row 0 always, and any
            // row whose title differs from the row above; visibility is set on every call because
            // recycled views keep their old state.
            if (position == 0) {
                holder.catalogView.setVisibility(View.VISIBLE);
                holder.catalogView.setText(team.sectionTitle);
            } else {
                TeamItem preItem = teamItems.get(position - 1);
                if (team.sectionTitle.equals(preItem.sectionTitle)) {
                    holder.catalogView.setVisibility(View.GONE);
                } else {
                    holder.catalogView.setVisibility(View.VISIBLE);
                    holder.catalogView.setText(team.sectionTitle);
                }
            }
            String teamName = teamItems.get(position).team.config.name;
            // A team named exactly "群聊" shows its members string instead, if that string is not
            // empty.
            if(teamName.equals("群聊") && !TextUtils.isEmpty(teamItems.get(position).team.config.members)){
                teamName =  teamItems.get(position).team.config.members;
            }
            holder.nameView.setText(teamName);
            if ("".equals(teamItems.get(position).team.config.icon
                    .trim())) {
                holder.iconView.setImageBitmap(MainActivity.DEFAULT_GROUP_AVATAR);
            } else {
                holder.iconView.setImageBitmap(MainActivity.DEFAULT_GROUP_AVATAR);
            }
            return convertView;
        }

        private final class ViewHolder {
            private ImageView iconView;
            private TextView nameView;
            private View separatorView;
            private TextView catalogView;
        }

    }

    /**
     * Splits getAllTeams by whether the team's adminId equals the current user's sessionId,
     * keeping the DAO's order within each group, then builds a new teamItems list with all
     * self-administered teams ahead of the joined ones.
     */
    private void buildTeamList() {
        List<ExtendedConfigState> selfTeamList = new ArrayList<>();
        List<ExtendedConfigState> joinedTeamList = new ArrayList<>();
        List<ExtendedConfigState> allTeams = teamManager.getAllTeams();
        for (int i = 0; i < allTeams.size(); i++) {
            // Teams the user administers are "我创建的群"; the others are "我加入的群".
            if (allTeams.get(i).config.adminId == AppConfig.currentUser.sessionId){
                selfTeamList.add(allTeams.get(i));
            }else{
                joinedTeamList.add(allTeams.get(i));
            }
        }
        teamItems = new ArrayList<>();
        for (ExtendedConfigState team : selfTeamList) {
            TeamItem teamItem = new TeamItem();
            teamItem.team = team;
            teamItem.sectionTitle = "我创建的群";
            teamItems.add(teamItem);
        }
        for (ExtendedConfigState team : joinedTeamList) {
            TeamItem teamItem = new TeamItem();
            teamItem.team = team;
            teamItem.sectionTitle = "我加入的群";
            teamItems.add(teamItem);
        }
    }

    /**
     * The adapter is created once over teamItems; a later call only asks it to redraw the same
     * list object.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new TeamAdapter(this, teamItems);
            listView.setAdapter(adapter);
        }
    }

    private void initViews() {
        backButton = (LinearLayout) this.findViewById(R.id.btnBack);
        titleView = (TextView) this.findViewById(R.id.txtTitle);
        backTitleView = (TextView) this.findViewById(R.id.backTitle);
        listView = (BounceListView) this.findViewById(R.id.lvTeam);
        titleView.setText("选择一个群聊");
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The row comes from the adapter rather than the activity's list, so a null from getItem
        // leaves the screen open.
        TeamItem teamItem = (TeamItem) adapter.getItem(position);
        if (teamItem != null) {
            int teamId = teamItem.team.config.id;

            // The team id is boxed as an Integer for the callback; otherwise the whole team state
            // goes back under "team" with RedpacketForwardActivity.RESULT_PICKED as the result
            // code.
            if (redirectFlag > 0) {
                CallbackManager.getInstance(this.context).callback(Integer.valueOf(teamId));
            } else {
                Intent i = new Intent();
                i.putExtra("team", teamItem.team);
                this.setResult(RedpacketForwardActivity.RESULT_PICKED, i);
            }
            this.finish();
        }

    }

}
