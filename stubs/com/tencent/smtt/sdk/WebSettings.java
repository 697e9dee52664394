// Stand-in for the Tencent X5 SDK's com.tencent.smtt.sdk.WebSettings (the X5 SDK is not served here).
// Hands on to the android.webkit.WebSettings of the platform web view inside com.tencent.smtt.sdk.WebView.
package com.tencent.smtt.sdk;

public class WebSettings {
	public static final int LOAD_DEFAULT = android.webkit.WebSettings.LOAD_DEFAULT;

	private final android.webkit.WebSettings settings;

	WebSettings(android.webkit.WebSettings settings) {
		this.settings = settings;
	}

	public void setJavaScriptEnabled(boolean flag) {
		settings.setJavaScriptEnabled(flag);
	}

	public void setDomStorageEnabled(boolean flag) {
		settings.setDomStorageEnabled(flag);
	}

	/** HTML5 application cache was removed from the platform web view (API 33); nothing to set. */
	public void setAppCacheMaxSize(long size) {
	}

	/** HTML5 application cache was removed from the platform web view (API 33); nothing to set. */
	public void setAppCacheEnabled(boolean flag) {
	}

	public String getUserAgentString() {
		return settings.getUserAgentString();
	}

	public void setUserAgentString(String ua) {
		settings.setUserAgentString(ua);
	}

	public void setCacheMode(int mode) {
		settings.setCacheMode(mode);
	}
}
