/*
 * Sets the count shown on the launcher icon's badge by telling the launcher the app's launch
 * activity and the number; removeBadge sends a count of zero.
 */
package com.obvovik.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * Launcher icon badge: the BADGE_COUNT_UPDATE broadcast (Samsung, LG, Sony and other launchers
 * that accept it) and the Huawei launcher's badge provider. Launchers without either ignore it.
 */
public class AppBadgeUtil {

	public static void setBadgeCount(Context context, int count) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Without a launch activity there is no component to name, so nothing is sent.
		if (launch == null || launch.getComponent() == null) {
			return;
		}
		ComponentName component = launch.getComponent();
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", component.getPackageName());
		intent.putExtra("badge_count_class_name", component.getClassName());
		context.sendBroadcast(intent);
		// Huawei and Honor devices also get a call to the launcher's badge provider; any failure
		// there is only logged, as the broadcast has already gone out.
		if ("huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.MANUFACTURER)) {
			try {
				Bundle extra = new Bundle();
				extra.putString("package", component.getPackageName());
				extra.putString("class", component.getClassName());
				extra.putInt("badgenumber", count);
				context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
						"change_badge", null, extra);
			} catch (Exception e) {
				LogUtils.logWarn("tt", "huawei badge failed:" + e.toString());
			}
		}
	}

	public static void removeBadge(Context context) {
		setBadgeCount(context, 0);
	}
}
