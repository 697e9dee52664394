/*
 * Finishes the activity when five minutes pass without a call to onActivity. The countdown runs on
 * the main looper, is stopped by onPause and shutdown, and is restarted in full by onResume.
 */
package com.obvovik.thirdpart.scan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scanner after five minutes without a scan while it is in the foreground.
 */
public class InactivityTimer {
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finishRunnable;

	public InactivityTimer(final Activity activity) {
		finishRunnable = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
		onActivity();
	}

	public void onActivity() {
		// Removing first keeps at most one pending finish, so each call restarts the full 300000
		// ms countdown.
		handler.removeCallbacks(finishRunnable);
		handler.postDelayed(finishRunnable, INACTIVITY_DELAY_MS);
	}

	public void onResume() {
		onActivity();
	}

	public void onPause() {
		handler.removeCallbacks(finishRunnable);
	}

	public void shutdown() {
		handler.removeCallbacks(finishRunnable);
	}
}
