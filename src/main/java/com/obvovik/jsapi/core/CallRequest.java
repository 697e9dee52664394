/*
 * Bundles one call as a mutable object: a name, its JSON arguments and the JS callback that
 * receives the result.
 */
package com.obvovik.jsapi.core;

import com.obvovik.jsapi.core.JsBridge.JsCallback;

import org.json.JSONArray;

public class CallRequest {
  public String name;
  /**
   * The constructor stores whatever it receives, null included, without checks.
   */
  public JSONArray args;
  public JsCallback callback;

  public CallRequest(String name, JSONArray args, JsCallback callback) {
    this.name = name;
    this.args = args;
    this.callback = callback;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public JSONArray getArgs() {
    return args;
  }

  public void setArgs(JSONArray args) {
    this.args = args;
  }

  public JsCallback getCallback() {
    return callback;
  }

  public void setCallback(JsCallback callback) {
    this.callback = callback;
  }
}
