/*
 * Drives a MediaRecorder from touch events. Down starts recording, a move relabels the button
 * depending on whether the finger is inside it, up stops and sends only if the finger is inside,
 * and cancel stops without sending. A non-null recorder marks a recording in progress. Each stop
 * path releases the recorder and nulls it, so later up or cancel events return at once.
 */
package com.obvovik.tt.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import com.obvovik.utils.LogUtils;
import com.obvovik.utils.StoragePaths;

import java.io.File;

/**
 * Press-and-hold voice recorder (AMR file under the storage root). Releasing on the button ends
 * the recording and hands the file and its length in seconds to the listener; sliding off the
 * button cancels; recordings under one second are dropped.
 */
public class AudioButton extends Button {

	public interface onFinishListener {
		void finishRecord(String filePath, float seconds);
	}

	private static final long MIN_DURATION_MS = 1000;

	private onFinishListener finishListener;
	private MediaRecorder recorder;
	private String filePath;
	private long startTime;
	private CharSequence idleText;

	public AudioButton(Context context) {
		super(context);
	}

	public AudioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnFinishListener(onFinishListener listener) {
		this.finishListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startRecording();
			break;
		case MotionEvent.ACTION_MOVE:
			if (recorder != null) {
				setText(isInside(event) ? "松开 结束" : "松开手指，取消发送");
			}
			break;
		case MotionEvent.ACTION_UP:
			stopRecording(isInside(event));
			break;
		case MotionEvent.ACTION_CANCEL:
			stopRecording(false);
			break;
		}
		// Returning true for every event keeps the rest of the gesture coming to this view after
		// ACTION_DOWN.
		return true;
	}

	private boolean isInside(MotionEvent event) {
		return event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight();
	}

	private void startRecording() {
		Context context = getContext();
		// Without the permission nothing is recorded. The request result is not awaited, so the
		// user has to press again after granting it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			if (context instanceof Activity) {
				((Activity) context).requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
			}
			return;
		}
		// The millisecond timestamp in the name gives each recording its own file.
		filePath = StoragePaths.getRootFilePath("voice" + System.currentTimeMillis() + ".amr");
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(filePath);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			LogUtils.logWarn("tt", "record start failed:" + e.toString());
			recorder.release();
			recorder = null;
			Toast.makeText(context, "无法录音", Toast.LENGTH_SHORT).show();
			return;
		}
		startTime = SystemClock.elapsedRealtime();
		// The label shown before recording is saved here so that stopRecording can restore it.
		idleText = getText();
		setText("松开 结束");
		setPressed(true);
	}

	private void stopRecording(boolean send) {
		if (recorder == null) {
			return;
		}
		// Measured before stop(), on the elapsed-realtime clock so that wall-clock changes do not
		// skew it. For example, 2450 ms is reported as 2.45 seconds.
		long duration = SystemClock.elapsedRealtime() - startTime;
		boolean recorded = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() throws when nothing was recorded yet
			recorded = false;
		}
		recorder.release();
		recorder = null;
		setText(idleText);
		setPressed(false);
		// A recording is sent only if it was released inside the button, stopped cleanly and
		// lasted at least 1000 ms. Otherwise the file is deleted, and the too-short toast appears
		// only when the release was inside.
		if (send && recorded && duration >= MIN_DURATION_MS) {
			if (finishListener != null) {
				finishListener.finishRecord(filePath, duration / 1000f);
			}
		} else {
			new File(filePath).delete();
			if (send) {
				Toast.makeText(getContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
