/*
 * Lists the current user's group chats in two sections, teams they administer and teams they
 * joined, and offers a search box over all of them. onCreate loads every team from TeamDao, splits
 * them by admin id, reads cached avatar files and then builds the sections. A broadcast receiver
 * keeps the three lists in step with avatar updates, refreshed data, deletions and new teams, and
 * each change calls refreshViews, which rebuilds the adapters. Search text hides the other
 * sections and reuses the created-teams list to show matches.
 */
package com.obvovik.tt.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.Base.SearchEditText;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.ListViewForScorllView;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.TeamInfo;
import com.obvovik.utils.ActivityHelper;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.ListViewUtil;
import com.obvovik.utils.PinyinUtils;
import com.obvovik.utils.StoragePaths;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 用户群组列表界面
 */
public class UserTeamActivity extends BaseActivity implements TextWatcher,OnTouchListener {
	private TextView titleView;
	private LinearLayout backButton;
	/**
	 * Teams whose adminId equals the current user's sessionId. These are the same objects held in
	 * allTeams, so edits to one entry show in both lists.
	 */
	private List<ExtendedConfigState> createdTeams = new ArrayList<ExtendedConfigState>();
	/**
	 * Every other team from TeamDao, sharing objects with allTeams.
	 */
	private List<ExtendedConfigState> joinedTeams = new ArrayList<ExtendedConfigState>();
	private LinearLayout addTeamLayout, createTeamLayout, recommendTeamLayout;
	private RelativeLayout noAddNoCreateLayout, addCreateLayout;
	private ListView createTeamList;
	private ListViewForScorllView addTeamList, extraList, recommendTeamList;
	private SearchEditText searchEditText;
	private TeamUpdateReceiver teamReceiver;
	private TeamDao teamManager;
	private TextView createTeamCountView, addTeamCountView;
	private Context context;
	/**
	 * Joins member names in a team's members string; filterTeams removes it before matching.
	 */
	public static final String SEPARATOR = "、";
	private List<ExtendedConfigState> filteredTeams = null;
	/**
	 * Full team set used by search and avatar loading, refilled by splitTeams.
	 */
	private List<ExtendedConfigState> allTeams = new ArrayList<ExtendedConfigState>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_user);
		ActivityHelper.setup(this);
		context = this;
		teamManager = TeamDao.getInstance(context);
		// Views must be bound before refreshViews uses them, and splitTeams must fill the lists
		// first so the sections show their counts.
		bindViews();
		splitTeams();
		refreshViews();
		registerTeamReceiver();
	}
	/**
	 * Only onCreate calls this, so createdTeams and joinedTeams start empty and are not cleared
	 * here.
	 */
	private void splitTeams(){
		allTeams.clear();
		allTeams.addAll(teamManager.getAllTeams());
		for(int i = 0; i < allTeams.size(); i++){
			if(allTeams.get(i).config.adminId == AppConfig.currentUser.sessionId)
				createdTeams.add(allTeams.get(i));
			else
				joinedTeams.add(allTeams.get(i));
		}
		// Runs after the split so the cached avatar bytes also reach the created and joined lists,
		// which share the same objects.
		loadAvatars();
	}
	
	private List<ExtendedConfigState> createSampleTeams(){
		List<ExtendedConfigState> list = new ArrayList<ExtendedConfigState>();
		ExtendedConfigState item = new ExtendedConfigState();
		for(int i = 0; i < 2; i++){
			TeamInfo team = new TeamInfo();
			team.id = 123;
			team.adminId = 31;
			team.name = "1231";
			team.icon = "1321";
			team.memberCount = 12321;
			team.maxMembers = 123;
			team.sign = "1321321";
			team.account = "1231";
			item.config = team;
			list.add(item);
		}
		return list;
	}

	@Override
    protected void onDestroy() {
		// Guards against onDestroy running before registerTeamReceiver was reached.
		if(teamReceiver != null)
			unregisterReceiver(teamReceiver);
    	super.onDestroy();
    }
	
	public void registerTeamReceiver() {
		teamReceiver = new TeamUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The avatar action has no ".tt" segment, unlike the other three, so senders must use
        // these exact strings.
        intentFilter.addAction("com.obvovik.TEAM_AVATAR_UPDATE");
        intentFilter.addAction("com.obvovik.tt.TEAM_DATA_READY");
        intentFilter.addAction("com.obvovik.tt.TEAM_DELETED");
        intentFilter.addAction("com.obvovik.tt.TEAM_UPDATE_ITEM");
        // From API 33 a dynamic receiver must declare whether it is exported. Not exported means
        // only the app itself or the system can deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(teamReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(teamReceiver, intentFilter);
        }
    }
	
	public class TeamUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only an update carrying image bytes causes a redraw. Searching createdTeams is
            // enough to update allTeams too when the entry came from splitTeams.
            if ("com.obvovik.TEAM_AVATAR_UPDATE".equals(action)) {
    			Serializable serializable = intent.getSerializableExtra("object");
    			if (serializable instanceof ExtendedConfigState) {
    				ExtendedConfigState object = (ExtendedConfigState) serializable;
    				if (object.data != null) {
    					for(int i = 0; i < createdTeams.size(); i++){
	    					if(createdTeams.get(i).config.id == object.config.id){
	    						createdTeams.get(i).data = object.data;
	    						break;
	    					}
    					}
    					refreshViews();
    				}
    			}
            } else if ("com.obvovik.tt.TEAM_DATA_READY".equals(action)) {
    			Serializable serializable = intent.getSerializableExtra("object");
    			if (serializable instanceof ExtendedConfigState) {
    				ExtendedConfigState object = (ExtendedConfigState) serializable;
					// Both data and config are replaced on the matching shared entry, so created
					// and joined lists see the change. The redraw runs even when no id matches.
					for(int i = 0; i < allTeams.size(); i++){
    					if(allTeams.get(i).config.id == object.config.id){
    						allTeams.get(i).data = object.data;
    						allTeams.get(i).config = object.config;
    						break;
    					}
					}
					refreshViews();
    			}
            } else if("com.obvovik.tt.TEAM_DELETED".equals(action)){
    			Serializable serializable = intent.getSerializableExtra("object");
    			if(serializable instanceof TeamInfo){
    				TeamInfo teamInfo = (TeamInfo) serializable;
    				// The deleted team's adminId picks which section to remove it from. Only the
    				// first entry with that id is removed.
    				if(teamInfo.adminId == AppConfig.currentUser.sessionId){
    					for(int i = 0; i < createdTeams.size(); i++){
	    					if(createdTeams.get(i).config.id == teamInfo.id){
	    						createdTeams.remove(i);
	    						break;
	    					}
    					}
    				} else {
    					for(int i = 0; i < joinedTeams.size(); i++){
	    					if(joinedTeams.get(i).config.id == teamInfo.id){
	    						joinedTeams.remove(i);
	    						break;
	    					}
    					}
    				}
    				for(int i = 0; i < allTeams.size(); i++){
    					if(allTeams.get(i).config.id == teamInfo.id){
    						allTeams.remove(i);
    						break;
    					}
    				}
    				refreshViews();
    			}
            } else if("com.obvovik.tt.TEAM_UPDATE_ITEM".equals(action)){
    			Serializable serializable = intent.getSerializableExtra("object");
    			if(serializable instanceof TeamInfo){
    				TeamInfo team = (TeamInfo) serializable;
    				ExtendedConfigState item = new ExtendedConfigState();
    				item.config = team;
    				// A team from this action is always treated as created by the current user and
    				// added to both lists.
    				createdTeams.add(item);
    				allTeams.add(item);
    				refreshViews();
    			}
            } else if("com.obvovik.tt.TEAM_DELETED".equals(action)){
    			Serializable serializable = intent.getSerializableExtra("object");
    			if(serializable instanceof TeamInfo){
    				TeamInfo teamInfo = (TeamInfo) serializable;
					for(int i = 0; i < joinedTeams.size(); i++){
    					if(joinedTeams.get(i).config.id == teamInfo.id){
    						joinedTeams.remove(i);
    						break;
    					}
					}
    				refreshViews();
    			}
            }
        }
	}

	/**
	 * Rebuilds fresh adapters each time instead of notifying existing ones. It is the single place
	 * that decides section visibility from the two list sizes.
	 */
	private void refreshViews(){
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// With no created teams, the empty-state layout is shown only when there are also no
		// joined teams. For example, 0 created and 2 joined shows just the joined section, titled
		// with the count 2.
		if(createdTeams.size() == 0){
			createTeamLayout.setVisibility(View.GONE);
			if(joinedTeams.size() == 0){
				addTeamLayout.setVisibility(View.GONE);
				noAddNoCreateLayout.setVisibility(View.VISIBLE);
			} else {
				noAddNoCreateLayout.setVisibility(View.GONE);
				addTeamLayout.setVisibility(View.VISIBLE);
				addTeamCountView.setText("我加入的群(" + joinedTeams.size() + ")");
				TeamListAdapter teamsAdapter = new TeamListAdapter(UserTeamActivity.this, joinedTeams);
				addTeamList.setAdapter(teamsAdapter);
				addTeamList.setOnTouchListener(this);
				// The height is set after the adapter so it is measured from the new rows.
				ListViewUtil.setListViewHeight(addTeamList);
			}
		} else {
			noAddNoCreateLayout.setVisibility(View.GONE);
			createTeamLayout.setVisibility(View.VISIBLE);
			createTeamCountView.setText("我创建的群(" + createdTeams.size() + ")");
			TeamListAdapter teamsAdapter = new TeamListAdapter(UserTeamActivity.this,
				createdTeams);
			createTeamList.setAdapter(teamsAdapter);
			createTeamList.setOnTouchListener(this);
			ListViewUtil.setListViewHeight(createTeamList);
			if(joinedTeams.size() == 0){
				addTeamLayout.setVisibility(View.GONE);
			} else {
				addTeamLayout.setVisibility(View.VISIBLE);
				addTeamCountView.setText("我加入的群(" + joinedTeams.size() + ")");
				TeamListAdapter joinedTeamsAdapter = new TeamListAdapter(UserTeamActivity.this,
					joinedTeams);
				addTeamList.setAdapter(joinedTeamsAdapter);
				addTeamList.setOnTouchListener(this);
				ListViewUtil.setListViewHeight(addTeamList);
			}
		}
		// Hides the recommend section only when its list view was not found in the layout.
		if(recommendTeamList == null){
			recommendTeamLayout.setVisibility(View.GONE);
		}
		// Both the empty-state area and the add/create bar open the chat room creation screen.
		noAddNoCreateLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserTeamActivity.this, CreatChatRoomActivity.class);
				startActivity(intent);
			}
		});
		addCreateLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserTeamActivity.this, CreatChatRoomActivity.class);
				startActivity(intent);
			}
		});
	}

	private void bindViews(){
		titleView = (TextView)findViewById(R.id.txtTitle);
		backButton = (LinearLayout)findViewById(R.id.btnBack);
		titleView.setText("群聊");
		addTeamLayout = (LinearLayout) findViewById(R.id.ll_user_add_team);
		createTeamLayout = (LinearLayout) findViewById(R.id.ll_user_create_team);
		recommendTeamLayout = (LinearLayout) findViewById(R.id.ll_user_recommend_team);
		noAddNoCreateLayout = (RelativeLayout) findViewById(R.id.rl_noadd_nocreate);
		searchEditText = (SearchEditText) findViewById(R.id.searchEditText_team);
		// The activity itself reacts to search text through onTextChanged.
		searchEditText.addTextChangedListener(this);
		addCreateLayout = (RelativeLayout) findViewById(R.id.rl_add_create);
		createTeamList = (ListViewForScorllView) findViewById(R.id.list1_user_create_team);
		addTeamList = (ListViewForScorllView) findViewById(R.id.list2_user_add_team);
		recommendTeamList = (ListViewForScorllView) findViewById(R.id.list3_user_recommend_team);
		createTeamCountView = (TextView) findViewById(R.id.tv_create_team_num);
		addTeamCountView = (TextView) findViewById(R.id.tv_add_team_num);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consuming ACTION_MOVE keeps the list from handling drags itself. Down and up pass
		// through, so row taps still work.
		switch(event.getAction()){
		case MotionEvent.ACTION_MOVE:
			return true;
		case MotionEvent.ACTION_DOWN:
			return false;
		case MotionEvent.ACTION_UP:
			return false;
		default:
			return false;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			// Empty text brings back every section, the created section only when it has teams. Any
			// other text hides the others, and the results are shown in createTeamList alone.
			if (s.length() == 0) {
				createTeamLayout.setVisibility(createdTeams.size() == 0 ? View.GONE : View.VISIBLE);
				addTeamLayout.setVisibility(View.VISIBLE);
				addCreateLayout.setVisibility(View.VISIBLE);
				recommendTeamLayout.setVisibility(View.VISIBLE);
				createTeamCountView.setVisibility(View.VISIBLE);
			} else {
				createTeamLayout.setVisibility(View.VISIBLE);
				addTeamLayout.setVisibility(View.GONE);
				addCreateLayout.setVisibility(View.GONE);
				recommendTeamLayout.setVisibility(View.GONE);
				createTeamCountView.setVisibility(View.GONE);
			}
			filterTeams(s.toString());
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// A pinyin format error is only logged, and the list keeps whatever adapter it had.
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches against allTeams, not just the visible section, and puts the result into
	 * createTeamList.
	 */
	private void filterTeams(String filterStr) throws BadHanyuPinyinOutputFormatCombination {
		List<ExtendedConfigState> filterTeamHeadList = new ArrayList<ExtendedConfigState>();
		// An empty filter shows the created teams again.
		if (TextUtils.isEmpty(filterStr)) {
			// The created list itself is shown, not a copy.
			filterTeamHeadList = createdTeams;
		} else {
			filterTeamHeadList.clear();
			String filterName = "";
			for (ExtendedConfigState item : allTeams) {
				// members must be non-null for every team, since replace runs before the emptiness
				// check below.
				String teamName = item.config.members.replace(SEPARATOR, "");
				// For a team with the default name and some members, the member names are
				// appended. Name "群聊" with members "甲、乙" gives "群聊甲乙".
				if(item.config.name.equals("群聊") && !TextUtils.isEmpty(item.config.members)){
					filterName = item.config.name + teamName;
				} else {
					filterName = item.config.name;
				}
				// A team matches when the text appears anywhere in the name, or when the name's
				// pinyin starts with the text as typed or in upper case.
				if (filterName.indexOf(filterStr.toString()) != -1
						|| PinyinUtils.toPinyin(filterName).startsWith(
								filterStr.toString())
						|| PinyinUtils.toPinyin(filterName).startsWith(
								filterStr.toUpperCase().toString())){
					filterTeamHeadList.add(item);
				}
			}
		}
		if(filterTeamHeadList != null){
			// setTeams is called with the same list the adapter was just built with.
			TeamListAdapter adapter = new TeamListAdapter(this, filterTeamHeadList);
			createTeamList.setAdapter(adapter);
			adapter.setTeams(filterTeamHeadList);
		}
	}
	
	/**
	 * Fills each team's data with cached avatar bytes from disk; teams with no file keep their
	 * current data.
	 */
	public void loadAvatars(){
		for(int i = 0; i < allTeams.size(); i++){
			String headurl = allTeams.get(i).config.icon;
			int teamid = allTeams.get(i).config.id;
			// An empty icon means the team has no avatar to look up.
			if (headurl.equals("")) {
			} else {
				// Takes the part after the last slash, so "a/b/pic.png" gives "pic.png".
				String avatarname = headurl.substring(
						headurl.lastIndexOf("/") + 1, headurl.length());
				int lastindex = avatarname.lastIndexOf(".");
				if (lastindex > 0) {// 头像文件名带扩展名
					// Drops the extension and appends "64", so "pic.png" becomes "pic64". That
					// name plus the team id forms the path. Names with no dot, or starting with
					// one, are skipped.
					avatarname = avatarname.substring(0, lastindex) + "64";
					String avatarpath = StoragePaths
							.getRootAvatarPath(String.valueOf(teamid), avatarname);
					File avatarfile = new File(avatarpath);
					// The file is read only if it already exists; nothing is downloaded here.
					if(avatarfile.exists()){
						allTeams.get(i).data = BitmapUtil
							.fileToBytes(avatarfile);
					}
				}
			}
		}
	}
}
