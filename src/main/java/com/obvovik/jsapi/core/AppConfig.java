/*
 * Holds app-wide shared values in static fields: string constants for broadcast actions and extra
 * keys, screen measurements derived from a fixed design size, and a single slot for the JavaScript
 * callback currently waiting for a result. Nothing is instantiated; callers read and write the
 * static fields directly. The screen fields keep their defaults until initScreenScale has run once
 * with an Activity, so code that reads them earlier gets 1.0 for every ratio and a 480 by 800
 * size. The callback slot holds one value at a time.
 */
package com.obvovik.jsapi.core;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obvovik.jsapi.core.JsBridge.JsCallback;

public class AppConfig {
  // 广播消息处理
  public static final String CHAT_BACK_UPDATE_ITEM = "com.obvovik.CHAT_BACK_UPDATE_ITEM";// 聊天后台处理
  /**
   * These action names are matched as exact strings, so sender and receiver must use the same
   * constant; most carry the com.obvovik.tt. prefix, while CHAT_BACK_UPDATE_ITEM and the avatar,
   * nickname, sign, icon and company names below use com.obvovik. with no tt.
   */
  public static final String TEAM_DELETED = "com.obvovik.tt.TEAM_DELETED";
  public static final String TEAM_DISSOLVEDTEAM_REMOVEME_ACTION =
      "com.obvovik.tt.TEAM_DISSOLVEDTEAM_REMOVEME_ACTION";
  public static final String QRCODE_SCAN_ADD_FRIENDS = "com.obvovik.tt.QRCODE_SCAN_ADD_FRIENDS";// 二维码加好友
  public static final String CHAT_RECEIVED_ACTION = "com.obvovik.tt.CHAT_RECEIVED_ACTION";// 单聊
  public static final String CHAT_SEND_RESULT_RECEIVED_ACTION =
      "com.obvovik.tt.CHAT_SEND_RESULT_RECEIVED_ACTION";
  public static final String CHAT_TEAM_RECEIVED_ACTION =
      "com.obvovik.tt.CHAT_TEAM_RECEIVED_ACTION";// 团聊天
  public static final String TEAM_DISSOLVED_RECEIVED_ACTION =
      "com.obvovik.tt.TEAM_DISSOLVED_RECEIVED_ACTION";// 解散
  public static final String SYSTEM_MESSAGE_RECEIVED_ACTION =
      "com.obvovik.tt.SYSTEM_MESSAGE_RECEIVED_ACTION";// 系统消息
  public static final String OFFICAL_DATA_READY = "com.obvovik.tt.OFFICAL_DATA_READY";
  public static final String REQUEST_LOCAL_FRIEND_DATA =
      "com.obvovik.tt.REQUEST_LOCAL_FRIEND_DATA";
  public static final String DELETE_LOCAL_FRIEND_DATA =
      "com.obvovik.tt.DELETE_LOCAL_FRIEND_DATA";
  public static final String REQUEST_LOCAL_OFFICAL_DATA =
      "com.obvovik.tt.REQUEST_LOCAL_OFFICAL_DATA";
  public static final String REQUEST_LOCAL_TEAM_DATA =
      "com.obvovik.tt.REQUEST_LOCAL_TEAM_DATA";
  public static final String PUSH_MESSAGE_RECEIVED_ACTION =
      "com.obvovik.tt.PUSH_MESSAGE_RECEIVED_ACTION";// 推送消息
  public static final String PUSH_REGISTRATION_ID_ACTION =
      "com.obvovik.tt.PUSH_REGISTRATION_ID_ACTION";// 注册广播
  public static final String PUSH_MESSAGE_OPENED_ACTION =
      "com.obvovik.tt.PUSH_MESSAGE_OPENED_ACTION";// 打开广播
  public static final String HYBIRD_MESSAGE_RECEIVED =
      "com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED";// H5js处理消息
  public static final String HYBIRD_MESSAGE_MODIFY =
      "com.obvovik.tt.HYBIRD_MESSAGE_MODIFY";// H5js处理更新消息
  public static final String CHAT_REDPACKET_RECEIVED =
      "com.obvovik.tt.CHAT_REDPACKET_RECEIVED";// 广播消息提示领取红包
  public static final String FIRST_USERSETTING_GUIDENCE =
      "com.obvovik.tt.FIRST_USERSETTING_GUIDENCE";// 广播完善新用户信息
  public static final String TEAM_DISSOLVED_NOTICE_FINISH =
      "com.obvovik.tt.TEAM_DISSOLVED_NOTICE_FINISH";
  // 广播消息处理结束

