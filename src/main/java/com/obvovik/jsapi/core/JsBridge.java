package com.obvovik.jsapi.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The object a page reaches as XYJSBridgeANDROID. The page calls
 * XYJSBridgeANDROID.call(handlerName, argsJsonArray, callbackId); the handler registered under that
 * name gets args[0] (or null) on the UI thread, and its JsCallback answers with
 * javascript:XYJSBridge.callback(callbackId, err, value), err and value JSON-encoded.
 */
public class JsBridge {
  public interface JsHandler {
    void handle(Object data, JsCallback callback);
  }

  /**
   * JavascriptInterface methods run on a WebView background thread, so all work is posted to the
   * main thread.
   */
  private static final Handler uiHandler = new Handler(Looper.getMainLooper());
  private WebView mWebView = null;
  private HashMap<String, JsHandler> handlers = new HashMap<String, JsHandler>();

  public JsBridge(WebView webView) {
    mWebView = webView;
  }

  /** A later registration under the same name replaces the earlier one. */
  public void registerHandler(String name, JsHandler handler) {
    handlers.put(name, handler);
  }

  @JavascriptInterface
  public void getSource(final String html, final String url) {
    uiHandler.post(new Runnable() {
      public void run() {
        // Dropped unless the WebView belongs to a WebBrowserActivity.
        if (mWebView.getContext() instanceof WebBrowserActivity) {
          ((WebBrowserActivity) mWebView.getContext()).onGetSource(html, url);
        }
      }
    });
  }

  @JavascriptInterface
  public void call(final String name, final String args, final String callbackId) {
    uiHandler.post(new Runnable() {
      public void run() {
        JsCallback callback = new JsCallback(mWebView, callbackId);
        JsHandler handler = handlers.get(name);
        if (handler == null) {
          // An unknown name is still answered, so the page's callback always fires.
          callback.complete("no handler: " + name, null);
          return;
        }
        Object data = null;
        try {
          // Empty args give null data. Only the first element is passed, and a JSON null becomes
          // Java null.
          JSONArray array = TextUtils.isEmpty(args) ? new JSONArray() : new JSONArray(args);
          if (array.length() > 0 && !array.isNull(0)) {
            data = array.get(0);
          }
        } catch (JSONException e) {
          // Malformed args are answered with the parse message as err.
          callback.complete(e.getMessage(), null);
          return;
        }
        handler.handle(data, callback);
      }
    });
  }

  /** Answers one bridge call; may be used from any thread. One-shot unless setRemoveAfterCall(false). */
  public static class JsCallback {
    private WebView mWebView;
    private String mCallbackId;
    private boolean removeAfterCall = true;
    /**
     * With removeAfterCall true, only the first complete() reaches the page; with false, every
     * call is sent.
     */
    private boolean called = false;

    public JsCallback(WebView webView, String callbackId) {
      mWebView = webView;
      mCallbackId = callbackId;
    }

    public void setRemoveAfterCall(boolean removeAfterCall) {
      this.removeAfterCall = removeAfterCall;
    }

    public void send(Object result) {
      complete(null, result);
    }

    public void complete(String err, Object result) {
      // Synchronized because complete() may be called from several threads.
      synchronized (this) {
        if (called && removeAfterCall) {
          return;
        }
        called = true;
      }
      // % is written as \u0025 (it only occurs inside JSON strings) so loadUrl does not percent-decode it.
      final String script = ("javascript:XYJSBridge.callback(" + toJson(mCallbackId) + "," + toJson(err)
          + "," + toJson(result) + ")").replace("%", "\\u0025");
      // loadUrl is posted to the main thread, where the WebView must be used.
      uiHandler.post(new Runnable() {
        public void run() {
          mWebView.loadUrl(script);
        }
      });
    }

    private static String toJson(Object value) {
      // JSONObject.wrap turns null into JSONObject.NULL and collections and maps into JSON.
      // Strings are then quoted: 3 gives 3, "a" gives "a" with quotes, null gives null.
      Object wrapped = JSONObject.wrap(value);
      if (wrapped instanceof String) {
        return JSONObject.quote((String) wrapped);
      }
      return String.valueOf(wrapped);
    }
  }
}
