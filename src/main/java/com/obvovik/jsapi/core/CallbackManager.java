/*
 * Relays results to one registered listener through a shared instance: getInstance creates it on
 * first use, setOnCallBackListener registers the receiver, and apply and both callback methods
 * forward to it.
 */
package com.obvovik.jsapi.core;

import android.content.Context;

public class CallbackManager {
  public static interface Listener {
    void onApply();

    void onCallback(Object result);

    void onCallback(Object result, Object obj);
  }

  private static CallbackManager mHandler = null;
  private Context mContext = null;
  Listener listener = null;

  public CallbackManager(Context context) {
    mContext = context;
  }

  public static CallbackManager getInstance(final Context context) {
    if (mHandler == null) {
      mHandler = new CallbackManager(context);
    }
    return mHandler;
  }

  public void apply() {
    if (this.listener != null) {
      listener.onApply();
    }
  }

  /**
   * Replaces any earlier listener; while none is set, apply and callback do nothing and their data
   * is dropped.
   */
  public void setOnCallBackListener(Listener listener) {
    this.listener = listener;
  }

  public void callback(Object data) {
    if (this.listener != null) {
      listener.onCallback(data);
    }
  }

  public void callback(Object result, Object obj) {
    if (this.listener != null) {
      listener.onCallback(result, obj);
    }
  }
}
