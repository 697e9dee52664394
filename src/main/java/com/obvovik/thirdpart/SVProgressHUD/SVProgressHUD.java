package com.obvovik.thirdpart.SVProgressHUD;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress HUD: a dark rounded box in the middle of the screen with a spinner, or a success or
 * error mark, and an optional message. Success and error dismiss themselves after a moment. The
 * window is made on the first show, so the HUD may be constructed off the UI thread; the show
 * and dismiss methods must run on the UI thread.
 */
public class SVProgressHUD {

	// None: touches reach the screen below; GradientCancel: dimmed, a tap or Back dismisses it.
	// Without a mask type the HUD blocks touches and cannot be cancelled.
	public enum SVProgressHUDMaskType {
		None, GradientCancel
	}

	/**
	 * Milliseconds a success or error mark stays before the HUD dismisses itself.
	 */
	private static final long STATUS_DURATION = 1500;

	private final Context context;
	private Dialog dialog;
	private LinearLayout box;
	private ProgressBar progressBar;
	private TextView markView;
	private TextView messageView;

	/**
	 * A single instance, so removeCallbacks can cancel a pending auto-dismiss.
	 */
	private final Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	public SVProgressHUD(Context context) {
		this.context = context;
	}

	public void show() {
		showStatus(null, null, null);
	}

	public void showWithStatus(String status) {
		showStatus(null, status, null);
	}

	public void showWithStatus(String status, SVProgressHUDMaskType maskType) {
		showStatus(null, status, maskType);
	}

	public void showSuccessWithStatus(String status) {
		showStatus("\u2713", status, null);
	}

	public void showErrorWithStatus(String status) {
		showStatus("\u2715", status, null);
	}

	public void showErrorWithStatus(String status, SVProgressHUDMaskType maskType) {
		showStatus("\u2715", status, maskType);
	}

	public void dismiss() {
		if (box != null) {
			// Cancels a pending auto-dismiss so it cannot close a later show.
			box.removeCallbacks(dismissRunnable);
		}
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the activity's window is already gone
			}
		}
	}

	// mark null: spinner; otherwise the mark is shown and the HUD dismisses itself
	private void showStatus(String mark, String status, SVProgressHUDMaskType maskType) {
		// A dialog shown on a finishing activity would fail, so nothing is shown.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		build();
		// The same dialog is reused, so every part is reset on each show.
		progressBar.setVisibility(mark == null ? View.VISIBLE : View.GONE);
		markView.setVisibility(mark == null ? View.GONE : View.VISIBLE);
		markView.setText(mark);
		messageView.setVisibility(status == null || status.length() == 0 ? View.GONE : View.VISIBLE);
		messageView.setText(status);
		applyMask(maskType);
		// A new show cancels the previous auto-dismiss; a spinner shown after a success mark stays
		// up.
		box.removeCallbacks(dismissRunnable);
		try {
			// If the dialog is already showing, its content is updated in place.
			if (!dialog.isShowing()) {
				dialog.show();
			}
		} catch (WindowManager.BadTokenException e) {
			// The activity's window token is gone; no auto-dismiss is scheduled.
			return;
		}
		if (mark != null) {
			box.postDelayed(dismissRunnable, STATUS_DURATION);
		}
	}

	private void applyMask(SVProgressHUDMaskType maskType) {
		Window window = dialog.getWindow();
		boolean cancel = maskType == SVProgressHUDMaskType.GradientCancel;
		// A null mask type gives a HUD that cannot be cancelled, has no dimming and passes no
		// touches through.
		dialog.setCancelable(cancel);
		dialog.setCanceledOnTouchOutside(cancel);
		if (cancel) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setDimAmount(0.5f);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		// With these flags, touches and keys such as Back go to the window below.
		int passThrough = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		if (maskType == SVProgressHUDMaskType.None) {
			window.addFlags(passThrough);
		} else {
			window.clearFlags(passThrough);
		}
	}

	private void build() {
		// Built once; later shows reuse the same widgets.
		if (dialog != null) {
			return;
		}
		float density = context.getResources().getDisplayMetrics().density;
		// dp to px: at density 2 this is 32 px.
		int padding = (int) (16 * density);

		box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER);
		box.setPadding(padding, padding, padding, padding);
		box.setMinimumWidth((int) (100 * density));
		box.setMinimumHeight((int) (100 * density));
		GradientDrawable background = new GradientDrawable();
		// 0xcc alpha is about 80% opaque black.
		background.setColor(Color.argb(0xcc, 0, 0, 0));
		background.setCornerRadius(8 * density);
		box.setBackground(background);

		progressBar = new ProgressBar(context);
		box.addView(progressBar);

		markView = new TextView(context);
		markView.setTextColor(Color.WHITE);
		markView.setTextSize(36);
		markView.setGravity(Gravity.CENTER);
		box.addView(markView);

		messageView = new TextView(context);
		messageView.setTextColor(Color.WHITE);
		messageView.setTextSize(14);
		messageView.setGravity(Gravity.CENTER);
		messageView.setPadding(0, (int) (8 * density), 0, 0);
		box.addView(messageView);

		dialog = new Dialog(context);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(box);
		// A transparent window background leaves only the rounded box visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
