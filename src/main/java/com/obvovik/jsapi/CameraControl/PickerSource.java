/*
 * Lets a caller register the callback that a picker reports its results through.
 */
package com.obvovik.jsapi.CameraControl;

import android.graphics.Bitmap;

public interface PickerSource {
	
	public void setCallback(PickerCallback callback);
	public Bitmap getBitmap();

}
