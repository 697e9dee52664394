/*
 * Lets the user pick one friend from an alphabetic list. Friends are loaded, given their cached
 * avatars, sorted with the pinyin comparator and shown with a letter side bar for jumping to
 * sections. A tap either passes the friend's session id to the JS callback manager or returns the
 * friend's info as the activity result, depending on the redirect flag, and then closes the
 * screen.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.jsapi.core.CallbackManager;
import com.obvovik.thirdpart.ListViewSideBar.SideBar;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.PinyinComparator;
import com.obvovik.tt.model.TextHolder;
import com.obvovik.tt.contact.AvatarDownloader;
import com.obvovik.tt.contact.FriendStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 栏目名称：红包转发选择好友页面
 * 类详细说明：红包转发选择好友页面
 */
public class SelectContactActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private TextView titleView;

    public Context context;
    public PinyinComparator pinyinComparator = new PinyinComparator();
    private ListView contactListView;
    private boolean singleSelect = false;
    private SideBar letterSideBar;
    private SideBar sideBarView;
    private TextView letterView;
    private List<TextHolder> friendList = new ArrayList<>();
    private TextView titleLabel = null;
    private ContactListAdapter5 contactAdapter;
    private AvatarDownloader friendDao = null;
    //点击红包换成回调去实现页面的跳转
    private int redirectFlag = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);

        titleLabel = (TextView) findViewById(R.id.txtTitle);
        titleLabel.setText("请选择好友");

        context = this;

        friendDao = AvatarDownloader.getInstance(context);

        LinearLayout backBtn = (LinearLayout) findViewById(R.id.btnBack);

        sideBarView = (SideBar) findViewById(R.id.sidebar);
        letterView = (TextView) findViewById(R.id.letterTv);
        sideBarView.setmTextDialog(letterView);
        contactListView = (ListView) findViewById(R.id.contactlist);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra keeps the default of 1. Any positive value takes the JS callback
            // path on a tap; zero or less returns the friend as a result.
            redirectFlag = intent.getIntExtra("redirectflag", 1);
        }

        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        friendList = FriendStore.getInstance(context).listGroupedFriends();

        // Each friend gets its avatar from the cache, keyed by account and token, before the list
        // is sorted.
        for (int i = 0; i < friendList.size(); i++) {
            String uid = friendList.get(i).info.userInfo.account;
            String contact = friendList.get(i).info.userInfo.token;
            friendList.get(i).info.avatar = friendDao.readCachedContactAvatar(uid, contact);
        }
        sortAndShow();
        sideBarView.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // The touched letter's first character picks the section; -1 means no friend falls
                // under it, and the list is left where it is.
                int position = contactAdapter.getPositionForSection(s
                        .charAt(0));
                if (position != -1) {
                    contactListView.setSelection(position);
                }
            }
        });
        contactListView.setOnItemClickListener(this);
    }


    /**
     * Sorts the shared list in place; the adapter is created once and holds the same list, so
     * later calls only need notifyDataSetChanged.
     */
    private void sortAndShow() {
        Collections.sort(friendList, pinyinComparator);
        if (contactAdapter != null) {
            contactAdapter.notifyDataSetChanged();
        } else {
            contactAdapter = new ContactListAdapter5(
                    SelectContactActivity.this, friendList);

            contactListView.setAdapter(contactAdapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        TextHolder friend = (TextHolder) contactAdapter
                .getItem(position);
        if (friend != null) {
            // A positive flag sends the friend's sessionId, as a string, to the JS callback.
            if (redirectFlag > 0) {
                //红包包跳转页面
                String friendId = String.valueOf(friend.info.userInfo.sessionId);
                //通知JS端
                CallbackManager.getInstance(context).callback(friendId);
            } else {
                //聊天页面转发
                Intent resultIntent = new Intent();
                resultIntent.putExtra("friend", friend.info);
                // Otherwise the friend's info is returned under "friend" with the picked result
                // code.
                setResult(RedpacketForwardActivity.RESULT_PICKED, resultIntent);
            }

            // Closes the screen on both paths, but only when the tapped row held a friend.
            finish();
        }
    }
}
