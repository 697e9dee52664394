/*
 * Receives the outcome of a pick: a cancel, a decoded bitmap or a chosen document file.
 */
package com.obvovik.jsapi.CameraControl;

import android.graphics.Bitmap;

import java.io.File;

public interface PickerCallback {
	
	public void onCancel();
	public void onBitmapReady(Bitmap bitmap);
	public void onFileReady(File file);
}
