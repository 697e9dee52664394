package com.obvovik.jsapi.core;

import com.obvovik.jsapi.core.JsBridge.JsCallback;

/**
 * Lets native screens answer the page's current bridge call (AppConfig.currentCallback); does
 * nothing while there is none.
 */
public class JsApiBridge {
  private static JsApiBridge instance = null;

  /**
   * Callers share one instance; it holds no state of its own.
   */
  public static JsApiBridge getInstance() {
    if (instance == null) {
      instance = new JsApiBridge();
    }
    return instance;
  }

  /**
   * Same as a successful completion with a null err.
   */
  public void sendResult(String result) {
    JsCallback callback = AppConfig.getCurrentCallback();
    if (callback != null) {
      callback.send(result);
    }
  }

  /**
   * err is sent as a JSON string, or as null for success.
   */
  public void sendResultWithData(String err, Object data) {
    JsCallback callback = AppConfig.getCurrentCallback();
    if (callback != null) {
      callback.complete(err, data);
    }
  }
}
