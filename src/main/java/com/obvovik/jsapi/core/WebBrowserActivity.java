/*
 * Hosts one hybrid web page inside an Activity. onCreate reads the launching Intent, builds the
 * WebView with a JS bridge, and loads either a local file URL or a remote URL, adding an
 * "authorize" header only for hosts listed in Urls.HOSTS. Meanwhile a worker thread fetches a
 * remote version string. mHandler compares it with the saved and bundled versions, and when both
 * are older it downloads a zip, unzips it into the HTML directory on the main thread and saves the
 * version. Activities in one module group share a name, so a "close" broadcast finishes each one
 * whose group matches. A receiver also routes named events to JS callbacks, and back navigation
 * consults mUrlStackArr.
 */
package com.obvovik.jsapi.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.obvovik.jsapi.CameraControl.CameraPicker;
import com.obvovik.jsapi.ResourceIds;
import com.obvovik.jsapi.ResourceIds.DrawableIds;
import com.obvovik.jsapi.ResourceIds.ViewIds;
import com.obvovik.jsapi.widget.SideLayout;
import com.obvovik.jsapi.core.JsBridge.JsCallback;
import com.obvovik.utils.AppUtils;
import com.obvovik.utils.GestureLockView;
import com.obvovik.utils.LogUtils;
import com.obvovik.utils.FileUtils;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.WebUrlUtils;
import com.obvovik.utils.ZipUtils;
import com.obvovik.utils.ActivityHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebBrowserActivity extends Activity {
    
    private LinearLayout backButton = null;
    private LinearLayout dismissButton = null;
    private LinearLayout mWebViewContainer = null;
    private RelativeLayout mWebViewGestrueContainer = null;
    private WebView        mWebView      = null; 
    private ProgressBar    mProg      = null;
    /**
     * URL taken from the "url" extra. It is the page loaded in onCreate and is logged by
     * goBackWeb; setUrl changes only this field.
     */
    private String         mUrl       = "";
    private String         mTitle     = "";        
    private TextView       tvTitle    = null;
    private TextView       tvBackButton    = null;
    private Context        mContext  = null ;
    
    private boolean isSetting = false;
    
    /**
     * Callback handed over by a page's file-input request. It is held until onActivityResult
     * answers REQUEST_FILE_PICKER, then cleared so one result goes to one request.
     */
    private ValueCallback<Uri> mFilePathCallback;
    /**
     * Path of the jpg the camera intent is told to write. onActivityResult prefers this file over
     * the returned data whenever the file exists.
     */
    private String mCameraFilePath;
    private static final int REQUEST_FILE_PICKER = 1;
    
    /**
     * Values of the "type" extra. onCreate shows the title bar only for HAVE_TITLE (the default
     * 0); any other value hides webtopbar.
     */
    public static int HAVE_TITLE = 0;
    public static int NO_TITLE = 1;
    
    /**
     * Message codes downloadZip sends to mHandler. They differ from VersionCheckThread's 2 and 3
     * because all four codes go through the same handler switch.
     */
    public static final int DOWNLOAD_ZIP_OK  = 10;
    public static final int DOWNLOAD_ZIP_ERR = 20; 
    
    /**
     * Static, so these are shared by every instance in the process. The list holds only group
     * names created by modal launches, and its size numbers new group names.
     */
    public static String BroadcastMoudleGroupHeader = "MoudleGroup";
    public static List<String> BroadcastMoudleGroupList = new ArrayList<String>();
    
    /**
     * First comma-separated field of the version response. It is kept so the DOWNLOAD_ZIP_OK case
     * can write it to the version file after unzipping.
     */
    private String mServerVersion;

    public enum DispMode { 
      Unknown,
      WebHref,
      WebPush,
      WebPop,
      WebModal,
      WebModalFull,
      WebDismiss,
      External
    };
    public enum ParseMode { 
      Local,
      Remote
    };
    
    /**
     * One visited page, with the display and parse mode that were current when appendToUrlStack
     * added it.
     */
    public class UrlStackEntry {
      public UrlStackEntry() {
        parseMode = ParseMode.Remote;
        dispMode  = DispMode.WebHref;
        url = "";
        title = "";
      }
      
      public ParseMode parseMode;
      public DispMode  dispMode;
      public String url;
      public String title;
    };    
    
    /**
     * Created in onCreate. The last entry is the current page; goBackWeb reads the last two or
     * four entries.
     */
    List<UrlStackEntry> mUrlStackArr = null;
    
    public DispMode  dispmode = DispMode.WebHref; 
    /**
     * Overwritten in onCreate from the "mode" extra, which defaults to true and so to Local.
     */
    public ParseMode parsemode = ParseMode.Local; 
    JsBridge jsbridge = null;
    JsBridgeHandlers xyapi = null;
    
    public final class BrowserChromeClient extends WebChromeClient{
        
        @Override  
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {  
            return super.onJsAlert(view, url, message, result);
        };
        
        @Override  
        public boolean onJsPrompt(WebView view, String url, String message,  
                String defaultValue, final JsPromptResult result) {  
            return super.onJsPrompt(view, url, message, defaultValue, result);  
        };    
        
        @Override  
        public void onProgressChanged(WebView view, int newProgress) {  
            // Local pages never show the progress bar. The super call also sits inside this check,
            // so it runs only for remote pages.
            if (parsemode != ParseMode.Local) {
            // At 100 the bar is hidden. Any other value, say 40, makes the bar visible if it was
            // hidden and sets it to 40.
            if(newProgress==100)
            {
                mProg.setVisibility(View.INVISIBLE);                              
            }
            else{ 
                if(View.INVISIBLE==mProg.getVisibility())       
                    mProg.setVisibility(View.VISIBLE);
                mProg.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
            }
        }
        
        @Override
        public void onReceivedTitle(WebView view, String tt) {
          super.onReceivedTitle(view, tt);
          Log.i("JSAPI", "onReceivedTitle:" + tt);
          tvTitle.setText(tt);
          
          int arrsz = mUrlStackArr.size();
          if (arrsz > 0) {
            UrlStackEntry entry = mUrlStackArr.get(arrsz-1);
            // The title is stored on the top stack entry only when its url equals the WebView's
            // current URL. This keeps a title for a page not yet appended from relabelling the
            // previous entry.
            if (entry.url.equals(view.getUrl())) {
              entry.title = tt;
            }
          }
        }
        
		/**
		 * Accept and capture types are passed on but ignored downstream, so a file input always
		 * gets a camera chooser.
		 */
		public void openFileChooser(com.tencent.smtt.sdk.ValueCallback<Uri> uploadFile, String acceptType, String captureType) {
			openCameraChooser(uploadFile, acceptType, captureType);
		}

		public void openCameraChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
			mFilePathCallback = filePathCallback;
			Intent i = createCameraIntent();
			// The capture intent is wrapped in a chooser titled with the takephoto string, and the
			// result comes back under REQUEST_FILE_PICKER.
			startActivityForResult(Intent.createChooser(i, getResources().getString(ResourceIds.StringIds.takephoto)),
					REQUEST_FILE_PICKER);
		}

		/**
		 * Builds the path DCIM/browser-photos/<current millis>.jpg. mkdirs creates the folder when
		 * missing, and its result is not checked.
		 */
		private Intent createCameraIntent() {
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File imageStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			File file = new File(imageStorageDir.getAbsolutePath() + File.separator + "browser-photos");
			file.mkdirs();
			String fileName = file.getAbsolutePath() + File.separator +  System.currentTimeMillis() + ".jpg";
			mCameraFilePath = fileName;
			File output = new File(fileName);
			// With EXTRA_OUTPUT the camera writes the photo to this file instead of returning it
			// in the result data, which is why the path is kept in mCameraFilePath.
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
			return i;
		}
		
    }
    
    /**
     * Group name such as "MoudleGroup0". Incoming "close" broadcasts whose "module" equals it
     * finish this activity.
     */
    public String mMoudleGroup = "";
    /**
     * Created while the activity is built, so it runs on the main thread. Results from
     * VersionCheckThread and downloadZip are posted here, and the unzip therefore also runs on the
     * main thread.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

          switch (msg.what) {
            case VersionCheckThread.MSG_VERSION: {

              String[]  temp = msg.obj.toString().split(",");
              mServerVersion = temp[0];

              String sdcardVersion = FileUtils.readFile(StoragePaths.getVersionFilePath());

              Log.i("tt", "mServerVersion:" + mServerVersion + ",sdcardVer:" + sdcardVersion);

              // A download starts only when the server version is newer than both the version file
              // on storage and the bundled asset version.
              if(compareVersionSD2Server(sdcardVersion, mServerVersion) &&
                  compareVersionAssets2Server(mServerVersion)){
                Thread th = new Thread() {
                  public void run() {
                    // Set before downloading. checkVersionUpdate starts no new check while it is
                    // true, and this handler clears it only after a successful unzip.
                    AppConfig.enabled = true;
                    downloadZip();
                  }
                };

                // The blocking network download runs off the main thread.
                th.start();

            }
            }
            break;

            case DOWNLOAD_ZIP_OK: {

                // Stays true only if unzipFile throws nothing; each catch clears it.
                boolean zipRet = true;
                // Same cache path that downloadZip wrote to.
                String zipName = StoragePaths.getCacheFilePath(StoragePaths.WEBAPP_ZIP, null);
                File archive = new File(zipName);
              try {
                  ZipUtils.unzipFile(archive, StoragePaths.getHtmlDirPath());
              } catch (ZipException e) {
                zipRet = false;
                Log.i("tt", "解压异常ZipException=" + e.toString());

              } catch (IOException e) {
                zipRet = false;
                Log.i("tt", "解压异常IOException=" + e.toString());

              } catch (Exception e) {
                zipRet = false;
                Log.i("tt", "解压异常=" + e.toString());
              }

              // After success the saved version equals the server's, so the next
              // compareVersionSD2Server returns false for that server version and nothing is
              // downloaded again. After a failure this handler leaves AppConfig.enabled true.
              if (zipRet) {
                AppConfig.enabled = false;
                //保存解压完成后的版本号
                FileUtils.writeFile(StoragePaths.getVersionFilePath(), mServerVersion, false);
              }

              break;
            }

            // Download errors are ignored, and MSG_ERROR from VersionCheckThread falls to the
            // default case.
            case DOWNLOAD_ZIP_ERR:
              break;

            default:
              break;
          }

        }
      };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is cleared of child views, history and cache before destroy(). The field is
        // then nulled so the WebView is not torn down twice.
        if (mWebView != null) {            
            mWebView.removeAllViews();
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.destroy();
            mWebView = null;
            Log.i("tt", "WebView Destroyed!!");
        }  
        
        // Undoes registerMessageReceiver from onCreate.
        if (mJSBroadcastReceiver != null) {
          unregisterReceiver(mJSBroadcastReceiver);
        }
    }   
    
    @Override
    protected void onResume() {
        super.onResume();
        // Tells the page it appeared on every resume, including the first one after onCreate,
        // passing an empty string.
        if (xyapi != null) {
                if (xyapi.mOnAppearCallback != null) {
                        xyapi.mOnAppearCallback.complete(null, "");
                }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Counterpart of onResume: the page's disappear callback fires on every pause.
        if (xyapi != null) {
                if (xyapi.mOnDisappearCallback != null) {
                        xyapi.mOnDisappearCallback.complete(null, "");
                }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must provide btnBack and txtTitle, which are used without null checks;
        // btnDismiss is optional and is checked.
        setContentView(ResourceIds.LayoutIds.activity_webbrowser); 
        Urls.getInstance();
        Urls.activityClass = WebBrowserActivity.class;

        mContext = this;
        mUrlStackArr = new ArrayList<UrlStackEntry>();

        backButton   = (LinearLayout) findViewById(ResourceIds.ViewIds.btnBack);   
        dismissButton   = (LinearLayout) findViewById(ResourceIds.ViewIds.btnDismiss);
        // Navigates back first, then, if AppConfig holds a current callback, sends it "back".
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v){                
                JsCallback callback = AppConfig.getCurrentCallback();
                if (callback == null) {
                    goBackWeb();
                }
                else {
                    goBackWeb();
                    callback.send("back");
                }
            }
        });  
        
        tvTitle = (TextView)findViewById(ResourceIds.ViewIds.txtTitle); 
        tvBackButton = (TextView)findViewById(ResourceIds.ViewIds.backTitle); 
        
        if (dismissButton != null) {
          // Closes the group first, then sends "dismiss" to the current callback when one exists.
          dismissButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v){
              JsCallback callback = AppConfig.getCurrentCallback();
              if (callback == null) {
                goWebClose();
              }
              else {
                goWebClose();
                callback.send("dismiss");
              }
            }
          });  
        }
        
        // The version check runs on its own thread, in parallel with page loading.
        checkVersionUpdate();
        
        Intent intent = getIntent();
        if (intent != null) {
          String url = intent.getStringExtra("url");
          String tt  = intent.getStringExtra("title");
          String disp = intent.getStringExtra("disp");
          boolean mode = intent.getBooleanExtra("mode", true);
          
          // Worked example with an empty list. A root href or push is named "MoudleGroup0" and is
          // not added. A modal becomes "MoudleGroup1" and is added, so size becomes 1. A push
          // opened from it is also named "MoudleGroup1", so closing either one broadcasts a close
          // to both.
          if (disp != null) {

            // Lower-casing lets "Push" or "PUSH" match; any other string falls back to WebHref.
            if (disp.toLowerCase().equals("push")) {
              dispmode = DispMode.WebPush;
              mMoudleGroup = BroadcastMoudleGroupHeader+String.valueOf(BroadcastMoudleGroupList.size());
            } else if (disp.toLowerCase().equals("modal")) {
              dispmode = DispMode.WebModal;
              mMoudleGroup = BroadcastMoudleGroupHeader+String.valueOf(BroadcastMoudleGroupList.size()+1);
              BroadcastMoudleGroupList.add(mMoudleGroup);
            }
            else {
              dispmode = DispMode.WebHref;
              mMoudleGroup = BroadcastMoudleGroupHeader+String.valueOf(BroadcastMoudleGroupList.size());
            }
          }
          else {
            mMoudleGroup = BroadcastMoudleGroupHeader+String.valueOf(BroadcastMoudleGroupList.size());
          }
          if (mode) parsemode = ParseMode.Local;
          else parsemode = ParseMode.Remote;
          

          mUrl = url;
          // A missing "type" extra is 0, which equals HAVE_TITLE, so the bar is shown unless the
          // caller passes another value.
          int t = intent.getIntExtra("type", 0);
          if (t == HAVE_TITLE) {
            tvTitle.setText(tt);
            String str = intent.getStringExtra("backtitle");
            if(!TextUtils.isEmpty(str)) {
              int sums = intent.getIntExtra("msgnums", 0);
              // For example, backtitle "Inbox" with msgnums 3 shows "Inbox(3)". A missing or empty
              // backtitle shows the back string resource instead.
              if (sums > 0) str = str+"("+sums+")";
              tvBackButton.setText(str);
            }else {
              tvBackButton.setText(getResources().getString(ResourceIds.StringIds.back));
            }
          } else {
            View topBar = (View)findViewById(ResourceIds.ViewIds.webtopbar);
            if (topBar != null) topBar.setVisibility(View.GONE);
          }    
          
        }
        
        // Dismiss is shown when any modal group is open in the process or when this activity
        // itself is modal.
        if (dismissButton != null && (BroadcastMoudleGroupList.size() > 0 || dispmode == DispMode.WebModal)) {
          dismissButton.setVisibility(View.VISIBLE);
        }
        
        mWebViewContainer = (LinearLayout) findViewById(ResourceIds.ViewIds.webview_container);

        // The WebView is created in code rather than in the layout and fills the container.
        mWebView = new WebView(this);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebViewContainer.addView(mWebView);
        WebViewHandler webviewhlr = new WebViewHandler(mContext, mWebView);
        mWebView.setWebViewClient(webviewhlr.webViewClient);
        jsbridge = new JsBridge(mWebView);
        // The bridge object is exposed to page script under the global name XYJSBridgeANDROID.
        mWebView.addJavascriptInterface(jsbridge, "XYJSBridgeANDROID");
        xyapi = new JsBridgeHandlers(this, jsbridge);  
        // Local and remote pages register different handler sets; setLocalMode and onGetSource
        // re-register with 3 when switching to Local.
        if (parsemode == ParseMode.Local) xyapi.registerJSBridgeHandler(3);
        else xyapi.registerJSBridgeHandler(1);
        
        WebSettings webSettings = mWebView.getSettings();        
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // for local html5 appcache
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);

        // Every "Android" in the default agent becomes "XYAPP Android". For example, "Linux;
        // Android 10;" becomes "Linux; XYAPP Android 10;".
        webSettings.setUserAgentString(webSettings.getUserAgentString().replace("Android", "XYAPP Android"));
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 根据cache-control判断是否需要重新加载
        // Remote debugging is turned on only on API 19 or later with the debug flag, for both the
        // platform and the imported WebView classes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Flags.debugLog)
        {
        	WebView.setWebContentsDebuggingEnabled(true);
        	android.webkit.WebView.setWebContentsDebuggingEnabled(true);
            com.tencent.smtt.sdk.WebView.setWebContentsDebuggingEnabled(true);
        }

        mWebView.setWebChromeClient(new BrowserChromeClient());
        String weburl = mUrl;
        if(parsemode != ParseMode.Local)
        {
        	// The normalized URL is what gets loaded, but the host is parsed from the raw mUrl.
        	weburl = WebUrlUtils.normalizeUrl(weburl);
        	Uri uri = Uri.parse(mUrl);
        	String host = uri.getHost();
        	boolean bfind = false;
        	// Hosts must match exactly, so a subdomain of a listed host gets no "authorize" header
        	// and loads through the plain loadUrl below.
        	for(String tmphost:Urls.HOSTS){
        		if(tmphost.equals(host))
        		{
        			String token = JsBridgeHandlers.getCureToken(this);  
        			Map<String,String> additionalHttpHeaders = new HashMap<String,String>();  
        			additionalHttpHeaders.put("authorize", token);  
        			mWebView.loadUrl(weburl, additionalHttpHeaders);  
        			bfind = true;
        			break;
        		}
        	}
        	
        	if(!bfind)
        	{
        		mWebView.loadUrl(weburl);
        	}
        	
        	if (Flags.debugLog) Log.i("tt", "WebView load url: "+weburl);
        }
        else
        {	 
            // Local paths are turned into a file URL by WebUrlUtils before loading.
            weburl = WebUrlUtils.getWebViewFileUrl(weburl, this.mContext);
        	mWebView.loadUrl(weburl);
        	 if (Flags.debugLog) Log.i("tt", "WebView loadlocal url: "+weburl);
        }
        
        
        mProg = (ProgressBar)findViewById(ResourceIds.ViewIds.progressbar); 
        mProg.setVisibility(View.INVISIBLE);
        
        registerMessageReceiver();
    }    
    
  /**
   * Sends a GET to Urls.url with 5-second connect and read timeouts. It posts MSG_VERSION with the
   * body on HTTP 200, or MSG_ERROR on any other status or exception.
   */
  public static class VersionCheckThread extends Thread {
    public static final int MSG_VERSION = 2;
    public static final int MSG_ERROR = 3;
    private Handler handler = null;

    public VersionCheckThread(Handler handler) {
      this.handler = handler;
    }

    public void run() {
      try {
        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter("http.connection.timeout", 5000);
        client.getParams().setParameter("http.socket.timeout", 5000);
        HttpGet get = new HttpGet(Urls.getInstance().url);
        get.addHeader("User-Agent", "TTShangtan/" + "Android app 1.0");
        get.setURI(new URI(Urls.getInstance().url));
        HttpResponse resp = client.execute(get);
        if (resp.getStatusLine().getStatusCode() == 200) {
          HttpEntity entity = resp.getEntity();
          String result = EntityUtils.toString(entity, "UTF-8");
          // Sent even for an empty body. The handler then gets "", and the version comparisons
          // fail parsing and return false.
          Message msg = new Message();
          msg.what = MSG_VERSION;
          msg.obj = result;
          handler.sendMessage(msg);
          if (!TextUtils.isEmpty(result)) {
            Log.i("tt", "DownWebAppVersionThread:" + result);
          }

        } else {
          Message msg = new Message();
          msg.what = MSG_ERROR;
          handler.sendMessage(msg);
        }
      } catch (Exception e) {
        Message msg = new Message();
        msg.what = MSG_ERROR;
        handler.sendMessage(msg);
        e.printStackTrace();
      }
    }

  }

  private void checkVersionUpdate() {
      // Only one check is started while AppConfig.enabled is false; downloads in flight set it to
      // true.
      if( !AppConfig.enabled){

          new VersionCheckThread(mHandler).start();

      }
    }
    
    //比较本地版本与服务器版本大小
    private boolean compareVersionSD2Server(String sdcardVer,String serverVer) {

      // Compares part by part over the stored version's parts. The first larger server part gives
      // true and the first smaller gives false. "1.2.3" vs server "1.2.4" is true, "1.3.0" vs
      // "1.2.9" is false, and equal versions are false. Extra server parts are never read, so
      // "1.2" vs "1.2.1" is false. Any exception returns false: null content, a non-number, or a
      // server with fewer parts.
      boolean needDown = false;

      try {
        // Both strings lose surrounding whitespace and any line breaks before splitting, so a
        // version file ending in a newline still parses.
        sdcardVer = sdcardVer.trim().replaceAll("(\r\n|\r|\n|\n\r)", "");
        serverVer = serverVer.trim().replaceAll("(\r\n|\r|\n|\n\r)", "");

        Log.i("tt", "serverVer=" + serverVer + ",serverVerStr:" + serverVer);

        String[] sds = sdcardVer.split("\\.");
        String[] svs = serverVer.split("\\.");

        Log.i("tt", "serverVer=" + svs[0] + svs.length);
        for (int i = 0; i < sds.length; i++) {
          if (Integer.parseInt(svs[i].trim()) > Integer.parseInt(sds[i].trim())) {
            needDown = true;
            break;
          } else if (Integer.parseInt(svs[i].trim()) == Integer.parseInt(sds[i].trim())) {
            continue;
          } else {
            break;
          }
        }

      } catch (Exception e) {
        Log.e("tt", "compareVersionSD2Server:" + e.toString());
        return false;
      }

      return needDown;
    }
    
    //比较assets版本与服务器版本大小
    private boolean compareVersionAssets2Server(String serverVer) {
      
      boolean needDown = false;
      
      try{
        String assetsVer = FileUtils.readAssetFile(this.mContext, StoragePaths.VERSION_FILE);

        String[] assets = assetsVer.split("\\.");
        String[] svs = serverVer.split("\\.");

        if(      
          (Integer.parseInt(svs[0]) <= Integer.parseInt(assets[0])) &&
          (Integer.parseInt(svs[1]) <= Integer.parseInt(assets[1]))
        ){
          if (Integer.parseInt(svs[2]) > Integer.parseInt(assets[2])) {
            needDown = true;
          } else if (Integer.parseInt(svs[3]) > Integer.parseInt(assets[3])) {
            needDown = true;
          }
        }

      }catch (Exception e){
        Log.e("tt", "compareVersionAssets2Server failed:"+e.toString());
        return false;
      }

      return needDown;
    };

    /**
     * Runs on the worker thread from mHandler. It streams Urls.host into the cache zip path and
     * posts DOWNLOAD_ZIP_OK or DOWNLOAD_ZIP_ERR back to mHandler.
     */
    private void downloadZip() {
        
        try {
      URL url = new URL(Urls.getInstance().host);
        
      URLConnection conn = url.openConnection();
      
      InputStream inputStream = conn.getInputStream();
      conn.getContentLength();

      String zipName = StoragePaths.getCacheFilePath(StoragePaths.WEBAPP_ZIP,  null); 
      // Each read fills at most 1,048,576 bytes; only the len bytes actually read are written.
      byte[] buffer = new byte[1024 * 1024];
      int len = 0;
      OutputStream output = new FileOutputStream(zipName);
      while ((len = inputStream.read(buffer)) != -1) {
        output.write(buffer, 0, len);
      }
      output.close();
      inputStream.close();
      
      if (Flags.debugLog) Log.i("tt", "downloadZip下载完成-ok");
      Message message = new Message();
      message.what = DOWNLOAD_ZIP_OK;
      mHandler.sendMessage(message);      

    } catch (Exception e) {
      Log.i("tt", "downloadZip下载异常：" + e.toString());

    Message message = new Message();
    message.what = DOWNLOAD_ZIP_ERR;
    mHandler.sendMessage(message);
    }

  }

    private void registerMessageReceiver() {
        mJSBroadcastReceiver = new JSBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        // Priority 1000 applies to ordered broadcasts; both the group-close and the event messages
        // arrive on this receiver.
        filter.setPriority(1000);
        filter.addAction("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED");
        filter.addAction("com.obvovik.tt.COMMON_STRING_ACTION");
        ActivityHelper.registerAppReceiver(this, mJSBroadcastReceiver, filter);
    }
    
   /**
    * 接收广播
  */ 
  public class JSBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Two actions are handled. Group close and named events arrive on HYBIRD_MESSAGE_RECEIVED;
      // COMMON_STRING_ACTION is passed on to JsBridgeHandlers.isComeFromMine.
      String action = intent.getAction();

      if("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED".equals(action)){

        String modstr = intent.getStringExtra("module"); //模块名
        String evtstr = intent.getStringExtra("evt");  //事件名
        String objstr = intent.getStringExtra("obj");  //参数

        JSONObject obj = null;
        // obj is parsed only from a non-empty string. On a parse error it stays null, and every
        // listed parameter is then sent with an empty value.
        try {
          if (!TextUtils.isEmpty(objstr)) {
            obj = new JSONObject(objstr);
          }
        } catch (JSONException e1) {
          if (Flags.debugLog) 
          LogUtils.logInfoAndSave("JSAPI", "in JSBroadcastReceiver JSONException: "+e1.toString());
        } catch (Exception e) {
          if (Flags.debugLog) 
            LogUtils.logInfoAndSave("JSAPI", "in JSBroadcastReceiver allother: "+e.toString());
        } 
        
        // goWebClose broadcasts this same event. Every activity of the group finishes, including
        // the sender if its receiver is still registered.
        if (modstr.equals(mMoudleGroup) && evtstr.equals("close")) {
          finish();
        } else {
          // The first registered handler whose event name matches wins. The index j is valid
          // across mEvents, mParams and mEventHandlers because addBroadcastHandler appends to all
          // three together.
          if (modstr.equals(mModuleName)) {
            int j = -1;
            for (int i=0; i<mEvents.size(); i++) {
              if (evtstr.equals(mEvents.get(i))) {
                j = i;
                break;
              }
            }
            if (j>=0 && j<mEventHandlers.size()) {

              String[] plist = mParams.get(j);
              JsCallback callback = mEventHandlers.get(j);
              if (Flags.debugLog)
                LogUtils.logInfoAndSave("JSAPI", "in JSBroadcastReceiver:mEventHandlers["+j+"]="+callback);
              if (Flags.debugLog) 
                LogUtils.logInfoAndSave("JSAPI", "in JSBroadcastReceiver:plist="+plist);
              
              // A handler registered without parameter names gets the plain string "okHandler".
              if (plist == null) {
                callback.send(("okHandler"));
                return;
              }
              
              // Builds an object from the parameter names. With plist ["id","name"] and obj
              // {"id":5}, the result is {"id": "5","name": ""}, because optString returns "" for a
              // missing key. quote escapes each value, and the substring drops the quotes it adds.
              String jsonstr = "{";
              for (int i=0; i<plist.length; i++) {
                jsonstr += "\""+plist[i]+"\": \"";
                if (obj != null) {
                  String quoted = JSONObject.quote(obj.optString(plist[i]));
                  jsonstr += quoted.substring(1, quoted.length()-1);
                }
                jsonstr += "\"";
                if (i < plist.length-1) {
                  jsonstr += ",";
                }
              }
              jsonstr += "}";
              JSONObject jobj = null;
              try {
                jobj = new JSONObject(jsonstr);
                callback.complete(null, jobj);
                if (Flags.debugLog) 
                  LogUtils.logInfoAndSave("JSAPI", "in JSBroadcastReceiver:callback:"+jobj);
              } catch (JSONException e) {
                if (Flags.debugLog) {
                  PrintLog(e.toString()); 
                  LogUtils.logInfoAndSave("JSAPI", "in JSBroadcastReceiver:jsonstr callback failed JSONException:" + e.toString());
                }
              } catch (Exception e) {
                if (Flags.debugLog) {
                  PrintLog(e.toString());  
                  LogUtils.logInfoAndSave("JSAPI", "in JSBroadcastReceiver:jsonstr callback failed:" + e.toString());
                }
              }
            }
          }          
        }
      }else if("com.obvovik.tt.COMMON_STRING_ACTION".equals(action)){

        // The message string and the whole intent are handed to JsBridgeHandlers.isComeFromMine.
        String message = intent.getStringExtra("message");

        JsBridgeHandlers.isComeFromMine(message, intent, mContext);
      }

    }
  };
    
    private JSBroadcastReceiver mJSBroadcastReceiver = null;
    /**
     * Only one module name is kept; setBroadcastModule replaces it.
     */
    private String mModuleName = null;
    /**
     * Parallel lists created lazily by addBroadcastHandler; entry i of each belongs to the same
     * event.
     */
    private List<String> mEvents = null;
    private List<String[]> mParams = null;
    private List<JsCallback>  mEventHandlers = null;
    /**
     * Appends unless the URL equals the top entry's, so only consecutive duplicates are dropped.
     * [A] plus A stays [A]; plus B gives [A,B]; plus A again gives [A,B,A]. The current dispmode
     * and parsemode are captured.
     */
    public void appendToUrlStack(String url, String title) {
        boolean bnew = true;
        int arrsz = mUrlStackArr.size();
        if (arrsz > 0) {
          UrlStackEntry entry = mUrlStackArr.get(arrsz-1);
          if (entry.url.equals(url)) {
            bnew = false;
          }
        }
        if (bnew) {
          UrlStackEntry entry = new UrlStackEntry();
          entry.dispMode = dispmode;
          entry.parseMode = parsemode;
          entry.title = title;
          entry.url = url;
          mUrlStackArr.add(entry);
        }
    }
    
    /**
     * Replaces xyapi with a new handler set registered for local mode. The check is always true
     * right after the assignment.
     */
    public void setLocalMode() {
      parsemode = ParseMode.Local;
      if (parsemode == ParseMode.Local) {
        xyapi = new JsBridgeHandlers(this, jsbridge);
        xyapi.registerJSBridgeHandler(3);
      }
    }
    
    /**
     * Only stores the URL; nothing is loaded.
     */
    public void setUrl(String url) { 
        this.mUrl = url;
    }
    
    public void setWebTitle(String str) {
      Log.i("JSAPI", "in SetWebTitle"+str);
      mTitle = str;
      tvTitle.setText(mTitle);      
    };
    
    /**
     * LEFT reconfigures the back button and any other side the right button. A non-empty extra
     * becomes the button's tag, and clicks then go to navBarButtonClickListener. An empty message
     * shows text only, with the right icon hidden. Otherwise the message picks the icon, and an
     * unknown message gives the back icon on the left and navmore_sel on the right.
     */
    public void setTitleButton(SideLayout.Entry entry) {
      
      if (entry.side == SideLayout.Side.LEFT) {
        ImageView icon = (ImageView)findViewById(ViewIds.topIcon);
        TextView  title = (TextView)findViewById(ViewIds.backTitle);
        
        if (!TextUtils.isEmpty(entry.extra)) {  
          if (TextUtils.isEmpty(entry.message)){
            title.setText(entry.title);
          } else {
            if (entry.message.equals("back")) {
              icon.setImageResource(DrawableIds.back);
            }
            else if (entry.message.equals("close")) {
              icon.setImageResource(DrawableIds.close);
            }
            else if (entry.message.equals("navmore")) {
              icon.setImageResource(DrawableIds.navmore_sel);
            }
            else if (entry.message.equals("home")) {
              icon.setImageResource(DrawableIds.home);
            }
            else if (entry.message.equals("setting")) {
              icon.setImageResource(DrawableIds.minesetting);
            }
            else {
              icon.setImageResource(DrawableIds.back);
            }
          }
          
          backButton.setTag(entry.extra);
          backButton.setOnClickListener(navBarButtonClickListener);
        } else {
          // An empty extra restores the default left button: back icon, no text, and the same back
          // behaviour as onCreate.
          icon.setImageResource(DrawableIds.back); 
          title.setText(""); 
          backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v){                
                JsCallback callback = AppConfig.getCurrentCallback();
                if (callback == null) {
                    goBackWeb();
                }
                else {
                    goBackWeb();
                    callback.send("back");
                }
            }
          });    
        }        
      } else {
          LinearLayout btnRIght = (LinearLayout)findViewById(ViewIds.btnRight) ;
          ImageView icon = (ImageView) findViewById(ViewIds.rightIcon);
        TextView  title = (TextView)findViewById(ViewIds.rightTitle);
        
        if (!TextUtils.isEmpty(entry.extra)) {  
          if (TextUtils.isEmpty(entry.message)){
              icon.setVisibility(View.GONE);
              title.setText(entry.title);
          } else {
              icon.setVisibility(View.VISIBLE);
            if (entry.message.equals("back")) {
              icon.setImageResource(DrawableIds.back);
            }
            else if (entry.message.equals("close")) {
              icon.setImageResource(DrawableIds.close);
            }
            else if (entry.message.equals("navmore")) {
              icon.setImageResource(DrawableIds.navmore_sel);
            }
            else if (entry.message.equals("home")) {
              icon.setImageResource(DrawableIds.home);
            }
            else if (entry.message.equals("filter")) {
              icon.setImageResource(DrawableIds.filter);
            } else if (!TextUtils.isEmpty(entry.message)) {
              icon.setImageResource(DrawableIds.navmore_sel);
            }else {
              icon.setVisibility(View.GONE);
            }
          } 
          
          btnRIght.setTag(entry.extra);
          btnRIght.setOnClickListener(navBarButtonClickListener);
          btnRIght.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the right button's space in the bar while removing
            // its click handling.
            title.setText("");            
              icon.setImageResource(DrawableIds.navmore_sel);
            btnRIght.setOnClickListener(null);
            btnRIght.setVisibility(View.INVISIBLE);
        }
      }      
    }; 
    
    public void setTitleButtonHandler(JsCallback callback) {
      mNavBarButtonHandler = callback;
    }
    private JsCallback mNavBarButtonHandler = null;
    
    /**
     * Sends the clicked button's tag string to the handler from setTitleButtonHandler. Nothing is
     * sent if the tag or handler is null.
     */
    private OnClickListener navBarButtonClickListener = new OnClickListener(){
            public void onClick(View v) { 
                    Object tag = v.getTag(); 
                    if (tag != null){ 
                            String s =  tag.toString();
                            if (mNavBarButtonHandler != null) {
                                mNavBarButtonHandler.send(s); 
                            }
                    } 
            } 
  }; 
    
  /**
   * Extracts a countDown call from page HTML. For countDown(5,'/next?a=1') the first pattern stops
   * before the quote, giving "countDown(5,'/next?a=1", which is then HTML-unescaped. If the
   * whitebg section matches, its text is appended with tabs and carriage returns removed and
   * newlines turned to "|". For "Done" the script becomes
   * "countDown(5,'/next?a=1&ttretmsg=Done')".
   */
  public void onGetSource(String html, String fromurl) { 
     if (Flags.debugLog) Log.i("JSAPI", "onGetSource in url:"+fromurl+",html is:"+html);
     String script = "";
     
     Pattern pattern = Pattern.compile("countDown[(]\\d+(,')[^)']*");  
     Matcher matcher = pattern.matcher(html);
     if (matcher.find()) {
       script = matcher.group();
       script = AppUtils.unescapeHtml(script);
       
       pattern = Pattern.compile("<section\\s*class=\"whitebg\"[^>]*>\\s*<i class=\"[\\s\\S]*\"></i>([\\s\\S]*?)</section>");
       matcher = pattern.matcher(html);
       if (matcher.find()) {
         script += "&ttretmsg="+matcher.group(1).trim().replace("\t", "").replace("\r", "").replace("\n", "|")+"')"; 
       } 
     }
     
     if (Flags.debugLog) Log.i("JSAPI", "onGetSource script:"+script);
     
     // Applies only to pages under Urls.query. With a script the page switches to local handlers
     // and the script is run; without one the WebView is made visible.
     if (fromurl.startsWith(Urls.getInstance().query)) {
       if (!TextUtils.isEmpty(script)) {
         
         parsemode = ParseMode.Local;
         if (parsemode == ParseMode.Local) {
           xyapi = new JsBridgeHandlers(this, jsbridge);
           xyapi.registerJSBridgeHandler(3);
         }   
         
         final String finalScript = script;
         // post() runs loadUrl on the WebView's UI thread whatever thread called onGetSource.
         mWebView.post(new Runnable() {
           @Override
           public void run() {
             mWebView.loadUrl("javascript:"+finalScript);
           }
         });
         
         m_bShowWebView = false;
       } else {
         m_bShowWebView = true;
         mWebView.setVisibility(View.VISIBLE);
       }
     } 

  }; 
  public boolean m_bShowWebView = true;
  
  public void goRefresh() {
      mWebView.reload();  
  }
  /**
   * Push and modal use the same request code 999, so onActivityResult treats results from both
   * alike.
   */
  public void pushNewActivity(Intent intent) {
      startActivityForResult(intent, WEBBROWSER_ACTIVITY_REQUEST_CODE);
  }
  public static int WEBBROWSER_ACTIVITY_REQUEST_CODE = 999;
  public void presentNewModalActivity(Intent intent) {
      startActivityForResult(intent, WEBBROWSER_ACTIVITY_REQUEST_CODE);
  }  
  
  
  /**
   * For push, the result action "close" makes the parent's onActivityResult call goWebClose as
   * well, so the close cascades up the chain. The broadcast then finishes every activity of this
   * group.
   */
  public void goWebClose() {
      Log.i("JSAPI", "in goWebClose" + dispmode);
      
      if (dispmode == DispMode.WebPush) {
          Intent intent = new Intent();
          intent.putExtra("action", "close");
          this.setResult(Activity.RESULT_OK, intent); 
      }      
      
      String modstr = mMoudleGroup;
      
      Intent localIntent = new Intent("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED");
      localIntent.putExtra("module", modstr);
      localIntent.putExtra("evt", "close");
      mContext.sendBroadcast(localIntent);
      
      // remove takes out the first equal name. It changes nothing for groups never added, such as
      // "MoudleGroup0".
      BroadcastMoudleGroupList.remove(modstr);
      
      finish();
  }; 

  /**
   * When the WebView can go back: a stack under two entries just goes back. With four or more,
   * finish if the last four are A,B,A,B, for example [H,X,H,X], otherwise go back. With two or
   * three, finish if the previous entry is under Urls.path, otherwise go back. Entries are never
   * removed here.
   */
  public void goBackWeb() {
      if (Flags.debugLog) Log.i("JSAPI", "in goBackWeb url:" + mUrl+","+mUrlStackArr.size());
      if( mWebView.canGoBack() ) {
          int arrsz = mUrlStackArr.size();
          if (arrsz >= 2 ) {
            UrlStackEntry prevItem = mUrlStackArr.get(arrsz-2);
            if (Flags.debugLog) Log.i("JSAPI", "in goBackWeb prevItem url:" + prevItem.url);
            
            if(arrsz >= 4){
                // 最后四个节点为 A->B->A->B 时直接关闭，避免来回跳转
                UrlStackEntry e1 = mUrlStackArr.get(arrsz-4);
                UrlStackEntry e2 = mUrlStackArr.get(arrsz-3);
                UrlStackEntry e3 = mUrlStackArr.get(arrsz-2);
                UrlStackEntry e4 = mUrlStackArr.get(arrsz-1);
                if (Flags.debugLog) Log.i("JSAPI", "in goBackWeb 前四组 url1:" + e1.url);
                if (Flags.debugLog) Log.i("JSAPI", "in goBackWeb 前四组 url2:" + e2.url);
                if (Flags.debugLog) Log.i("JSAPI", "in goBackWeb 前四组 url3:" + e3.url);
                if (Flags.debugLog) Log.i("JSAPI", "in goBackWeb 前四组 url4:" + e4.url);
                if(e1.url.equals(e3.url) && e2.url.equals(e4.url) ){
                	finish();
                }else{
                    mWebView.goBack();
                }                
            }
            else{
            	//如果前一个节点是首页，直接返回到前面的activity
            	if(prevItem.url.startsWith(Urls.getInstance().path)){
            		finish();
            	}
            	else{
            		mWebView.goBack();
            	}
            }
          } else { 
            mWebView.goBack(); 
          }
      } else {
          // For push with no WebView history, the parent receives action "refresh", and its
          // onActivityResult reloads its page.
          if(dispmode == DispMode.WebPush){
            //update native data and close current  
              Intent intent = new Intent();
              intent.putExtra("action", "refresh");
              this.setResult(Activity.RESULT_OK, intent);
          }          
          finish();
      }      
  }; 
  
  public void goLoadUrl(String url) {
      mWebView.loadUrl(url);
  }
  
  /**
   * Shows a message in the page and console in debug builds only. Backslashes are escaped first,
   * then double quotes, so a"b\c becomes a\"b\\c. Reversing the order would double the backslashes
   * added for quotes.
   */
  public void PrintLog(String msg) {
    String jsonString = msg;

    // Create the JS
    jsonString = jsonString.replaceAll("[\\\\]", "\\\\\\\\");
    jsonString = jsonString.replaceAll("[\"]", "\\\\\\\""); 
    String jsCmdString = "javascript:(function(){"
            + "var element = document.createElement(\"p\");"
            + "element.style.cssText = \"color:green;font-size:12px;\";"
            + "var node = document.createTextNode(\"[RUNTIME] "
            + jsonString
            + "\");" + "element.appendChild(node);"
            + "document.body.appendChild(element);"
            + "console.log(\"" + jsonString + "\");" + "})()";

    // mContext is this activity, set in onCreate, so the cast always holds here.
    if (Flags.debugLog) ((WebBrowserActivity)mContext).goLoadUrl(jsCmdString);
  };
  
  /**加载悬浮层**/
  AlertDialog gesturelockdlg = null;

