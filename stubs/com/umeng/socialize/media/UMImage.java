// Stand-in for the Umeng share SDK's com.umeng.socialize.media.UMImage (the Umeng SDK is not served here).
// An image to share; see ShareAction (nothing is shared in this build).
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
	public UMImage(Context context, Bitmap bitmap) {
	}
}
