/*
 * Drives a WebView for its host browser activity. The webViewClient hides the side menu and the
 * page while a load starts. When the load finishes it shows the page again and records the URL and
 * title on the activity's URL stack, and for query pages it passes the page's HTML back through a
 * JavaScript bridge. shouldOverrideUrlLoading sorts each URL by prefix into one of these paths:
 * newtab links, commands under the extra prefix (login redirect, alert dialog), chat commands
 * under the sign prefix, file and tel/mail/sms/mms schemes, or a normalized load into the same
 * view that notifies the optional callback. Several steps cast the context to WebBrowserActivity;
 * if that or a view lookup fails, the error is logged or printed and the page is made visible.
 */
package com.obvovik.jsapi.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.obvovik.jsapi.ResourceIds;
import com.obvovik.jsapi.widget.SideLayout.Entry;
import com.obvovik.jsapi.widget.SideLayout.Side;
import com.obvovik.utils.WebUrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewHandler {
	public Context context = null;
	public WebView webView = null;
	/**
	 * Forwarded unchanged to JsBridgeHandlers.intentLoginActivity when a backtologin command
	 * arrives.
	 */
	public boolean loginRequired = true;
	/**
	 * Optional; when null, URLs loaded by shouldOverrideUrlLoading notify no one.
	 */
	private UrlLoadCallback callback = null;

	public WebViewHandler(Context context, WebView web) {
		this.context = context;
		webView = web;
	}

	public void setCallback(UrlLoadCallback callback) {
		this.callback = callback;
	}

	/**
	 * Called by shouldOverrideUrlLoading only after it has loaded a normalized URL itself; the
	 * returned boolean is not used there.
	 */
	public interface UrlLoadCallback {
		/**
		 * 直接加载Url之后，此回调会执行。
		 * 
		 * @param webView
		 *            响应请求的WebView。
		 * @param url
		 *            请求中的Url。
		 */
		public boolean onUrlLoaded(WebView webView, String url);
	}

	/**
	 * Skips as many leading characters as the "?params=" head has (eight), or the whole string if
	 * it is shorter, then splits the rest on colons. For example, "?params=hi:Tip" gives ["hi",
	 * "Tip"], and an empty string gives one empty element.
	 */
	public String[] parseParams(String param) {
		String paramhead = "?params=";
		int headlen = paramhead.length();
		String paramstr = param.substring(Math.min(headlen, param.length()));
		String pattern = ":";
		return paramstr.split(pattern);
	}

	public WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if(Flags.debugLog){
				Log.i("JSAPI", "onPageStarted url:" + url);
			}

			try{
				// 屏蔽url切换时候的显示画面
				WebBrowserActivity webActivity = (WebBrowserActivity) view.getContext();
				LinearLayout sidemenu = (LinearLayout) webActivity.findViewById(ResourceIds.ViewIds.btnRight);
				sidemenu.setVisibility(View.INVISIBLE);


				Entry entry = new Entry();
				entry.extra = null;
				entry.side = Side.LEFT;
				webActivity.setTitleButton(entry);

				
				// Local-mode pages stay visible. Other pages stay hidden until onPageFinished or
				// shouldOverrideUrlLoading shows them again.
				if(webActivity.parsemode != WebBrowserActivity.ParseMode.Local){
					view.setVisibility(View.INVISIBLE);
				}
			}catch(Exception e){
				// A context that is not a WebBrowserActivity, or a missing side menu, only logs a
				// warning and the load goes on.
				Log.w("tt", "WebViewHandler:" + e.getMessage());
			}
		}

		private Boolean pageFlag = false;

		@Override
		public void onPageFinished(WebView view, String url) {
			String title = view.getTitle();
			String normalizedUrl = WebUrlUtils.normalizeUrl(url);
			if(Flags.debugLog){
				Log.i("JSAPI", "onPageFinished url:" + normalizedUrl);
			}
			try{
				WebBrowserActivity webActivity = (WebBrowserActivity) context;
				// Query pages stay hidden unless the activity's m_bShowWebView is set, because
				// their content is read through the bridge below.
				if (!url.startsWith(Urls.getInstance().query) || webActivity.m_bShowWebView) {
					Log.i("JSAPI", "onPageFinished url 不是第三方错误跳转画面！");
					view.setVisibility(View.VISIBLE);
				}
				
				// 在URL栈中最后加一个最新的URL
				((WebBrowserActivity)context).appendToUrlStack(normalizedUrl, title);

				if (normalizedUrl.startsWith(Urls.getInstance().query)) {
					// 转义反斜杠和单引号，避免url跳出脚本中的字符串
					String jsUrl = url.replace("\\", "\\\\").replace("'", "\\'");
					// Wraps the html element's innerHTML in a doctype and html tags and passes it,
					// together with the escaped URL, to getSource on the XYJSBridgeANDROID object.
					view.loadUrl("javascript:window.XYJSBridgeANDROID.getSource('" + "<!DOCTYPE html>\n"
							+ "<html>\n" + "'+document.getElementsByTagName('html')[0].innerHTML+'\n" + "</html>','"
							+ jsUrl + "');");
				}

			}catch(Exception e){
				e.printStackTrace();
				// On any failure the page is shown so it is not left invisible.
				view.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(Flags.debugLog){
				Log.i("JSAPI", "shouldOverrideUrlLoading：" + url);
			}
			String currenturl = view.getUrl();
			boolean result = false;
			if(Flags.debugLog){
				Log.i("JSAPI", "shouldOverrideUrlLoading CurrentUrl：" + currenturl);
			}
			// A navigation to the URL already shown falls back to the default client behaviour and
			// skips the prefix dispatch below.
			if (currenturl.equals(url)) {
				result = super.shouldOverrideUrlLoading(view, url);
				return result;
			}
			try{
				WebBrowserActivity webActivity = (WebBrowserActivity) context;
				// Uses the same visibility rule as onPageFinished: query pages stay hidden unless
				// m_bShowWebView is set.
				if (url.startsWith(Urls.getInstance().query) && !webActivity.m_bShowWebView) {
					view.setVisibility(View.INVISIBLE);
				} else {
					view.setVisibility(View.VISIBLE);
				}
				
				// title 做一个标识符，本地打开的url
				if(url.startsWith(Urls.getInstance().title)){
					webActivity.setLocalMode();
				}
				
			}catch(Exception e){
				e.printStackTrace();
				view.setVisibility(View.VISIBLE);
			}

			if (url.startsWith("newtab:")) {
				String escaped_url = url.substring(7, url.length());
				Intent intentLoadUrl = new Intent(Intent.ACTION_VIEW);
				intentLoadUrl.putExtra("url", escaped_url);
				context.startActivity(intentLoadUrl);
			} else if (url.startsWith(Urls.getInstance().extra)) {
				// Stops the current load and splits the text after the prefix on "/". For example,
				// "alert/?params=hi:Tip" gives the action "alert" and the parameter string
				// "?params=hi:Tip".
				webView.stopLoading();
				String actstr = url.substring(Urls.getInstance().extra.length());
				if(Flags.debugLog){
					Log.i("tt", "actstr:" + actstr);
				}
				String segs[] = actstr.split("\\/");

				// Commands with no "/" after the action are ignored.
				if (segs.length >= 2) {
					String action = segs[0];
					if(Flags.debugLog){
						Log.i("tt", "action:" + action);
					}
					String parastr = segs[1];
					String[] param = parseParams(parastr);

					if (action.equals("backtologin")) {
						if(Flags.debugLog){
							Log.i("tt", "parastr:" + parastr);
						}
						JsBridgeHandlers.intentLoginActivity(param, loginRequired, context);
					} else if (action.equals("alert")) {
						if(Flags.debugLog){
							Log.i("tt", "parastr:" + parastr);
						}
						try {
							// param always has at least one element. The first is the URL-decoded
							// message, and the second, if present, is the title; otherwise the
							// default operationtips string is used.
							String saytxt = URLDecoder.decode(param[0], "UTF-8");
							String operationtips = "";
							if (param.length >= 2) {
								operationtips = URLDecoder.decode(param[1], "UTF-8");
							} else {
								operationtips = context.getResources().getString(ResourceIds.StringIds.operationtips);
							}

							new AlertDialog.Builder(context).setMessage(saytxt).setTitle(operationtips).setIcon(android.R.drawable.ic_dialog_info)
									.setPositiveButton(context.getResources().getString(ResourceIds.StringIds.ok), null).show();

						} catch (UnsupportedEncodingException e) {
							// UTF-8 is a charset every Java platform supports, so this branch is
							// not expected to run.
							e.printStackTrace();
						}
					}
				}
			} else if (url.startsWith(Urls.getInstance().sign)) {
				webView.stopLoading();
				String actstr = url.substring(Urls.getInstance().sign.length());
				if(Flags.debugLog){
					Log.i("tt", "actstr:" + actstr);
				}
				String chataccount = null;
				String chatnick = "";
				String chatscene = "";

				// Expects "chat/account=x&nick=y&scene=z". Values are taken by their position, not
				// by key name, and pairs with no value after "=" are skipped.
				String segs[] = actstr.split("\\/");
				if (segs.length >= 2) {
					String action = segs[0];
					if(Flags.debugLog){
						Log.i("tt", "action:" + action);
					}
					if (action.equals("chat")) {
						String parastr = segs[1];
						String params[] = parastr.split("&");
						for (int i = 0; i < params.length; i++) {
							String key[] = params[i].split("=");
							if (key.length > 1) {
								if (i == 0) {
									chataccount = key[1];
								} else if (i == 1) {
									chatnick = key[1];
								} else if (i == 2) {
									chatscene = key[1];
								}
							}
						}
						// Only the account is required; the handler receives whatever addFriend
						// posts back.
						if (!TextUtils.isEmpty(chataccount)) {
							JsBridgeHandlers.addFriend(chataccount, handler, context);
						}
					}
				}
			} else {
				// File URLs open in a new instance of the configured activity class instead of in
				// this view.
				if (url.startsWith(Urls.FILE_SCHEME)) {
					Intent intent = new Intent(context, Urls.getInstance().activityClass);
					intent.putExtra("url", url);
					context.startActivity(intent);
					return true;
				}
				// Scheme checks ignore case. These links are handed to the system as ACTION_VIEW
				// intents.
				if (url.toLowerCase().startsWith(Urls.TEL_SCHEME) || url.toLowerCase().startsWith(Urls.MAILTO_SCHEME)
						|| url.toLowerCase().startsWith(Urls.SMS_SCHEME)
						|| url.toLowerCase().startsWith(Urls.SMSTO_SCHEME)
						|| url.toLowerCase().startsWith(Urls.MMS_SCHEME)
						|| url.toLowerCase().startsWith(Urls.MMSTO_SCHEME)) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
					return true;
				}
				// Every other URL is normalized and loaded into this same view. Returning true
				// stops the WebView from loading the raw URL a second time.
				url = WebUrlUtils.normalizeUrl(url);
				if(Flags.debugLog){
					Log.i("JSAPI", "直接加载url:" + url);
				}
				view.loadUrl(url);
				if (callback != null) {
					if(Flags.debugLog){
						Log.i("JSAPI", "直接加载url 后 mCallback != null:");
					}
					callback.onUrlLoaded(webView, url);
				}
				return true;
			}
			// Each branch that reaches here returns true, so the WebView never loads these URLs by
			// default.
			return true;
		}

	};

	/**
	 * Created with no Looper argument, so it runs on the Looper of the thread that constructs this
	 * object.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JsBridgeHandlers.webViewHandlerMessage(msg, context);
		}
	};
}