private GestureLockView gestureLockView;

private TextView gv_textview;

//绘制的密码至少多少个

private int limitNum = 4;

/**
 * Shake animation reused for every failed gesture in addListener.
 */
private TranslateAnimation animation;

private boolean isX5WebViewEnabled=false;

	/**
	 * Only a dialog that is currently showing is cancelled; an unshown or null one is left alone.
	 */
	public void gesturelockDismiss() {
		if (gesturelockdlg!=null&&gesturelockdlg.isShowing()) {
			gesturelockdlg.cancel();
		}
	}


	  /**
	   * One dialog is created and reused. show() comes before the window setup because AlertDialog
	   * installs its own content when shown; setting the window's content afterwards replaces it
	   * with the gesture layout.
	   */
	  public void gesturelockWebBroser(final JsCallback callback) {

	      if (gesturelockdlg == null)
	    	  gesturelockdlg = new AlertDialog.Builder(this).create();
	      gesturelockdlg.show();
	      Window window = gesturelockdlg.getWindow();
	      window.setGravity(Gravity.BOTTOM);
	      
          window.getDecorView().setPadding(0, 0, 0, 0); 
	      WindowManager.LayoutParams lp = window.getAttributes();
	      lp.width     = WindowManager.LayoutParams.MATCH_PARENT;
	      lp.height    = WindowManager.LayoutParams.MATCH_PARENT;

	      window.setAttributes(lp);

	      window.setContentView(ResourceIds.LayoutIds.activity_set_gesturelock);

	      gv_textview=(TextView) window.findViewById(ResourceIds.ViewIds.gv_textview);
	      gv_textview.setText("请绘制手势密码");
	      gv_textview.setVisibility(View.VISIBLE);

	      gv_textview.setTextColor(getResources().getColor(ResourceIds.ColorIds.white));
	      gestureLockView= (GestureLockView) window.findViewById(ResourceIds.ViewIds.gestureLockView);
	      // Gestures shorter than limitNum (4) are reported as failed; addListener shows the
	      // matching message.
	      gestureLockView.setLimitNum(this.limitNum);

	      final LinearLayout ll_gestruebackbtn = (LinearLayout) window.findViewById(ResourceIds.ViewIds.ll_gestruebackbtn);


	      ll_gestruebackbtn.setOnClickListener(new OnClickListener(){
          @Override
          public void onClick(View v) {
              // The back button answers the callback with the number 1, whereas a successful
              // gesture answers with the gesture string.
              callback.complete(null, (Object)1);
              gesturelockdlg.cancel();
          }});

	      this.addListener(gesturelockdlg, callback);


	  }
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The callback is always answered, possibly with null, and then cleared. A null answer
		// tells the page no file was chosen.
		if (requestCode == REQUEST_FILE_PICKER) {

			if (mFilePathCallback == null) {
				return;
			}

			// Data from the result is used only when the result is OK and an intent came back.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

			File cameraFile = new File(mCameraFilePath);
			// The camera file overrides the returned data whenever it exists. The media scanner
			// broadcast makes the new photo visible to gallery apps.
			if (cameraFile.exists()) {
				result = Uri.fromFile(cameraFile);
				this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
			}
			
			mFilePathCallback.onReceiveValue(result);
			mFilePathCallback = null;
		}

		// Codes 90 to 92 are forwarded to CameraPicker unchanged.
		if(requestCode==90||
          requestCode==91||
          requestCode==92){
          CameraPicker.getInstance(mContext).onActivityResult(requestCode, resultCode, intent);
        }

		// Results of pushed or modal children use the "action" extra: "refresh" reloads this page
		// and "close" closes this group too.
		if (requestCode == WEBBROWSER_ACTIVITY_REQUEST_CODE) {
		    if (intent != null) {
		        String action = intent.getStringExtra("action");
		        if (action.equals("refresh")) {
		            goRefresh();
		        } else if (action.equals("close")) {
		            goWebClose();
		        }
		    }
        }
	}

	  /***
     * 处理手势绘制的结果
     */
    public void addListener(final AlertDialog dialog, final JsCallback callback) {
        // Moves from -20 to 20 pixels in 50 ms, repeated twice in reverse, so three passes take
        // 150 ms.
        animation = new TranslateAnimation(-20, 20, 0, 0);
        animation.setDuration(50);
        animation.setRepeatCount(2);
        animation.setRepeatMode(Animation.REVERSE);
        gestureLockView.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {
            @Override
            public void onGestureFinish(boolean isMatched, String s) {
                // A match shows success, returns the gesture string and closes the dialog. On a
                // mismatch the length picks the message: at least limitNum means it differs from
                // the earlier drawing, shorter means too few points. The text then shakes in red.
                if (isMatched) {
                    gv_textview.setTextColor(getResources().getColor(ResourceIds.ColorIds.white));
                    gv_textview.setText("绘制成功");
                    callback.complete(null, (Object)s);
                    dialog.cancel();
                } else {
                    if(s.length()>=limitNum){
                        gv_textview.setText("绘制的密码与上次不一致！");
                    }else{
                        gv_textview.setText("绘制的个数不能低于"+limitNum+"个");
                    }
                    gv_textview.startAnimation(animation);
                    gv_textview.setTextColor(getResources().getColor(ResourceIds.ColorIds.red));
                }
            }
        });

    }


    public boolean setBroadcastModule(String modname) {
        mModuleName = modname;
        Log.i("JSAPI", "in setBroadcastModule : "+modname);
        
        return true;
    }
    
    /**
     * Appends one entry to each of the three parallel lists. A null or empty plist stores null,
     * which makes the receiver send "okHandler". Duplicate event names are kept, but the receiver
     * uses only the first. Returns false if an exception occurs.
     */
    public boolean addBroadcastHandler(String evtname, JSONArray plist, JsCallback callback) {
        try {
            if (mEvents == null)
                mEvents = new ArrayList<String>();
            mEvents.add(evtname);
            if (Flags.debugLog)  LogUtils.logInfoAndSave("JSAPI", "in webbrowser addBroadcastHandler : "+evtname);
            if (mParams == null) 
                mParams = new ArrayList<String[]>();
            if (plist != null && plist.length() > 0) {
                String[] arr = new String[plist.length()];
                for (int i=0; i<arr.length; i++) {
                    arr[i] = plist.optString(i);
                }
                mParams.add(arr);
            } else {
                mParams.add(null);
            }
            if (mEventHandlers == null) 
                mEventHandlers = new ArrayList<JsCallback>();
            mEventHandlers.add(callback);
            
        } catch (Exception e) {
            e.printStackTrace();
            if (Flags.debugLog)  LogUtils.logInfoAndSave("JSAPI", "error in webbrowser addBroadcastHandler : "+evtname+",err:"+e.toString());
  		  	return false;
        }
        
        return true;
    }    


    // 监听返回键，如果可以返回上一界面，则返回上一界面，如果不可以，则退出当前activity
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The back key always goes through goBackWeb. Exceptions are printed, and false is
			// returned without calling super for this key.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				try {
					goBackWeb();
				} catch (Exception e) {
					e.printStackTrace();
				}
                return false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
      }

}
