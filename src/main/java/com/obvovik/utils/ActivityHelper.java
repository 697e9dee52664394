package com.obvovik.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.view.WindowManager;

public class ActivityHelper {
	// 状态栏设为应用主色(main_systemBar_color); 在setContentView之后调用
	public static void setup(Activity activity) {
		// setStatusBarColor exists from API 21 on; on older releases the bar keeps its color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Without this flag the window doesn't draw the bar's background, and the color below
			// is not shown.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setStatusBarColor(
					activity.getResources().getColor(AppResources.ColorRes.main_systemBar_color));
		}
	}

	// Registers a receiver of the app's own broadcasts: from API 33 on it is not exported, so other apps can't reach it.
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Older releases take no export flag.
			context.registerReceiver(receiver, filter);
		}
	}
}
