/*
 * Scans the device's cameras by index and returns the first one facing front or back, for use with
 * Camera.open; both searches run the same loop with a different facing constant.
 */
package com.obvovik.jsapi.CameraControl;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

public class CameraFinder {

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static int findFrontCameraId() {
		// Stays -1 when no camera faces front, including when the device reports zero cameras, so
		// callers must check it before opening.
		int cameraId = -1;

		Camera.CameraInfo info = new Camera.CameraInfo();
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				break;
			}
		}

		return cameraId;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static int findBackCameraId() {
		int cameraId = -1;

		Camera.CameraInfo info = new Camera.CameraInfo();
		int numberOfCameras = Camera.getNumberOfCameras();
		// The break keeps the first match, so with two back cameras the lower index is returned.
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}

		return cameraId;
	}

}
