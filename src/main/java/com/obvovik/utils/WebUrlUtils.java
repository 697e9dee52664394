/*
 * Turns a page reference into a URL a WebView can load. Web URLs pass through unchanged. file:
 * URLs and bare names are checked for an existing file, and bare names are resolved in the
 * internal html folder through StoragePaths. getLastPathSegment returns the text after the final
 * slash.
 */
package com.obvovik.utils;

import android.content.Context;
import android.util.Log;

public class WebUrlUtils {
	
    /**
	 * 目前直接返回原URL地址
	 */
	public static String normalizeUrl(String url) {
        String weburl = url.toLowerCase();
		if (!weburl.startsWith("http://") && weburl.startsWith("https://")) {
		}
		return url;
	}
	
	/**
	 * A bare name whose file is missing gives null, while a file: URL whose file is missing is
	 * returned unchanged. The part after ? is dropped only for the existence check.
	 */
	public static String getWebViewFileUrl(String url, Context context) {
		String loadUrl = url;
        String weburl = url.toLowerCase();
		if (weburl.startsWith("http://")
				|| weburl.startsWith("https://")) {
			loadUrl = normalizeUrl(url);
		} else {
            String filePath = url.split("[?]")[0];
            Log.i("tt", "getWebViewFileUrl:" + filePath);
            if (filePath.toLowerCase().startsWith("file://")) {
				String fileName = filePath.replace("file://", "");
				if (FileUtils.fileExists(fileName)) {
					loadUrl = url;
				}
			} else if (FileUtils.fileExists(StoragePaths.getHtmlFilePath(filePath))) {
				loadUrl = StoragePaths.getHtmlUrl(url);
			} else {
				loadUrl = null;
			}
		}
		return loadUrl;
	}

    public static String getLastPathSegment(String uri) {
        try {
            // "a/b/c.html" gives "c.html". split drops trailing empty strings, so "a/b/" gives
            // "b". A null uri throws inside the try and null is returned.
            String[] pathes = uri.split("\\/");
            uri = pathes[pathes.length - 1];
        } catch (Exception e) {
        }
        return uri;
    }
}
