/*
 * Shows either an optional or a mandatory update dialog. Neither dialog can be cancelled, so the
 * handler only hears back through a button. The shared updateListener opens the market and posts
 * 5. Only the optional dialog's second button posts 4.
 */
package com.obvovik.tt.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.obvovik.utils.AppUtils;

/**
 * New-version dialogs. "立即更新" opens the app's page in the app market; the handler then gets
 * 5, or 4 when the user chose to update later (both go on to the login).
 */
public class UpdateManager {
	private static final int MSG_UPDATE_LATER = 4;
	private static final int MSG_UPDATE_STARTED = 5;

	private final Context context;
	private final Handler handler;

	public UpdateManager(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void showUpdataDialog(String version) {
		new AlertDialog.Builder(context)
				.setTitle("版本更新")
				.setMessage("发现新版本 " + version + "，是否现在更新？")
				.setCancelable(false)
				.setPositiveButton("立即更新", updateListener)
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(MSG_UPDATE_LATER);
					}
				})
				.show();
	}

	/**
	 * This dialog has no negative button, so the only way out is updating.
	 */
	public void showMustUpdateDialog(String version) {
		new AlertDialog.Builder(context)
				.setTitle("版本更新")
				.setMessage("发现新版本 " + version + "，需要更新后才能继续使用。")
				.setCancelable(false)
				.setPositiveButton("立即更新", updateListener)
				.show();
	}

	/**
	 * Although declared after the methods, this field is initialized when the instance is
	 * constructed, before any dialog can show.
	 */
	private final DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			AppUtils.openMarket(context.getPackageName(), null, context);
			handler.sendEmptyMessage(MSG_UPDATE_STARTED);
		}
	};
}
