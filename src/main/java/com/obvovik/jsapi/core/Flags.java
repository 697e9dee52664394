/*
 * Global switches; debugLog gates the screen-size log in AppConfig.
 */
package com.obvovik.jsapi.core;

public class Flags {
  public static Boolean enableTrace = false;
  public static Boolean debugLog = false;
}
