/*
 * Shows the installed version name read from the package manager, with a back button that finishes
 * the activity.
 */
package com.obvovik.tt.View;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.Base.BaseActivity;

/**
 * "About TT" from the settings: the app and its version.
 */
public class AboutTTActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// If the package lookup fails, the version stays empty and the label is shown alone.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.about_version_code)).setText("版本号：" + version);
	}
}
