/*
 * A receiver registered in onCreate and unregistered in onDestroy lets the screen close itself
 * when the finish broadcast arrives. Clicks are routed by view id: the two entries start their
 * activities, and any other id, such as the back button, finishes the activity.
 */
package com.obvovik.tt.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.utils.ActivityHelper;

/**
 * "Add friends": the user's own account, and the ways to find friends, by account or phone
 * (AddFriendsSearchActivity) or in the phone book (AddTelFriendsActivity). Closes when a friend has been added
 * (broadcast com.obvovik.tt.ADDFRI_ACTIVITY_FINISH).
 */
public class AddFriendsActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfriends);
		((TextView) findViewById(R.id.curAccount)).setText("我的TT号：" + AppConfig.currentUser.account);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.addf_serach_view).setOnClickListener(this);
		findViewById(R.id.addTelephoneFriends).setOnClickListener(this);
		// onDestroy unregisters this same field instance, so registration and unregistration must
		// both use it and stay paired.
		ActivityHelper.registerAppReceiver(this, finishReceiver, new IntentFilter("com.obvovik.tt.ADDFRI_ACTIVITY_FINISH"));
	}

	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.addf_serach_view:
				startActivity(new Intent(this, AddFriendsSearchActivity.class));
				break;
			case R.id.addTelephoneFriends:
				startActivity(new Intent(this, AddTelFriendsActivity.class));
				break;
			// Also covers btnBack, which is wired to this listener but has no case of its own.
			default:
				finish();
				break;
		}
	}
}
