/*
 * Hosts a web page in a fragment, with a JavaScript bridge, and routes app events into the page.
 * onCreateView builds the layout once and keeps it. initViews adds a WebView and, after a short
 * delay on a worker thread, posts to handler, which configures the WebView through initWebView and
 * loads the URL. The hosting activity must implement ResultCallback and delivers events to
 * onResult: string commands reload the page or fire appear and disappear callbacks, CallRequest
 * objects register broadcast handlers, and broadcast Intents for the registered module are matched
 * by event name and answered through the stored JS callback.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.obvovik.jsapi.core.CallRequest;
import com.obvovik.jsapi.core.JsBridge;
import com.obvovik.jsapi.core.JsBridgeHandlers;
import com.obvovik.jsapi.core.Urls;
import com.obvovik.jsapi.core.WebViewHandler;
import com.obvovik.tt.Base.ResultCallback;
import com.obvovik.tt.R;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.utils.LogUtils;
import com.obvovik.utils.WebUrlUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment") public class WebBrowserFragment extends Fragment implements ResultCallback {

	
	private Context                  context    = null;
	private LinearLayout             container  = null;
	private WebView             	 webView  	= null;
	private ProgressBar              progressBar= null;
	/**
	 * Holds the constructor's URL until onCreateView replaces it with the form returned by
	 * WebUrlUtils.getWebViewFileUrl.
	 */
	private String                   url        = "";
	/**
	 * Only one module is registered at a time. Broadcasts for any other module are ignored.
	 */
	private String 					 broadcastModule = null;
	/**
	 * The same index in all three lists describes one handler: its event name, its parameter names
	 * (null when there are none) and its callback.
	 */
	private List<String> 			 broadcastEventNames = null;
	private List<String[]> 			 broadcastEventArgs = null;
	private List<JsBridge.JsCallback> broadcastEventHandlers = null;
	
	JsBridge jsBridge = null;
	JsBridgeHandlers jsBridgeHandler = null;
	
	private View 				     rootView    = null;
	private int							state = 0;
	private ResultCallback activityListener = null;
	
	/**
	 * Built without a Looper argument, so it handles messages on the thread that constructs the
	 * fragment. The WebView setup and loadUrl therefore run there, not on the timer thread.
	 */
	public Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			initWebView();
        	webView.loadUrl(url);
        }
	};
	
	
	public String getUrl() {
		return url;
	}

	public WebBrowserFragment(String murl) {
		url = murl;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		// rootView is kept across view destruction, so the layout, the WebView and the delayed
		// page load are set up only once per fragment instance. Later calls return the same view.
		if (rootView == null)
		{
		
			rootView  = inflater.inflate(R.layout.activity_webbrowser, container, false);
			
			context = rootView.getContext();
			
			Urls.getInstance();
			// Urls is pointed at MyWebBrowserActivity before any page loads.
			Urls.activityClass=MyWebBrowserActivity.class;
			url=WebUrlUtils.getWebViewFileUrl(url, context);
			setUrl(url);
			
			initViews(rootView);
		}

		return rootView;
    }
    
	private void initViews(View view)
	{
    		// topbar is looked up without a null check, so the layout must contain it. The other
    		// two bars are optional.
    		view.findViewById(R.id.topbar).setVisibility(View.GONE);

    		View tmp=view.findViewById(R.id.webtopbar);
    		if(tmp!=null)
    			tmp.setVisibility(View.GONE);
    		
    		tmp=view.findViewById(R.id.shoptopbar);
    		if(tmp!=null)
    			tmp.setVisibility(View.GONE);
    		
        	progressBar = (ProgressBar)view.findViewById(R.id.progressbar);
        	progressBar.setVisibility(View.GONE);
    		container = (LinearLayout)view.findViewById(R.id.webview_container);

			// The WebView is created in code with the layout's context and placed into
			// webview_container.
			webView = new WebView(view.getContext());
			container.addView(webView);
    		
    		// Load the page shortly after the view is set up
    		Thread timer = new Thread() {
            	@Override
                public void run() {
                	// The 300 ms sleep runs off the main thread, and the message then hands
                	// control to handler, so initWebView runs after onCreateView has returned. An
                	// interrupt only cuts the wait short.
                	try {
						sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                	handler.sendEmptyMessage(0);
                }
            };
            timer.start();
	}

	@Override public void onDestroyView() {
        Log.i("tt","Work Fragment onDestroyView");
        
        super.onDestroyView();
        
        // Removing the cached root view from its old parent lets onCreateView give the same view
        // to a new container, because a view cannot be added while it still has a parent.
        if (rootView != null) {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
    }

	private void setUrl(String m)
	{
		url = m;
	}

	private void initWebView() {
    	
		WebViewHandler webViewHandler = new WebViewHandler(context,webView);
		webViewHandler.loginRequired = false;
		// The callback returns true for every URL handed to it.
		webViewHandler.setCallback(new WebViewHandler.UrlLoadCallback() {
			@Override
			public boolean onUrlLoaded(WebView webView, String url) {
				return true;
			}
		});
		webView.setWebViewClient(webViewHandler.webViewClient);

		// The bridge is exposed to page scripts as the global XYJSBridgeANDROID before
		// JsBridgeHandlers registers on it. This runs ahead of loadUrl in handler, so the first
		// loaded page already has it.
		jsBridge = new JsBridge(webView);
		webView.addJavascriptInterface(jsBridge, "XYJSBridgeANDROID");
		jsBridgeHandler = new JsBridgeHandlers(context, jsBridge);
		jsBridgeHandler.registerJSBridgeHandler(3);
		
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);//json支持
        setting.setDomStorageEnabled(true);
        // 1024*1024*8 is 8,388,608 bytes, which is 8 MB of application cache.
        setting.setAppCacheMaxSize(1024*1024*8);
        String userAgentString = setting.getUserAgentString();
        // Every occurrence of "Android" in the default user agent gets "XYAPP " in front of it,
        // which pages can read from the user agent.
        userAgentString = userAgentString.replace("Android","XYAPP Android");
        
        setting.setUserAgentString(userAgentString);
        setting.setAppCacheEnabled(true);
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Remote debugging is turned on for both the SDK WebView and the platform WebView, only
        // from KitKat on and only when logging is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DebugConfig.logEnabled) {
			WebView.setWebContentsDebuggingEnabled(true);
			android.webkit.WebView.setWebContentsDebuggingEnabled(true);
			WebView.setWebContentsDebuggingEnabled(true);
        }

		webView.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
			@Override
			public void onReceivedTitle(WebView view, String tl) {
				super.onReceivedTitle(view, tl);
			}});
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// Casting here makes a host that does not implement ResultCallback fail as soon as the
        	// fragment attaches, with a message naming the activity.
        	activityListener = (ResultCallback)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement DataLoadListener");
        }
    };

	public boolean registerBroadcastModule(String module){

		// A new call replaces the previous module name.
		broadcastModule = module;
		Log.i("JSAPI", "in setBroadcastModule : "+ module);
		return true;
	}
	
	public boolean addBroadcastHandler(String eventName,JSONArray plist,JsBridge.JsCallback handler){
		boolean ret = false;
		
		try {
			// The lists are created on first use. Each successful call appends one entry to all
			// three, so their indices stay aligned.
			if(broadcastEventNames==null)
				broadcastEventNames = new ArrayList<String>();
			
			broadcastEventNames.add(eventName);
			if(DebugConfig.logEnabled)
				LogUtils.logInfoAndSave("JSAPI", "in webbrowser addBroadcastHandler : "+ eventName);
			if(broadcastEventArgs==null)
				broadcastEventArgs = new ArrayList<String[]>();
			// An empty parameter list stores null, which later selects the plain "okHandler" reply
			// instead of a JSON object.
			if(plist.length()>0){
				String[] plstrArr = new String[plist.length()];
				for(int i = 0;i < plstrArr.length;i++)
				{
					plstrArr[i] = plist.optString(i);
				}
				broadcastEventArgs.add(plstrArr);
			}else{
				broadcastEventArgs.add(null);
			}

			if(broadcastEventHandlers==null)
			{broadcastEventHandlers = new ArrayList<JsBridge.JsCallback>();}
			broadcastEventHandlers.add(handler);
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			if(DebugConfig.logEnabled)
				LogUtils.logInfoAndSave("JSAPI", "error in webbrowser addBroadcastHandler : "+ eventName + ",err:"+e.toString());
		}
		// Returns true only when all three appends finished without an exception.
		return ret;
	}
	
	/**作为ResultCallback回调：String刷新/显示/隐藏/注册广播模块，Intent接收广播，CallRequest添加广播处理*/
	@Override
	public void onResult(Object object) {
		String ss = null;
		if(object instanceof String)
		{
			ss=object.toString();
			// Plain string commands. "shop_close" is accepted and does nothing.
			if("shop_refresh".equals(ss)){
				reload();
			}
			else if("shop_close".equals(ss))
			{
			}
			else if("main_appear".equals(ss))
			{
				// The appear and disappear callbacks fire only if the page registered them through
				// the bridge handlers.
				if(jsBridgeHandler!=null && jsBridgeHandler.mOnAppearCallback!=null)
				{
					jsBridgeHandler.mOnAppearCallback.complete(null, "");
				}
			}
			else if("main_disappear".equals(ss))
			{
				if(jsBridgeHandler!=null && jsBridgeHandler.mOnDisappearCallback!=null)
				{
					jsBridgeHandler.mOnDisappearCallback.complete(null, "");
				}
			}else if(MainActivity.lastMessage.equals(ss))
			{
				// A string equal to MainActivity.lastMessage becomes the broadcast module name.
				registerBroadcastModule(ss);
			}
		}
		else if(object instanceof Intent)
		{
			String action = ((Intent)object).getAction();
			if("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED".equals(action))
			{
				String module_name = ((Intent)object).getStringExtra("module");
				String event_name = ((Intent)object).getStringExtra("evt");
				String obj_str = ((Intent)object).getStringExtra("obj");

				JSONObject jobj = null;
				try {
					// An empty or unparsable "obj" leaves jobj null, and the parameters below are
					// then filled with empty strings.
					jobj = !TextUtils.isEmpty(obj_str)? new JSONObject(obj_str) : null;
				} catch (JSONException e) {
					if(DebugConfig.logEnabled)
						LogUtils.logInfoAndSave("JSAPI", "in JSBroadcastReceiver JSONException: "+e.toString());
				}
				catch (Exception e) {
					if(DebugConfig.logEnabled)
						LogUtils.logInfoAndSave("JSAPI", "in JSBroadcastReceiver allother: "+e.toString());
				}

				if(module_name.equals(broadcastModule))
				{

					int matched_index = -1;
					// The first registered event with this name wins, so a later registration of
					// the same name is never called.
					for(int i = 0; i< broadcastEventNames.size(); i++)
					{
						if(event_name.equals(broadcastEventNames.get(i)))
						{
							matched_index = i;
							break;
						}
					}
					// The index is also checked against the handler list before the parallel lists
					// are read.
					if(matched_index>=0 && matched_index<broadcastEventHandlers.size()) {
						String[] plstr = broadcastEventArgs.get(matched_index);

						JsBridge.JsCallback callback = broadcastEventHandlers.get(matched_index);
						if (DebugConfig.logEnabled)
							LogUtils.logInfoAndSave("JSAPI", "in JSBroadcastReceiver:mEventHandlers[" + matched_index + "]=" + callback);

						if (DebugConfig.logEnabled)
							LogUtils.logInfoAndSave("JSAPI", "in JSBroadcastReceiver:plist=" + plstr);

						if (plstr != null) {
							try {
								// Only the registered parameter names are passed on, as strings
								JSONObject jobjs = new JSONObject();
								for (int i = 0; i < plstr.length; i++) {
									// For example, parameters ["id","name"] with obj {"id":5} give
									// {"id":"5","name":""}, because optString turns a number into
									// text and a missing key into "".
									jobjs.put(plstr[i], jobj != null ? jobj.optString(plstr[i]) : "");
								}
								callback.complete(null, jobjs);
								if (DebugConfig.logEnabled)
									LogUtils.logInfoAndSave("JSAPI", "in JSBroadcastReceiver:callback:" + jobjs);
							} catch (JSONException e) {
								if (DebugConfig.logEnabled)
									LogUtils.logInfoAndSave("JSAPI", "in JSBroadcastReceiver:jsonstr callback failed JSONException:" + e.toString());
							} catch (Exception e) {
								if (DebugConfig.logEnabled)
									LogUtils.logInfoAndSave("JSAPI", "in JSBroadcastReceiver:jsonstr callback failed:" + e.toString());
							}

						} else {
							// With no parameter names, the callback gets the fixed reply
							// "okHandler" instead of JSON.
							callback.send("okHandler");
						}
					}

				}
			}
		}
		else if(object instanceof CallRequest){
			CallRequest request = (CallRequest)object;
			// A CallRequest adds a handler from its event name, parameter list and callback.
			addBroadcastHandler(request.name,request.args,request.callback);
			
		}
		
	}
	
	public void reload(){
		// Needs the WebView made by initViews, so it works only after the view has been created.
		webView.reload();
	}
}
