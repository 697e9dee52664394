// Stand-in for the Tencent X5 SDK's com.tencent.smtt.sdk.WebViewClient (the X5 SDK is not served here).
// com.tencent.smtt.sdk.WebView calls these from the platform android.webkit.WebViewClient callbacks,
// passing itself as the view. The defaults do what the platform's do.
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

public class WebViewClient {
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

	public void onPageFinished(WebView view, String url) {
	}

	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	}

	/** false lets the web view load the url itself. */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}
}
