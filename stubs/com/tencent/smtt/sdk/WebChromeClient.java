// Stand-in for the Tencent X5 SDK's com.tencent.smtt.sdk.WebChromeClient (the X5 SDK is not served here).
// com.tencent.smtt.sdk.WebView calls these from the platform android.webkit.WebChromeClient callbacks,
// passing itself as the view; a page's file input reaches openFileChooser. onJsAlert/onJsPrompt return false by default, so the platform shows its own dialog.
package com.tencent.smtt.sdk;

import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;

public class WebChromeClient {
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return false;
	}

	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		return false;
	}

	public void onProgressChanged(WebView view, int newProgress) {
	}

	public void onReceivedTitle(WebView view, String title) {
	}

	public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String captureType) {
		uploadFile.onReceiveValue(null);
	}
}
