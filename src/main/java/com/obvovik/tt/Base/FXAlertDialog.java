/*
 * Builds the whole dialog in code instead of a layout: an optional title, the message from the
 * "msg" extra and a button aligned to the end. Pressing the button fires the CallbackManager
 * callback with an empty string and then finishes the activity.
 */
package com.obvovik.tt.Base;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.jsapi.core.CallbackManager;

/**
 * Message box as an activity (give it a dialog theme in the manifest). Extras: "msg" the
 * message; "titleIsCancel" true shows it without the "提示" title. OK calls back through
 * CallbackManager and closes it.
 */
public class FXAlertDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested after the
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Converts 16dp to pixels: density 2.0 gives 32px. The title's bottom padding uses half of
		// this value and the button's top margin uses all of it.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		TextView titleView = new TextView(this);
		titleView.setText("提示");
		titleView.setTextSize(18);
		titleView.setPadding(0, 0, 0, padding / 2);
		// A missing extra reads as false, so the title shows unless the caller asks to hide it.
		titleView.setVisibility(getIntent().getBooleanExtra("titleIsCancel", false) ? View.GONE : View.VISIBLE);
		layout.addView(titleView);

		TextView messageView = new TextView(this);
		messageView.setText(getIntent().getStringExtra("msg"));
		messageView.setTextSize(16);
		layout.addView(messageView);

		Button okButton = new Button(this);
		okButton.setText("确定");
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallbackManager.getInstance(FXAlertDialog.this).callback("");
				finish();
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.END;
		params.topMargin = padding;
		layout.addView(okButton, params);

		setContentView(layout);
	}
}
