/*
 * Splash screen that waits 500 ms, using a runnable posted on its image view, and then leaves. If
 * AppConfig.currentActivity is set, it first calls startSession on a LoginManager and opens
 * MainActivity; otherwise it opens LoginActivity. onCreate binds the view before scheduling,
 * because scheduling does nothing without it. onCreate also stores a screen scale in
 * ttapplication.scaleAverage, which the message list uses to size its badges.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;

import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.R;
import com.obvovik.tt.async.LoginManager;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.PreferenceUtils;

public class LoadActivity extends BaseActivity {
    protected static final String TAG = "LoadActivity";
    private ImageView loadImage;
    private Context context;
    private static final int delayMillis = 500;
    private SharedPreferences prefs;
    private LoginManager chatManager = new LoginManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        context = this;
        bindViews();
        scheduleNavigation();

        ttapplication.scaleAverage = ttapplication.computeScreenScale(LoadActivity.this);

    }

    private void bindViews() {
        loadImage = (ImageView) findViewById(R.id.iv_load);
    }

    private void scheduleNavigation() {
        // If the layout has no iv_load, no navigation is ever scheduled and this screen stays
        // open.
        if (loadImage == null) {
            return;
        }
        loadImage.postDelayed(new Runnable() {
            public void run() {
                if (AppConfig.currentActivity != null) {
                    chatManager.startSession();
                    Intent intent = new Intent(context, MainActivity.class);
                    // CLEAR_TOP drops any activities above an existing MainActivity in the task.
                    // NO_ANIMATION, together with overridePendingTransition(0, 0) below,
                    // suppresses the switch animation.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();

                } else {
                    prefs = PreferenceUtils.getInstance().getPrefs(context);
                    // Both branches open LoginActivity. Only the branch where isFirstRun is false
                    // also writes isFirst = true to the preferences.
                    if (!PreferenceUtils.getInstance().isFirstRun(prefs)) {
                        PreferenceUtils.getInstance().putBoolean(prefs,"isFirst",true );
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        finish();
                    }
                }
                overridePendingTransition(0, 0);
            }
        }, delayMillis);
    }

}
