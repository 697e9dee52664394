/*
 * Holds shared URL state: a host list, scheme prefixes, a lazily created single instance whose
 * string fields describe one link, and the last packet.
 */
package com.obvovik.jsapi.core;

import com.obvovik.jsapi.packet.Packet;

public class Urls {
  /**
   * Index 0 is marked as the test host.
   */
  public static String[] HOSTS = {
      "webapi.test.mall.example",// 测试
      "webapi1.mall.example",
      "webapi.mall.example"
  };

  public static String FILE_SCHEME = "file://";
  public static String HTTP_SCHEME = "http://";
  public static String HTTPS_SCHEME = "https://";
  public static String TEL_SCHEME = "tel:";
  public static String MAILTO_SCHEME = "mailto:";
  public static String SMS_SCHEME = "sms:";
  public static String SMSTO_SCHEME = "smsto:";
  public static String MMS_SCHEME = "mms:";
  public static String MMSTO_SCHEME = "mmsto:";

  public static Class activityClass = null;


  private static Urls instance = null;

  /**
   * Creates the instance on the first call and returns the same one afterwards; its fields start
   * as empty strings, not null.
   */
  public static Urls getInstance() {
    if (instance == null) {
      instance = new Urls();
    }
    return instance;
  }

  public static Packet lastPacket = null;

  public String url = "";
  public String host = "";
  public String path = "";
  public String query = "";
  public String title = "";
  public String content = "";
  public String extra = "";
  public String sign = "";

}
