/*
 * Gives scan feedback: a beep unless the ringer is silent or on vibrate, and a vibration either
 * way.
 */
package com.obvovik.thirdpart.scan;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Short beep (when the ringer is on) and vibration after a successful scan.
 */
public class BeepManager {
	private static final int BEEP_MS = 150;
	private static final long VIBRATE_MS = 200;

	private final Activity activity;
	private ToneGenerator toneGenerator;

	public BeepManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Synchronized with close() so a beep cannot use a generator that is being released.
	 */
	public synchronized void playBeepSoundAndVibrate() {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			// Made on the first beep and reused; close() releases it and clears the field, so a
			// later beep makes a new one.
			if (toneGenerator == null) {
				toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
			}
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
		}
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		try {
			vibrator.vibrate(VIBRATE_MS);
		} catch (SecurityException e) {
			// no VIBRATE permission
		}
	}

	public synchronized void close() {
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}
}
