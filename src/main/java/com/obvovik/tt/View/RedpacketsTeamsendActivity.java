/*
 * Hosts the group red-packet screen: a view pager with a lucky page and an equal-split page, kept
 * in step with two radio tabs. As each page fragment attaches, it is given the launching chat item
 * and stored as a result handler. The broadcast receiver passes the web page's success report, as
 * a NameCount holding the packet id and the group id, to the handler that matches the packet type.
 * Resume and pause write 1 and 0 to a storage file.
 */
package com.obvovik.tt.View;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ResultCallback;
import com.obvovik.tt.R;
import com.obvovik.tt.model.NameCount;
import com.obvovik.tt.model.SendType;
import com.obvovik.utils.AppUtils;
import com.obvovik.utils.StatusBarHelper;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.ActivityHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 栏目名称：发群组红包页面
 * 类详细说明：发群组红包
 */
public class RedpacketsTeamsendActivity extends FragmentActivity implements View.OnClickListener, ResultCallback {

    private TextView titleView = null;

    private ViewPager viewPager;
    /**
     * 手气红包和普通红包
     */
    private RadioButton luckTab, averagTab;

    /**
     * Set in onAttachFragment and called by the receiver; each stays null until its fragment has
     * attached.
     */
    private ResultCallback luckHandler, averageHandler;

    public ChatItem redpacketMessage;

    /**
     * Page indices; onClick and the page listener both rely on lucky being page 0 and equal-split
     * page 1.
     */
    public static final int TAB_LUCK = 0;
    public static final int TAB_AVERAGE = 1;
    /**
     * Holds the group's config id, which is passed to the fragments as the count of each
     * NameCount.
     */
    public int chatType = 0;

    private Context context;

    private TeamsendMessageReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Registered before the layout is set; the receiver reads fields only when a broadcast
        // arrives.
        registerHybridReceiver();
        setContentView(R.layout.activity_redpackets_teamsend);
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText("发红包");

        Intent intent = getIntent();
        if (intent != null) {
            // The "redteamreceive" extra is expected to hold a chat item with a team, because its
            // config id is read at once.
            redpacketMessage = (ChatItem) intent.getSerializableExtra("redteamreceive");
            chatType = redpacketMessage.team.config.id;
        }

        LinearLayout backBtn = (LinearLayout) findViewById(R.id.btnBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        initViewPager();
        initPageListener();

        // 初始化状态栏
        initStatusBar();
    }

    /**
     * Writes 0 when the screen pauses, the counterpart of the 1 written on resume, so the file
     * reads 1 only while this screen is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.writeIntToFile(0, StoragePaths.NUMS_ACTIVITY_FILE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.writeIntToFile(1, StoragePaths.NUMS_ACTIVITY_FILE);
    }

    // 状态栏Helper
    private void initStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        StatusBarHelper statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setStatusBarTintResource(R.color.redpacket_systemBar_color);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onDestroy() {
        // 注销广播接收器
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * 注册广播接收器
     */
    public void registerHybridReceiver() {
        receiver = new TeamsendMessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED");
        ActivityHelper.registerAppReceiver(this, receiver, intentFilter);
    }

    /**
     * Each fragment of a known type is stored as its handler and immediately given the chat item.
     * Any exception from the cast or the callback is swallowed, so attaching goes on regardless.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        try {
            if (fragment instanceof LuckRedPacketFragment) {
                luckHandler = (ResultCallback) fragment;
                luckHandler.onResult(redpacketMessage);
            } else if (fragment instanceof AverageRedPacketFragment) {
                averageHandler = (ResultCallback) fragment;
                averageHandler.onResult(redpacketMessage);
            }
        } catch (Exception e) {
        }
        super.onAttachFragment(fragment);
    }

    /**
     * Only logs whatever a fragment reports back.
     */
    @Override
    public void onResult(Object o) {
        if (o instanceof String) {
            o.toString();
        }
        Log.i("tt", "fragment传的消息:" + o);
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        luckTab = (RadioButton) findViewById(R.id.redpacket_tab_luck);
        averagTab = (RadioButton) findViewById(R.id.redpacket_tab_average);
        luckTab.setOnClickListener(this);
        averagTab.setOnClickListener(this);
        // Pages come from the support fragment manager, so each fragment the adapter creates
        // passes through onAttachFragment.
        RedpacketPagerAdapter pagerAdapter = new RedpacketPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    private void initPageListener() {
        // Both tabs are cleared first and then only the tab for the new page is checked; any
        // position other than 0 or 1 leaves both unchecked.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                luckTab.setChecked(false);
                averagTab.setChecked(false);
                switch (position) {
                    case TAB_LUCK:
                        luckTab.setChecked(true);
                        break;
                    case TAB_AVERAGE:
                        averagTab.setChecked(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * A tab click only moves the pager; the page listener then sets the tabs' checked state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.redpacket_tab_luck:
                viewPager.setCurrentItem(0);
                break;
            case R.id.redpacket_tab_average:
                viewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    /*
     * 接收H5页面消息的广播接收器
     */
    public class TeamsendMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED"
                    .equals(intent.getAction())) {

                String module = intent.getStringExtra("module");
                String event = intent.getStringExtra("evt");
                String objstr = intent.getStringExtra("obj");
                JSONObject object = null;
                try {
                    // An empty obj ends handling here, so neither handler is called.
                    if (TextUtils.isEmpty(objstr)) return;
                    object = new JSONObject(objstr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("JSAPI",
                            "in JSBroadcastReceiver JSONException: "
                                    + e.toString());
                } catch (Exception e) {
                    Log.e("JSAPI", "in JSBroadcastReceiver allother: "
                            + e.toString());
                }

                Log.i("JSAPI", "in JSBroadcastReceiver module: " + module
                        + ",evt:" + event + ",objstr:" + objstr);
                if (module.equals("redpackage")) {
                    if (event.equals("success")) {
                        String redId = object.optString("id");
                        String redType = object.optString("type");
                        // Packs the packet id as name and the group id as count for the fragment.
                        NameCount redpacketInfo = new NameCount();
                        redpacketInfo.name = redId;
                        redpacketInfo.count = chatType;
                        // The type is parsed as an int, and lucky and equal-split reports go to
                        // their own handler. Other types are ignored, and this receiver never
                        // closes the activity.
                        if (Integer.parseInt(redType) == SendType.SEND_TYP_LUCK.getValue()) {
                            luckHandler.onResult(redpacketInfo);
                        } else if (Integer.parseInt(redType) == SendType.SEND_TYP_AVERAGE.getValue()) {
                            averageHandler.onResult(redpacketInfo);
                        }
                    }
                }
            }
        }
    }
}
