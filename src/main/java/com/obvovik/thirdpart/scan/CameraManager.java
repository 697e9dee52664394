package com.obvovik.thirdpart.scan;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * The back camera for the scanner: a landscape preview shown turned 90 degrees for a portrait
 * screen, with single preview frames (NV21) handed to a decode handler on request.
 */
@SuppressWarnings("deprecation")
public class CameraManager {
	private final Context context;
	private Camera camera;
	private Point cameraResolution;
	private boolean previewing;

	public CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * If the camera is already open, it is reused and only the surface and parameters are applied
	 * again.
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		Camera theCamera = camera;
		if (theCamera == null) {
			// Camera.open() returns null when the device has no back-facing camera.
			theCamera = Camera.open();
			if (theCamera == null) {
				throw new IOException("no back camera");
			}
			camera = theCamera;
		}
		theCamera.setPreviewDisplay(holder);
		Camera.Parameters parameters = theCamera.getParameters();
		Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
		parameters.setPreviewSize(size.width, size.height);
		// Continuous focus is used only where supported; otherwise the device default stays.
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		theCamera.setParameters(parameters);
		// Rotates only the on-screen preview; frames stay landscape, which is why the decoder
		// rotates them.
		theCamera.setDisplayOrientation(90);
		// Frames handed out in requestPreviewFrame are labelled with this size.
		cameraResolution = new Point(size.width, size.height);
	}

	public synchronized boolean isOpen() {
		return camera != null;
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			// Releasing the camera ends its preview, so the flag is cleared here.
			previewing = false;
		}
	}

	// preview size in camera (landscape) orientation: x = width, y = height
	public Point getCameraResolution() {
		return cameraResolution;
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			// Clears a pending one-shot request so no frame arrives after the stop.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	// The next preview frame goes to handler as message `what` with arg1 = width, arg2 = height,
	// obj = the NV21 bytes.
	public synchronized void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			// One-shot: a single frame per request; the consumer asks again after each miss.
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					handler.obtainMessage(what, cameraResolution.x, cameraResolution.y, data).sendToTarget();
				}
			});
		}
	}

	// The supported size closest in area to the screen, with the screen's long side as width
	private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The area is computed in long. For example, a 1080x1920 screen has area 2,073,600: a
		// 1920x1080 preview differs by 0, a 1280x720 one by 1,152,000.
		long screenArea = (long) metrics.widthPixels * metrics.heightPixels;
		Camera.Size best = sizes.get(0);
		long bestDiff = Long.MAX_VALUE;
		for (Camera.Size size : sizes) {
			long diff = Math.abs((long) size.width * size.height - screenArea);
			if (diff < bestDiff) {
				best = size;
				bestDiff = diff;
			}
		}
		return best;
	}
}
