/*
 * Lists the members of one team, sorted by the pinyin initial of each nickname, with a side bar
 * for jumping to a letter. onCreate reads the team id from the "teamId" string extra and loads
 * members from TeamDao into TextHolder entries. Each entry is tagged with an uppercase initial or
 * "#" and given the member's cached avatar. The list is then sorted with PinyinComparator and
 * bound to a ContactListAdapter. Without a teamId extra the list is bound empty.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.thirdpart.ListViewSideBar.SideBar;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.PinyinComparator;
import com.obvovik.tt.contact.AvatarDownloader;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.model.TextHolder;
import com.obvovik.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TeamMemberListActivity extends BaseActivity {

    private Context context;

    private TextView letterHintView;

    private ListView memberListView;

    private ContactListAdapter memberAdapter;

    public PinyinComparator pinyinComparator = new PinyinComparator();

    private SideBar sideBar;

    public final int listMode = 2;

    private TextView titleView = null;

    private LinearLayout confirmLayout;

    private int teamId = 0;

    /**
     * The adapter holds this same list; sortAndRefresh sorts it in place.
     */
    private List<TextHolder> members = new ArrayList<>();

    private AvatarDownloader nameConverter = null;

    /**
     * Posts hideLetterTask on the main thread so the letter hint hides one second after
     * showLetter.
     */
    private Handler hideHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_memberlist);
        context = this;
        nameConverter = AvatarDownloader.getInstance(context);
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText("群聊成员");
        confirmLayout = (LinearLayout) findViewById(R.id.btn_ok);
        confirmLayout.setVisibility(View.GONE);
        memberListView = (ListView) findViewById(R.id.publiclist);//视图控件
        letterHintView = (TextView) findViewById(R.id.letterTv);
        sideBar = (SideBar) findViewById(R.id.sidebar);

        sideBar.setmTextDialog(letterHintView);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String letter) {
                // Skips the jump on an empty list; a position of -1 from the adapter leaves the
                // list where it is.
                if (members != null && members.size() > 0) {
                    int position = memberAdapter.getPositionForSection(letter.charAt(0));
                    if (position != -1) {
                        memberListView.setSelection(position);
                    }
                }
            }
        });

        LinearLayout mBackBtn = (LinearLayout) findViewById(R.id.btnBack);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                finish();
            }
        });

        Intent intent = getIntent();
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("teamId"))) {
            // Integer.valueOf throws NumberFormatException for a non-numeric extra, and nothing
            // here catches it.
            teamId = Integer.valueOf(intent.getStringExtra("teamId"));
            loadMembers(teamId);
        }
        sortAndRefresh();
    }

    /**
     * 小组成员
     */
    public void loadMembers(int teamID) {
        // Appends to members rather than replacing them, so calling it twice would add duplicates.
        // The first character of each nickname's pinyin is uppercased; an empty pinyin or any
        // result outside A to Z becomes "#". Example: a nickname whose pinyin is "zhang" gets "Z",
        // and one starting with a digit gets "#".
        List<TextHolder> atTeamMembers = new ArrayList<>();
        TeamDao teamDao = TeamDao.getInstance(context);
        List<ContactItem> teamMembers = teamDao.getTeamMembers(teamId);
        for (int i = 0; i < teamMembers.size(); i++) {
            TextHolder teamMemberHolder = new TextHolder();
            teamMemberHolder.info = teamMembers.get(i);
            String pinyin = PinyinUtils.toPinyin(teamMemberHolder.info.userInfo.nickname);
            pinyin = TextUtils.isEmpty(pinyin) ? "#" : pinyin.substring(0, 1).toUpperCase();
            if (pinyin.matches("[A-Z]")) {
                teamMemberHolder.setText(pinyin.toUpperCase());
            } else {
                teamMemberHolder.setText("#");
            }
            String um = teamMemberHolder.info.userInfo.account;
            String dp = teamMemberHolder.info.userInfo.token;
            // Reads only an avatar already cached for this account and token.
            teamMemberHolder.info.avatar = nameConverter.readCachedContactAvatar(um, dp);
            members.add(teamMemberHolder);
        }
    }
    /**
     * 显示首字符对话框
     */
    public void showLetter(String s) {
        // Removes any pending hide before posting a new one, so repeated calls keep the hint
        // visible for a full second after the last one. Position 0 is not passed to setSelection,
        // because indexOfPrefix also returns 0 when nothing matches.
        letterHintView.setText(s);
        letterHintView.setVisibility(View.VISIBLE);
        hideHandler.removeCallbacks(hideLetterTask);
        hideHandler.postDelayed(hideLetterTask, 1000);
        int position = indexOfPrefix(s);
        if (position > 0) {
            memberListView.setSelection(position);
        }
    }

    /**
     * A linear scan that returns the index of the first tag starting with s. It returns 0 when
     * nothing matches or the list is empty, so a match at index 0 and no match look the same.
     */
    public int indexOfPrefix(String s) {
        int rtn = 0;
        for (int m = 0; m < members.size(); m++) {
            String pinyin = members.get(m).getText();
            if (pinyin.startsWith(s)) {
                rtn = m;
                break;
            }
        }
        return rtn;
    }

    private Runnable hideLetterTask = new Runnable() {
        @Override
        public void run() {
            letterHintView.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * 拼音排序
     */
    private void sortAndRefresh() {
        // Sorting is in place on the list the adapter already holds, so later calls only need
        // notifyDataSetChanged; the first call creates and binds the adapter.
        Collections.sort(members, pinyinComparator);
        if (memberAdapter != null) {
            memberAdapter.notifyDataSetChanged();
        } else {
            memberAdapter = new ContactListAdapter(TeamMemberListActivity.this, members);
            memberListView.setAdapter(memberAdapter);
        }
    }
}