  // 本地消息
  public static final String TITLE_EXTRA = "title";
  public static final String MESSAGE_EXTRA = "message";
  public static final String EXTRAS_EXTRA = "extras";
  public static final String OBJECT_EXTRA = "object";
  public static final String LIST_EXTRA = "list";
  /**
   * Extra keys are case-sensitive, so the uppercase values here and on the next line cannot be
   * read back with a lowercase key.
   */
  public static final String REGISTRATION_ID_EXTRA = "REGISTRATIONID";
  public static final String MESSAGE_JSON_EXTRA = "MESSAGE_JSON";
  public static final String MODULE_EXTRA = "module";
  public static final String EVT_EXTRA = "evt";
  public static final String OBJ_EXTRA = "obj";
  public static final String USER_EXTRA = "user";
  public static final String PASS_EXTRA = "pass";
  public static final String MODIFYINFO_EXTRA = "modifyinfo";
  public static final String CALLBACK_EXTRA = "callback";

  public static final String DROPBOX_SEND_LOGIN_DELEACCOUNT =
      "com.obvovik.tt.DROPBOX_SEND_LOGIN_DELEACCOUNT";
  public static final String CHAT_LASTMESSAGE_MESSAGE_DELETED =
      "com.obvovik.tt.CHAT_LASTMESSAGE_MESSAGE_DELETED";
  public static final String DELETE_TEAMMEMBER_SEND_SETTING =
      "com.obvovik.tt.DELETE_TEAMMEMBER_SEND_SETTING";
  public static final String DELETE_EXIT_TEAM_SEND_CHATBASE =
      "com.obvovik.tt.DELETE_EXIT_TEAM_SEND_CHATBASE";
  public static final String TEAM_UPDATE_ITEM = "com.obvovik.tt.TEAM_UPDATE_ITEM";// 群
  public static final String TEAM_LIST_DOWN_LOAD_OK =
      "com.obvovik.tt.TEAM_LIST_DOWN_LOAD_OK";// 群列表下载完成
  public static final String OFFICAL_UPDATE_ITEM = "com.obvovik.tt.OFFICAL_UPDATE_ITEM";
  public static final String INTERNAL_MESSAGE_SEND_TEAMCHAT =
      "com.obvovik.tt.INTERNAL_MESSAGE_SEND_TEAMCHAT";

  public static final String CLOSE_SETTING_WHEN_LOGOUT =
      "com.obvovik.tt.CLOSE_SETTING_WHEN_LOGOUT";// 被挤下线 退出下的关闭设置页面
  public static final String MESSAGE_RRESHEN_CONNECT_START =
      "com.obvovik.tt.MESSAGE_RRESHEN_CONNECT_START";// 重连广播
  public static final String MESSAGE_RRESHEN_CONNECT_END =
      "com.obvovik.tt.MESSAGE_RRESHEN_CONNECT_END";// 重连广播
  public final static String NETWORK_NOT_CONNECT = "com.obvovik.tt.NETWORK_NOT_CONNECT";// 当前没有网络连接
  /**
   * Unlike the surrounding action names, this value carries no package prefix.
   */
  public final static String GESTURE_KEY = "gesture_key";

