/*
 * Shows the group search screen with a friends list and a recommended list, both filled with fixed
 * sample rows through SearchTeamAdapter. Each list is sized to its content, and every touch on
 * either list is consumed by the activity.
 */
package com.obvovik.tt.View;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.SearchEditText;
import com.obvovik.tt.R;
import com.obvovik.utils.ActivityHelper;
import com.obvovik.utils.ListViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 栏目名称：加群组搜索页面
 * 类详细说明：加群组搜索页面
 */
public class SearchAddTeamActivity extends BaseActivity implements View.OnTouchListener {

    private SearchEditText searchEdit;
    private ListView friendListView, recommendListView;

    private List<Map<String, String>> friendData = null;
    private List<Map<String, String>> recommendData = null;

    // 顶部布局
    private ImageView imageBack;

    private LinearLayout visibleLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_seach_for_add);

        ActivityHelper.setup(this);

        // Views are looked up first because bindViews uses the fields they fill.
        findViews();
        bindViews();
    }

    private void bindViews() {

        imageBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                finish();

            }
        });

        // Each call builds a new list, so the two adapters get separate data with the same sample
        // content.
        friendData = buildSampleData();
        recommendData = buildSampleData();

        SearchTeamAdapter friendAdapter = new SearchTeamAdapter(SearchAddTeamActivity.this, friendData);
        friendListView.setAdapter(friendAdapter);
        friendListView.setOnTouchListener(this);
        // Each list is sized only after its adapter has been set.
        ListViewUtil.setListViewHeight(friendListView);
        SearchTeamAdapter recommendAdapter = new SearchTeamAdapter(SearchAddTeamActivity.this, recommendData);
        recommendListView.setAdapter(recommendAdapter);
        recommendListView.setOnTouchListener(this);
        ListViewUtil.setListViewHeight(recommendListView);
    }

    private void findViews() {
        imageBack = (ImageView) findViewById(R.id.image_back);
        searchEdit = (SearchEditText) findViewById(R.id.searchEditText_team);
        friendListView = (ListView) findViewById(R.id.list1_search_team);
        recommendListView = (ListView) findViewById(R.id.list2_recommend_team);
        visibleLayout = (LinearLayout)findViewById(R.id.ll_search_team_visable);
    }

    /**
     * Returns four maps, each with keys name, icon, teamhao, num and sign. Every entry is a new
     * HashMap with identical sample values.
     */
    public List<Map<String, String>> buildSampleData() {

        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        for (int i = 0; i < 4; i++) {
            Map<String, String> records = new HashMap<String, String>();

            records.put("name", "经验交流群1");

            records.put("icon", "图片的地址传过去");

            records.put("teamhao", "12312313");

            records.put("num", "50");

            records.put("sign", "群的介绍,多一点，再多一点，测试用的，长点比较好！！！！");

            data.add(records);

        }
        return data;
    }


    /**
     * Returning true consumes every touch on both lists, so their own touch handling, scrolling
     * and item clicks, never runs.
     */
    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        return true;
    }
}
