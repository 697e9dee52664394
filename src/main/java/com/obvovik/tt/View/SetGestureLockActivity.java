/*
 * Has the user draw an unlock gesture twice and saves it per account. The first accepted draw is
 * passed to GestureLockView with setKey and swaps the skip button for the reset button. The next
 * accepted draw stores the key in preferences under the account name plus "gesture_key" and opens
 * the wallet page. Skipping turns the gesture setting off and opens the same page, and resetting
 * clears the stored key and restarts this screen.
 */
package com.obvovik.tt.View;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.utils.GestureLockView;
import com.obvovik.utils.PreferenceUtils;

public class SetGestureLockActivity extends Activity {

	private GestureLockView gestureLockView;

	/**
	 * False until the first accepted draw; it decides whether the next accepted draw is treated as
	 * the first or the confirming one.
	 */
	private boolean firstDrawDone = false;

	private TextView hintView;

	private LinearLayout backLayout;

	private Button skipButton;

	private Button resetButton;

	/**
	 * Passed to the view as its minimum gesture length and used to pick the failure message.
	 */
	private int minCount = 4;

	private TranslateAnimation shakeAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_gesturelock);
		this.initViews();
		setupGestureListener();
	}

	private void initViews() {
		hintView = (TextView) findViewById(R.id.gv_textview);
		hintView.setText("请设置手势密码");
		hintView.setVisibility(View.VISIBLE);
		hintView.setTextColor(getResources().getColor(R.color.white));
		gestureLockView = (GestureLockView) findViewById(R.id.gestureLockView);
		gestureLockView.setLimitNum(minCount);
		backLayout = (LinearLayout) findViewById(R.id.ll_gestruebackbtn);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetGestureLockActivity.this.finish();
			}
		});
		skipButton = (Button) findViewById(R.id.skipsettings);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConfig.settings.gestureEnabled = false;
				AppConfig.settings.save();
				Intent intent = new Intent(SetGestureLockActivity.this,
						MyWebBrowserActivity.class);
				intent.putExtra("url", AppConfig.walletPagePath);
				intent.putExtra("title", "我的钱包");
				SetGestureLockActivity.this.startActivity(intent);
				SetGestureLockActivity.this.finish();
			}
		});
		resetButton = (Button) findViewById(R.id.resetpwd);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 重置手势密码的配置(即清空原先,并保存的手势密码)
				PreferenceUtils.putString(getApplicationContext(),
						AppConfig.currentUser.account + "gesture_key", "");
				Intent intent = new Intent(SetGestureLockActivity.this,
						SetGestureLockActivity.class);
				SetGestureLockActivity.this.startActivity(intent);
				SetGestureLockActivity.this.finish();
			}
		});
	}

	private void setupGestureListener() {
		// Shakes the hint sideways from -20 to 20 pixels, 50 ms per pass, played three times in
		// all (one run plus two repeats that alternate direction), about 150 ms.
		shakeAnimation = new TranslateAnimation(-20, 20, 0, 0);
		shakeAnimation.setDuration(50);
		shakeAnimation.setRepeatCount(2);
		shakeAnimation.setRepeatMode(TranslateAnimation.REVERSE);

		gestureLockView.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {

			@Override
			public void onGestureFinish(boolean success, String key) {
				if (success) {
					if (firstDrawDone == false) {
						hintView.setText("再次绘制");
						hintView.setTextColor(getResources().getColor(
								R.color.white));
						gestureLockView.setKey(key);
						resetButton.setVisibility(View.VISIBLE);
						skipButton.setVisibility(View.GONE);
						firstDrawDone = true;
					} else {
						hintView.setTextColor(getResources().getColor(
								R.color.white));
						hintView.setText("绘制成功");
						// 两次绘制一致,保存手势密码
						PreferenceUtils.putString(SetGestureLockActivity.this,
								AppConfig.currentUser.account
										+ "gesture_key", key);

						Intent intent = new Intent(SetGestureLockActivity.this,
								MyWebBrowserActivity.class);
						intent.putExtra("url", AppConfig.walletPagePath);
						intent.putExtra("title", "我的钱包");
						SetGestureLockActivity.this.startActivity(intent);
						SetGestureLockActivity.this.finish();
					}
				} else {
					// A failed key at least minCount long is reported as a mismatch with the
					// earlier draw, a shorter one as too few points; for example 3 points gives
					// the under-4 message.
					if (key.length() >= minCount) {
						hintView.setText("绘制的密码与上次不一致！");
					} else {
						hintView.setText("绘制的个数不能低于" + minCount + "个");
					}
					hintView.startAnimation(shakeAnimation);
					hintView.setTextColor(getResources().getColor(R.color.red));
				}
			}
		});
	}
}