  public static final String COMMON_STRING_ACTION = "com.obvovik.tt.COMMON_STRING_ACTION";
  public static final String COMMON_OBJECT_ACTION = "com.obvovik.tt.COMMON_OBJECT_ACTION";
  public static final String USER_ADDED = "com.obvovik.tt.USER_ADDED";
  public static final String USER_DELETED = "com.obvovik.tt.USER_DELETED";
  public static final String USER_EDITED = "com.obvovik.tt.USER_EDITED";
  public static final String FRIEND_DATA_READY = "com.obvovik.tt.FRIEND_DATA_READY";// 好友显示数据加载
  public static final String NEW_FRIEND_DATA_READY =
      "com.obvovik.tt.NEW_FRIEND_DATA_READY";
  public static final String TEAM_DATA_READY = "com.obvovik.tt.TEAM_DATA_READY";
  public static final String USER_AVATAR_UPDATE = "com.obvovik.USER_AVATAR_UPDATE";// 用户头像更新更新
  public static final String TEAM_AVATAR_UPDATE = "com.obvovik.TEAM_AVATAR_UPDATE";
  public static final String USER_NICKNAME_UPDATE = "com.obvovik.USER_NICKNAME_UPDATE";// 更新个人名称
  public static final String USER_SIGN_UPDATE = "com.obvovik.USER_SIGN_UPDATE";// 更新个人签名
  public static final String TEAM_USER_ICON_DOWN_OK =
      "com.obvovik.TEAM_USER_ICON_DOWN_OK";
  public static final String USER_COMPANY_NEED_DISPLAY =
      "com.obvovik.USER_COMPANY_NEED_DISPLAY";// 更新用户企业信息,是否启用企业名称

  // 屏幕尺寸
  public static float designWidth = 480.0F;
  /**
   * designWidth and designHeight are the reference size the ratios divide by, so changing either
   * changes every ratio initScreenScale computes.
   */
  public static float designHeight = 800.0F;
  /**
   * The system density factor is divided by this, so a device reporting 1.5 ends up with density
   * 1.0.
   */
  public static float densityDivisor = 1.5f;
  /**
   * screenWidth and screenHeight are overwritten with the real pixel size by initScreenScale and
   * equal the design size until then.
   */
  public static float screenWidth = 480.0F;
  public static float screenHeight = 800.0F;
  /**
   * Holds the average of widthScale and heightScale, which is not the value initScreenScale
   * returns.
   */
  public static float scale = 1.0F;
  public static float widthScale = 1.0F;
  public static float heightScale = 1.0F;
  public static float density = 1.0F;

  // 按设计尺寸计算屏幕缩放比例，返回宽高比例中较小者
  public static float initScreenScale(Context context) {
    // The context must be an Activity, or the cast on the next line throws ClassCastException; the
    // method writes every screen field as a side effect before returning.
    DisplayMetrics dm = new DisplayMetrics();
    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
    // For example, a system density of 3.0 gives 3.0 / 1.5 = 2.0.
    density = dm.density / densityDivisor;
    screenWidth = dm.widthPixels;
    screenHeight = dm.heightPixels;
    // On a 1080 by 1920 screen, widthScale is 1080 / 480 = 2.25 and heightScale is 1920 / 800 =
    // 2.4.
    widthScale = screenWidth / designWidth;
    heightScale = screenHeight / designHeight;
    // With the example ratios, scale becomes (2.25 + 2.4) / 2 = 2.325.
    scale = (widthScale + heightScale) / 2;

    // debugLog is a Boolean that is unboxed here, and the size line is logged only when it is
    // true.
    if (Flags.debugLog) {
      Log.i("tt", "系统参数：" + screenWidth + "x" + screenHeight + ",dpi:" + dm.densityDpi);
    }

    // The smaller ratio keeps design sizes multiplied by it within both screen dimensions; the
    // example returns 2.25.
    return Math.min(widthScale, heightScale);
  }

  /**
   * One slot shared by every caller; setting a new callback replaces the old one without
   * completing it, and because the field is public, it can also be written without the setter.
   */
  public static JsCallback currentCallback = null;

  public static JsCallback getCurrentCallback() {
    return currentCallback;
  }

  public static void setCurrentCallback(JsCallback currentCallback) {
    AppConfig.currentCallback = currentCallback;
  }

  public static long lastSyncTime = 0L;
  public static boolean enabled = false;
}
