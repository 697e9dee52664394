/*
 * Shows a fixed set of four team notification entries in a list through TeamNotiAdapter, with a
 * back image that closes the screen. Each entry is a map of string values keyed flag, name,
 * teamname and introduce, and the three flag "2" entries also carry agree.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.R;
import com.obvovik.utils.ActivityHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamNotifiCationActivity extends BaseActivity {

    private ListView notiListView;
    private Context context;
    private ImageView backButton;
    private List<Map<String, Object>> notifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_noti);

        ActivityHelper.setup(this);
        context = this;
        // findViews must run before setupList, which uses backButton and notiListView.
        findViews();

        // The list returned here is discarded; setupList builds it again and keeps that copy.
        createSampleNotifications();
        setupList();
    }

    private void setupList() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                finish();
            }

        });

        // Assigns a fresh list with the same four entries before passing it to the adapter.
        notifications = createSampleNotifications();
        TeamNotiAdapter adapter = new TeamNotiAdapter(context, notifications);
        notiListView.setAdapter(adapter);
    }

    private void findViews() {
        backButton = (ImageView) findViewById(R.id.image_back);
        notiListView = (ListView) findViewById(R.id.list_team_noti);
    }

    /**
     * Entries are added in display order. agree is present only on the flag "2" entries, so a
     * lookup of agree on the flag "1" entry returns null.
     */
    private List<Map<String, Object>> createSampleNotifications() {
        List<Map<String, Object>> list = new ArrayList<>();

        Map<String, Object> notification = new HashMap<>();
        notification.put("flag", "2");
        notification.put("name", "王尼玛1");
        notification.put("teamname", "py交流群");
        notification.put("introduce", "大家好，我是王尼玛");
        notification.put("agree", "2");
        list.add(notification);

        notification = new HashMap<String, Object>();
        notification.put("flag", "2");
        notification.put("name", "王尼玛2");
        notification.put("teamname", "py交流群");
        notification.put("introduce", "大家好，我是王尼玛");
        notification.put("agree", "1");
        list.add(notification);

        notification = new HashMap<String, Object>();
        notification.put("flag", "2");
        notification.put("name", "王尼玛3");
        notification.put("teamname", "py交流群");
        notification.put("introduce", "大家好，我是王尼玛");
        notification.put("agree", "3");
        list.add(notification);

        notification = new HashMap<>();
        notification.put("flag", "1");
        notification.put("name", "王尼玛4");
        notification.put("teamname", "py交流群");
        notification.put("introduce", "大家好，我是王尼玛");
        list.add(notification);
        return list;
    }

}
