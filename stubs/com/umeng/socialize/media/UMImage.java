// Stand-in for the Umeng share SDK's com.umeng.socialize.media.UMImage (the Umeng SDK is not served here).
// An image to share: put into the media store, whose content uri ShareAction hands on (null when it can't be stored).
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

public class UMImage {
	public final Uri uri;

	public UMImage(Context context, Bitmap bitmap) {
		String stored = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "share", null);
		uri = stored == null ? null : Uri.parse(stored);
	}
}
