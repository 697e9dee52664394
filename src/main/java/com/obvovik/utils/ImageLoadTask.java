package com.obvovik.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads an image URL off the UI thread, through a file cache (StoragePaths.getCachePngPath of the
 * URL's md5). The result goes to the ImageView and/or the listener on the UI thread.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

	public interface BitmapLoadListener {
		void onBitmapLoaded(Bitmap bitmap);
	}

	private ImageView imageView;
	// 省流量: 只使用本地已缓存的图片, 不下载(同HttpFileDown)
	private boolean economically;
	private BitmapLoadListener listener;

	public ImageLoadTask() {
	}

	public ImageLoadTask(ImageView imageView) {
		this.imageView = imageView;
	}

	public ImageLoadTask(ImageView imageView, boolean economically) {
		this.imageView = imageView;
		this.economically = economically;
	}

	// 加载完成前(及失败时)显示placeholderRes
	public ImageLoadTask(ImageView imageView, int placeholderRes) {
		this.imageView = imageView;
		imageView.setImageResource(placeholderRes);
	}

	public void setBitmapLoadListener(BitmapLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		String url = urls[0];
		if (url == null || url.length() == 0) {
			return null;
		}
		String cachePath = null;
		try {
			cachePath = StoragePaths.getCachePngPath(Md5Util.md5(url));
		} catch (Exception e) {
			LogUtils.logWarn("tt", "ImageLoadTask cache path failed:" + e.toString());
		}
		Bitmap bitmap = cachePath != null ? BitmapUtil.decodeFileStream(cachePath) : null;
		if (bitmap == null && !economically) {
			bitmap = BitmapUtil.loadImage(url);
			if (bitmap != null && cachePath != null) {
				BitmapUtil.saveBitmap(bitmap, cachePath);
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		if (imageView != null) {
			imageView.setImageBitmap(bitmap);
		}
		if (listener != null) {
			listener.onBitmapLoaded(bitmap);
		}
	}
}
