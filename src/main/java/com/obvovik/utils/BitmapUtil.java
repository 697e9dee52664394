/*
 * Helpers to decode, download, encode, save, rotate and shrink bitmaps for chat images. Decoding
 * and downloading return null instead of throwing when input is missing or can't be read, so
 * callers check the result. scaleDown and rotateBitmap may return the same Bitmap they were given.
 */
package com.obvovik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {
	// 上传前压缩图片: 长边超过该值时按比例缩小
	private static final int MAX_SIDE = 1024;

	// null或无法解码时返回null
	public static Bitmap decodeBytes(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		// BitmapFactory itself returns null for bytes it can't decode.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	// 从文件流解码图片; 文件不存在或无法解码时返回null
	public static Bitmap decodeFileStream(String path) {
		if (!FileUtils.fileExists(path)) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			// A missing file is caught by the check above; an unreadable one throws and ends in
			// null, and the finally closes the stream on every path.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			LogUtils.logWarn("tt", "decodeFileStream failed:" + e.toString());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static Bitmap base64ToBitmap(String base64) {
		try {
			// Base64.decode throws IllegalArgumentException on malformed text, which becomes null
			// here like an undecodable image.
			return decodeBytes(Base64.decode(base64, Base64.DEFAULT));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// 同步下载网络图片(在工作线程调用); 失败返回null
	public static Bitmap loadImage(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Waits at most 10 seconds to connect and 20 seconds between reads before failing with
			// null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// Closes the stream even when decoding fails; the outer finally then disconnects.
				in.close();
			}
		} catch (IOException e) {
			LogUtils.logWarn("tt", "loadImage failed:" + url + " " + e.toString());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static byte[] fileToBytes(File file) {
		return FileUtils.readBytes(file);
	}

	// PNG编码; bitmap为null时返回null
	public static byte[] toPngBytes(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	// 保存到文件: .jpg/.jpeg存为JPEG, 其余存为PNG
	public static void saveBitmap(Bitmap bitmap, String path) {
		if (bitmap == null) {
			return;
		}
		String lower = path.toLowerCase();
		Bitmap.CompressFormat format = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
				? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// The quality of 90 affects only JPEG; PNG is lossless and ignores it.
			bitmap.compress(format, 90, out);
		} catch (IOException e) {
			LogUtils.logWarn("tt", "saveBitmap failed:" + e.toString());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 保存到系统相册
	public static void saveToGallery(Context context, Bitmap bitmap) {
		MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
				"tt_" + System.currentTimeMillis(), null);
	}

	// 照片EXIF中记录的旋转角度(0/90/180/270)
	public static int getExifRotation(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				// Flipped or transposed orientations, and photos without the tag, give 0.
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
		if (bitmap == null || degrees == 0) {
			// Returns the same instance when no rotation is needed, so callers can't assume a new
			// bitmap.
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, float width, float height) {
		// Fractional sizes are cut down to whole pixels by the int cast.
		return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
	}

	// 长边不超过MAX_SIDE, 小图原样返回
	public static Bitmap scaleDown(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longSide <= MAX_SIDE) {
			return bitmap;
		}
		float scale = (float) MAX_SIDE / longSide;
		// Both sides shrink by the same factor: a 2048 x 1536 image gets scale 0.5 and becomes
		// 1024 x 768.
		return scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
	}
}
