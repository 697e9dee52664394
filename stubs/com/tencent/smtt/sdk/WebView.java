// Stand-in for the Tencent X5 SDK's com.tencent.smtt.sdk.WebView (the X5 SDK is not served here).
// Like the X5 view it is a FrameLayout; it holds a platform android.webkit.WebView filling it and hands every
// call on to it. The X5 WebViewClient/WebChromeClient set on it are driven from the platform callbacks,
// with this view passed as the WebView.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;

import java.util.Map;

/**
 * Every method passes straight through to the wrapped platform view. A page's file request is
 * translated for the single-uri openFileChooser: accept types are comma-joined, capture becomes
 * "camera" or empty, and a chosen uri comes back as a one-element array. A null choice stays null.
 */
public class WebView extends FrameLayout {
	private final android.webkit.WebView web;

	public WebView(Context context) {
		super(context);
		web = new android.webkit.WebView(context);
		addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public static void setWebContentsDebuggingEnabled(boolean enabled) {
		android.webkit.WebView.setWebContentsDebuggingEnabled(enabled);
	}

	public WebSettings getSettings() {
		return new WebSettings(web.getSettings());
	}

	public void setWebViewClient(final WebViewClient client) {
		web.setWebViewClient(new android.webkit.WebViewClient() {
			@Override
			public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
				client.onPageStarted(WebView.this, url, favicon);
			}

			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				client.onPageFinished(WebView.this, url);
			}

			@Override
			public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
				client.onReceivedError(WebView.this, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				return client.shouldOverrideUrlLoading(WebView.this, url);
			}
		});
	}

	public void setWebChromeClient(final WebChromeClient client) {
		web.setWebChromeClient(new android.webkit.WebChromeClient() {
			@Override
			public boolean onJsAlert(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
				return client.onJsAlert(WebView.this, url, message, new JsResult());
			}

			@Override
			public boolean onJsPrompt(android.webkit.WebView view, String url, String message, String defaultValue,
					android.webkit.JsPromptResult result) {
				return client.onJsPrompt(WebView.this, url, message, defaultValue, new JsPromptResult());
			}

			@Override
			public void onProgressChanged(android.webkit.WebView view, int newProgress) {
				client.onProgressChanged(WebView.this, newProgress);
			}

			@Override
			public void onReceivedTitle(android.webkit.WebView view, String title) {
				client.onReceivedTitle(WebView.this, title);
			}

			@Override
			public boolean onShowFileChooser(android.webkit.WebView view, final android.webkit.ValueCallback<Uri[]> filePathCallback,
					FileChooserParams params) {
				client.openFileChooser(new ValueCallback<Uri>() {
					@Override
					public void onReceiveValue(Uri value) {
						filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
					}
				}, TextUtils.join(",", params.getAcceptTypes()), params.isCaptureEnabled() ? "camera" : "");
				return true;
			}
		});
	}

	public void addJavascriptInterface(Object object, String name) {
		web.addJavascriptInterface(object, name);
	}

	public void loadUrl(String url) {
		web.loadUrl(url);
	}

	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		web.loadUrl(url, additionalHttpHeaders);
	}

	public void reload() {
		web.reload();
	}

	public void stopLoading() {
		web.stopLoading();
	}

	public boolean canGoBack() {
		return web.canGoBack();
	}

	public void goBack() {
		web.goBack();
	}

	public String getUrl() {
		return web.getUrl();
	}

	public String getTitle() {
		return web.getTitle();
	}

	public void clearHistory() {
		web.clearHistory();
	}

	public void clearCache(boolean includeDiskFiles) {
		web.clearCache(includeDiskFiles);
	}

	public void destroy() {
		web.destroy();
	}
}
