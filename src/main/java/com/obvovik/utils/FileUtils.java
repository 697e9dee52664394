/*
 * File helpers for the app's documents, assets and picked files. Reading goes through readStream,
 * which loads everything into memory and always closes the input; writers close their output
 * through closeQuietly. Failures are logged and turned into null or an empty string rather than
 * thrown.
 */
package com.obvovik.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	// 读取整个文件; 出错返回null
	public static byte[] readBytes(File file) {
		try {
			// A missing or unreadable file throws FileNotFoundException, caught here as an
			// IOException.
			return readStream(new FileInputStream(file));
		} catch (IOException e) {
			LogUtils.logWarn("tt", "readBytes failed:" + e.toString());
			return null;
		}
	}

	// 以UTF-8读取文本文件; 文件不存在或出错返回""
	public static String readFile(String path) {
		byte[] data = fileExists(path) ? readBytes(new File(path)) : null;
		return data == null ? "" : new String(data, StandardCharsets.UTF_8);
	}

	public static void writeFile(String path, String text, boolean append) {
		OutputStream out = null;
		try {
			// append true adds to the end; false replaces the file's contents.
			out = new FileOutputStream(path, append);
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			LogUtils.logWarn("tt", "writeFile failed:" + e.toString());
		} finally {
			closeQuietly(out);
		}
	}

	// 读取assets中的文本文件; 出错返回""
	public static String readAssetFile(Context context, String name) {
		try {
			return new String(readStream(context.getAssets().open(name)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			LogUtils.logWarn("tt", "readAssetFile failed:" + e.toString());
			return "";
		}
	}

	public static void copyAssetFile(Context context, String assetName, String destPath) {
		OutputStream out = null;
		try {
			// The asset is read before the destination is opened, so a missing asset leaves no
			// empty file behind.
			byte[] data = readStream(context.getAssets().open(assetName));
			out = new FileOutputStream(destPath);
			out.write(data);
		} catch (IOException e) {
			LogUtils.logWarn("tt", "copyAssetFile failed:" + e.toString());
		} finally {
			closeQuietly(out);
		}
	}

	// 扩展名(不含点), 没有扩展名时返回""
	public static String getFileExtension(String path) {
		// Only the last path segment is searched: "a.b/c" gives "", and "x/y.tar.gz" gives "gz".
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	// 选择文件返回的Uri转为本地路径: file://直接取路径; content://取DATA列, 没有时把内容复制到
	// 应用缓存目录(保留原文件名)并返回该路径; 失败返回null
	public static String getFilePath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String path = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
		// The DATA path is used only when it can be read directly; otherwise the content is
		// copied.
		if (path != null && new File(path).canRead()) {
			return path;
		}
		String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
		// getName drops any directory part of the display name, keeping the copy inside the cache
		// folder; a later pick with the same name overwrites it.
		File copy = new File(context.getCacheDir(), name != null ? new File(name).getName() : "picked_file");
		OutputStream out = null;
		try {
			byte[] data = readStream(context.getContentResolver().openInputStream(uri));
			out = new FileOutputStream(copy);
			out.write(data);
			return copy.getAbsolutePath();
		} catch (Exception e) {
			LogUtils.logWarn("tt", "getFilePath failed:" + e.toString());
			return null;
		} finally {
			closeQuietly(out);
		}
	}

	private static String queryColumn(Context context, Uri uri, String column) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// Only the first row's value is read; no row or a failed query gives null.
				return cursor.getString(0);
			}
		} catch (Exception e) {
			LogUtils.logWarn("tt", "query " + column + " failed:" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private static byte[] readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			// The input is closed whether reading succeeds or throws.
			in.close();
		}
	}

	private static void closeQuietly(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
