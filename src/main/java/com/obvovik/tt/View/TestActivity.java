package com.obvovik.tt.View;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.obvovik.tt.Base.BaseActivity;

/**
 * Opened by QRcodeScanActivity for a QR code of the PAY kind; the scanner passes nothing with it, so the
 * screen only says what was scanned.
 */
public class TestActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		// A fixed label only; no intent extras are read.
		text.setText("支付二维码");
		setContentView(text);
	}
}
