/*
 * Exposes native features to web pages through JsBridge. registerJSBridgeHandler binds named
 * JsHandler objects in three cumulative tiers. Each handler reads a JSON or string argument, acts
 * on the hosting context, and answers through its JsCallback with send(value) or complete(error,
 * result). Many handlers cast the context to WebBrowserActivity or Activity, and catch the
 * resulting exception to report its message through complete. Other actions are reached by
 * reflection on public methods of the context's class. State shared with other code goes through
 * AppConfig.setCurrentCallback, Urls.lastPacket and the two public appear/disappear callback
 * fields.
 */
package com.obvovik.jsapi.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.obvovik.jsapi.CameraControl.CameraPicker;
import com.obvovik.jsapi.CameraControl.PickerCallback;
import com.obvovik.jsapi.PayPasswordControl.PayPasswordDialog;
import com.obvovik.jsapi.ResourceIds;
import com.obvovik.jsapi.dialog.ComplementDialog;
import com.obvovik.jsapi.packet.Packet;
import com.obvovik.jsapi.widget.SideLayout;
import com.obvovik.jsapi.core.JsBridge.JsCallback;
import com.obvovik.jsapi.core.JsBridge.JsHandler;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.CodecUtils;
import com.obvovik.utils.DeviceUtil;
import com.obvovik.utils.ImageLoadTask;
import com.obvovik.utils.Md5Util;
import com.obvovik.utils.NetworkUtils;
import com.obvovik.utils.TimeUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeHandlers {
	/**
	 * Host for every handler; casts of it to WebBrowserActivity or Activity throw
	 * ClassCastException when it is some other kind of context, which the handlers turn into an
	 * error reply.
	 */
	private Context mContext = null;
	private JsBridge mJsBridge = null;
	/**
	 * Tiers passed to registerJSBridgeHandler; a higher tier also registers everything from the
	 * lower ones.
	 */
	public static final int LEVEL_LOW = 1;
	public static final int LEVEL_MIDDLE = 2;
	public static final int LEVEL_HIGH = 3;
	/**
	 * Set by the setOnAppear handler and read by outside code, which can call it repeatedly
	 * because removal after a call is switched off; a later setOnAppear replaces it.
	 */
	public JsCallback mOnAppearCallback = null;
	/**
	 * Same as mOnAppearCallback but filled by setOnDisappear.
	 */
	public JsCallback mOnDisappearCallback = null;

	/**
	 * Handler fields are instance initializers, so they are already built when this body runs and
	 * registration may follow right after construction.
	 */
	public JsBridgeHandlers(Context context, JsBridge bridge) {
		mContext = context;
		mJsBridge = bridge;
	}

	/**
	 * Level 1 registers 13 handlers, level 2 adds 12 more (25), and level 3 adds 4 (29); a level
	 * below 1 or a null bridge registers nothing.
	 */
	public void registerJSBridgeHandler(int level) {
		if (mJsBridge != null) {
			if (level >= LEVEL_LOW) {
				mJsBridge.registerHandler("goForward", mGoForwardHandler);
				mJsBridge.registerHandler("presentModal", mPresentModalHandler);
				mJsBridge.registerHandler("goBack", mGoBackHandler);
				mJsBridge.registerHandler("log", mLogHandler);
				mJsBridge.registerHandler("setTitle", mSetTitleHandler);
				mJsBridge.registerHandler("setTitleButtons",
						mSetTitleButtonsHandler);
				mJsBridge.registerHandler("takephoto", mTakephotoHandler);
				mJsBridge.registerHandler("saveToPhotoLibrary",
						mSaveToPhotoLibraryHandler);
				mJsBridge.registerHandler("dialog", mDialogHandler);
				mJsBridge.registerHandler("refresh", mRefreshHandler);
				mJsBridge.registerHandler("dismissModal", mDismissModalHandler);
				mJsBridge.registerHandler("setOnAppear", mSetOnAppearHandler);
				mJsBridge.registerHandler("setOnDisappear",
						mSetOnDisappearHandler);
			}
			if (level >= LEVEL_MIDDLE) {
				mJsBridge.registerHandler("postmessage", mPostMessageHandler);
				mJsBridge.registerHandler("setBroadcastModule",
						mSetBroadcastModuleHandler);
				mJsBridge.registerHandler("addBroadcastHandler",
						mAddBroadcastHandlerHandler);
				mJsBridge.registerHandler("selfriends", mSelfriendsHandler);
				mJsBridge.registerHandler("paypassword", mPaypasswordHandler);
				mJsBridge.registerHandler("complement", mComplementHandler);
				mJsBridge.registerHandler("gesturelock", mGesturelockHandler);
				mJsBridge.registerHandler("udid", mUDIDHandler);
				mJsBridge.registerHandler("netstat", mNetStatusHandler);
				mJsBridge.registerHandler("version", mVersionHandler);
				mJsBridge.registerHandler("share", mShareHandler);
				mJsBridge.registerHandler("shareTo", mShareToHandler);
			}
			if (level >= LEVEL_HIGH) {
				mJsBridge.registerHandler("session", mSessionHandler);
				mJsBridge.registerHandler("mobile", mMobileHandler);
				mJsBridge.registerHandler("apptoken", mAppTokenHandler);
				mJsBridge.registerHandler("hdbexperience",
						mHDBExperienceHandler);
			}
		}
	}

	/**
	 * Opens a new browser page as a push. If a button entry lacks "title" or "id", getString
	 * throws and the outer catch runs before any intent is built.
	 */
	private JsHandler mGoForwardHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			Intent intent = null;
			try {
				JSONObject jsonObject = (JSONObject) object;
				JSONArray barButtons = jsonObject
						.optJSONArray("navigationBarButtons");
				// A missing navigationBarButtons array gives count 0, so the loop is skipped
				// instead of dereferencing null.
				int count = barButtons != null ? barButtons.length() : 0;
				String buttons[] = new String[count];
				String onTap[] = new String[count];
				for (int i = 0; i < count; i++) {
					JSONObject j = (JSONObject) barButtons.get(i);
					buttons[i] = j.getString("title");
					onTap[i] = j.getString("id");
				}
				String title = jsonObject.optString("title");
				String url = jsonObject.optString("url");
				boolean mode = jsonObject.optBoolean("mode");

				// Stores this page's callback globally before launching, so whatever the new page
				// later reports can reach it.
				AppConfig.setCurrentCallback(callback);
				intent = new Intent(mContext,
						Urls.getInstance().activityClass);
				intent.putExtra("url", url);
				intent.putExtra("title", title);
				intent.putExtra("mode", mode);
				intent.putExtra("disp", "push");

				// When the context is not a WebBrowserActivity the cast throws, and a plain
				// startActivity is used instead.
				try {
					((WebBrowserActivity) mContext)
							.pushNewActivity(intent);
				} catch (Exception e) {
					mContext.startActivity(intent);
				}

			} catch (Exception e) {
				// Fallback: looks up a public presentNewModalActivity(Intent) on the context's
				// class, including inherited ones, and calls it with whatever intent exists, which
				// is null if the failure came before it was built.
				try {
					Method method = mContext.getClass().getMethod(
							"presentNewModalActivity", Intent.class);
					Object args[] = new Object[1];
					args[0] = intent;
					method.invoke(mContext, args);
				} catch (Exception ex) {
					Log.e("ttmGoForwardHandler", e.toString());
					Log.e("ttmGoForwardHandler", "打开新页面反射调用错误");
				}
				e.printStackTrace();
				// The error reply is sent whether or not the reflective fallback succeeded.
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}

		}
	};

	/**
	 * Like goForward but presents the page modally, marked with disp "modal" instead of "push".
	 */
	private JsHandler mPresentModalHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			Boolean nav = true;
			Boolean toolbar = true;
			Intent intent = null;
			try {
				JSONObject jsonObject = (JSONObject) object;
				String title = jsonObject.optString("title");
				String url = jsonObject.optString("url");
				boolean mode = jsonObject.optBoolean("mode");
				nav = jsonObject.optBoolean("tabBarHidden");
				String navigationBarStyle = jsonObject
						.optString("onNavigationBarButtonTap");

				intent = new Intent(mContext,
						Urls.getInstance().activityClass);
				intent.putExtra("url", url);
				intent.putExtra("title", title);
				intent.putExtra("mode", mode);
				intent.putExtra("disp", "modal");

				// A non-WebBrowserActivity host starts the page for a result with the browser's
				// request code; if the context is not an Activity either, that cast throws and the
				// outer catch takes over.
				try {
					((WebBrowserActivity) mContext)
							.presentNewModalActivity(intent);
				} catch (Exception e) {
					((Activity) mContext).startActivityForResult(intent,
							WebBrowserActivity.WEBBROWSER_ACTIVITY_REQUEST_CODE);
				}

			} catch (Exception e) {
				// Same reflective fallback as in goForward, with the intent possibly still null.
				try {
					Method method = mContext.getClass().getMethod(
							"presentNewModalActivity", Intent.class);
					Object args[] = new Object[1];
					args[0] = intent;
					method.invoke(mContext, args);
				} catch (Exception ex) {
					Log.e("ttmPresentModalHandler", e.toString());
					Log.e("ttmPresentModalHandler", "打开新页面反射调用错误");
				}
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};

	/**
	 * Navigates the web view back; only a failure produces a reply.
	 */
	private JsHandler mGoBackHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			try {
				((WebBrowserActivity) mContext).goBackWeb();
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};

	/**
	 * Appends the message as a green paragraph in the page and to the console, but only when
	 * Flags.debugLog is on; otherwise nothing is shown or returned.
	 */
	private JsHandler mLogHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			try {
				String message = String.valueOf(object);
				if (Flags.debugLog) {
					Log.i("JSAPI", "in log message:" + message);
				}
				// Escapes for a JS double-quoted literal: backslashes are doubled first, then each
				// quote gets a backslash, so the added backslashes are not doubled again. Example:
				// a"b\c becomes a"b\\c and then a\"b\\c.
				String filteredMessage = message.replaceAll("[\\\\]",
						"\\\\\\\\").replaceAll("[\"]", "\\\\\\\"");
				String appendScript = "javascript:(function(){var element = document.createElement(\"p\");"
						+ "element.style.cssText = \"color:green;font-size:12px;\";"
						+ "var node = document.createTextNode(\"[RUNTIME] "
						+ filteredMessage
						+ "\");"
						+ "element.appendChild(node);"
						+ "document.body.appendChild(element);"
						+ "console.log(\"" + filteredMessage + "\");})()";
				if (Flags.debugLog) {
					Log.i("JSAPI", "in log appendscript:" + appendScript);
				}
				if (Flags.debugLog) {
					((WebBrowserActivity) mContext)
							.goLoadUrl(appendScript);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};

	/**
	 * Turns a page message into a broadcast Intent. Missing "module" or "event" makes getString
	 * throw, so the page gets an error reply.
	 */
	private JsHandler mPostMessageHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			try {
				JSONObject jsonObject = (JSONObject) object;
				String module = jsonObject.getString("module");
				String evt = jsonObject.getString("event");
				if (Flags.debugLog) {
					Log.i("JSAPI", module + " " + evt + " in postmessage");
				}

				// Login keeps the callback in AppConfig instead of answering now, leaving the
				// reply to whoever handles the broadcast. A missing "object" makes f null and the
				// optString call throws into the catch.
				if (module.equals("login")) {
					JSONObject f = jsonObject.optJSONObject("object");
					String user = f.optString("user");
					String pass = f.optString("pass");
					Intent intent = new Intent("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED");
					intent.putExtra("module", module);
					intent.putExtra("evt", evt);
					intent.putExtra("user", user);
					intent.putExtra("pass", pass);
					// Limits delivery of this broadcast to receivers in this app's own package.
					intent.setPackage(mContext.getPackageName());
					AppConfig.setCurrentCallback(callback);
					mContext.sendBroadcast(intent);
				} else if (module.equals("myinfo")) {
					// Stays null for an event other than the five listed, and is then put into the
					// intent as null.
					String modifyinfo = null;
					JSONObject f = jsonObject.optJSONObject("object");
					if (evt.equals("changenickname")) {
						modifyinfo = f.optString("nickname");
					} else if (evt.equals("changemobile")) {
						modifyinfo = f.optString("mobile");
					} else if (evt.equals("changemail")) {
						modifyinfo = f.optString("email");
					} else if (evt.equals("changeloginpwd")) {
						modifyinfo = f.optString("loginpwd");
					} else if (evt.equals("changesign")) {
						modifyinfo = f.optString("sign");
					}
					Intent intent = new Intent("com.obvovik.tt.HYBIRD_MESSAGE_MODIFY");
					intent.putExtra("module", module);
					intent.putExtra("evt", evt);
					intent.putExtra("modifyinfo", modifyinfo);
					intent.setPackage(mContext.getPackageName());
					// "ok" is sent before the broadcast goes out, so it only confirms that the
					// request was accepted.
					callback.send("ok");
					mContext.sendBroadcast(intent);
				} else {
					// Any other module forwards the whole "object" as a JSON string; a missing
					// "object" throws here before anything is sent.
					String obj = jsonObject.optJSONObject("object").toString();

					Intent intent = new Intent("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED");
					intent.putExtra("module", module);
					intent.putExtra("evt", evt);
					intent.putExtra("obj", obj);
					callback.send("ok");
					mContext.sendBroadcast(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};

	/**
	 * Passes the raw string to the activity; "ok" is sent only when the activity returns true, and
	 * a false result gets no reply at all.
	 */
	private JsHandler mSetBroadcastModuleHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			String message = String.valueOf(object);
			if (Flags.debugLog) {
				Log.i("JSAPI", "in setbroadcastmodule " + message);
			}

			try {
				if (((WebBrowserActivity) mContext).setBroadcastModule(message)) {
					callback.send("ok");
				}
			} catch (Exception e) {
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}

		}
	};

	/**
	 * Registers the callback with the activity for a named event and its params, so the activity
	 * can call it each time that event arrives.
	 */
	private JsHandler mAddBroadcastHandlerHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			try {
				JSONObject jsonObject = (JSONObject) object;
				if (Flags.debugLog) {
					Log.i("JSAPI", "in addbroadcasthandler "
							+ jsonObject.toString() + ",callback="
							+ callback);
				}

				WebBrowserActivity activity = (WebBrowserActivity) mContext;
				String event = jsonObject.optString("event");
				JSONArray param = jsonObject.optJSONArray("params");
				// Must be switched off before the callback is handed over; otherwise it could not
				// be called again for later events.
				callback.setRemoveAfterCall(false);

				if (activity.addBroadcastHandler(event, param, callback)) {
					callback.send("ok");
				}

			} catch (Exception e) {
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};

	/**
	 * Sets the page title from the argument's string form; a null argument becomes the text "null"
	 * through String.valueOf.
	 */
	private JsHandler mSetTitleHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			String message = String.valueOf(object);
			try {

				((WebBrowserActivity) mContext).setWebTitle(message);
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}

		}
	};

	/**
	 * Sets left and right title buttons from "buttons"[0] and [1], keeping the callback on the
	 * activity so that button taps can be reported through it repeatedly.
	 */
	private JsHandler mSetTitleButtonsHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			try {
				JSONObject jsonObject = (JSONObject) object;
				if (Flags.debugLog) {
					Log.i("JSAPI", "in setTitleButtons " + jsonObject.toString());
				}

				callback.setRemoveAfterCall(false);

				WebBrowserActivity activity = (WebBrowserActivity) mContext;
				activity.setTitleButtonHandler(callback);

				JSONArray array = jsonObject.optJSONArray("buttons");
				boolean leftSuccess = false, rightSuccess = false;
				// A side that is not filled here is cleared below, so for example [null,
				// {"title":"Done","id":"d"}] clears the left button and sets the right one.
				if (array != null && array.length() > 0) {
					try {
						// JSON null elements print as "null", which is how an empty slot is
						// recognized.
						if (array.get(0) != null
								&& !array.get(0).toString().equals("null")) {
							// Re-parsing through toString accepts nested objects; a plain string
							// element throws JSONException, which ends both sides and leaves them
							// to be cleared.
							JSONObject left = new JSONObject(array.get(0)
									.toString());
							String title = left.optString("title");
							String image = left.optString("image");
							String onTouch = left.optString("id");

							SideLayout.Entry entry = new SideLayout.Entry();
							entry.title = title;
							// The image URL travels in the entry's message field and the button id
							// in extra.
							entry.message = image;
							entry.extra = onTouch;
							entry.side = SideLayout.Side.LEFT;
							activity.setTitleButton(entry);
							leftSuccess = true;
						}

						if (array.length() >= 2
								&& !array.get(1).toString().equals("null")) {
							JSONObject right = new JSONObject(array.get(1)
									.toString());

							if (right != null) {
								String title = right.optString("title");
								String image = right.optString("image");
								String onTouch = right.optString("id");

								SideLayout.Entry entry = new SideLayout.Entry();
								entry.title = title;
								entry.message = image;
								entry.extra = onTouch;
								entry.side = SideLayout.Side.RIGHT;

								activity.setTitleButton(entry);
								rightSuccess = true;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// An entry with a null extra and no title is what clears a side, so stale buttons
				// from an earlier call are removed.
				if (!leftSuccess) {
					SideLayout.Entry entry = new SideLayout.Entry();
					entry.extra = null;
					entry.side = SideLayout.Side.LEFT;
					activity.setTitleButton(entry);
				}

				if (!rightSuccess) {
					SideLayout.Entry entry = new SideLayout.Entry();
					entry.extra = null;
					entry.side = SideLayout.Side.RIGHT;
					activity.setTitleButton(entry);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}

	};

	private JsHandler mRefreshHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			try {
				((WebBrowserActivity) mContext).goRefresh();
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};

	private JsHandler mDismissModalHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			try {
				((WebBrowserActivity) mContext).goWebClose();
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}

		}
	};

	/**
	 * Shows a native alert, confirm or input dialog described by "type"; a type other than those
	 * three shows nothing and sends no reply.
	 */
	private JsHandler mDialogHandler = new JsHandler() {
		@Override
		public void handle(Object object, final JsCallback callback) {
			try {
				final JSONObject jsonObject = (JSONObject) object;
				if (Flags.debugLog) {
					Log.i("JSAPI", "in dialog " + jsonObject.toString());
				}

				String title = jsonObject.optString("title");
				String message = jsonObject.optString("message");
				String type = jsonObject.optString("type");
				// An empty object {} leads to the error dialog in the else branch, whose OK button
				// reports the error text through complete.
				if (jsonObject != null && !jsonObject.toString().equals("{}")) {
					if (type.equals("alert")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setTitle(title);
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok,
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// Alert reports result 0; confirm below reports 0 for yes
										// and 1 for no, and setCancelable(false) keeps the back
										// key from closing either without an answer.
										callback.complete(null, 0);
									}
								});
						builder.setCancelable(false);
						builder.create();
						builder.show();
					} else if (type.equals("confirm")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setTitle(title);
						builder.setMessage(message);
						builder.setPositiveButton("是",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										callback.complete(null, 0);
									}
								});
						builder.setNegativeButton("否",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										callback.complete(null, 1);
									}
								});
						builder.setCancelable(false);
						builder.create();
						builder.show();
					} else if (type.equals("input")) {
						// Input dialog: a custom layout whose OK button sends the typed text and
						// whose cancel area closes it without any reply.
						View inputView = LayoutInflater.from(mContext)
								.inflate(
										ResourceIds.LayoutIds.dialog_input,
										null);
						final EditText inputEdit = (EditText) inputView
								.findViewById(ResourceIds.ViewIds.dialg_input_edit);
						inputEdit.setFocusable(true);
						Button okBtn = (Button) inputView
								.findViewById(ResourceIds.ViewIds.btn_ok);
						LinearLayout cancel = (LinearLayout) inputView
								.findViewById(ResourceIds.ViewIds.ll_cancel);
						final Dialog dialog = new Dialog(mContext);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setCancelable(false);
						// The window exists once the dialog is shown, so the content view and
						// width are applied afterwards; width is AppConfig.screenWidth truncated
						// to int.
						dialog.show();
						dialog.getWindow().setContentView(inputView);
						WindowManager.LayoutParams params = dialog.getWindow()
								.getAttributes();
						params.width = (int) AppConfig.screenWidth;
						params.height = WindowManager.LayoutParams.WRAP_CONTENT;
						dialog.getWindow().setAttributes(params);
						// Asks for the soft keyboard 100 ms later, after the dialog has been shown
						// and its edit field has had time to take focus.
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {

							@Override
							public void run() {
								InputMethodManager inputManager = (InputMethodManager) inputEdit
										.getContext().getSystemService(
												Context.INPUT_METHOD_SERVICE);
								inputManager.showSoftInput(inputEdit, 0);
							}
						}, 100);
						okBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								String text = inputEdit.getText().toString();
								callback.send(text);
								InputMethodManager manager = (InputMethodManager) inputEdit
										.getContext().getSystemService(
												Context.INPUT_METHOD_SERVICE);
								// Hides the keyboard only while the input method manager reports
								// itself active.
								if (manager.isActive()) {
									manager.hideSoftInputFromWindow(inputEdit
											.getApplicationWindowToken(), 0);
								}
								dialog.dismiss();
							}
						});
						cancel.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								InputMethodManager manager = (InputMethodManager) inputEdit
										.getContext().getSystemService(
												Context.INPUT_METHOD_SERVICE);
								if (manager.isActive()) {
									manager.hideSoftInputFromWindow(inputEdit
											.getApplicationWindowToken(), 0);
								}
							}
						});

					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setTitle(title);
					builder.setMessage(message);
					builder.setTitle("JSAPI弹出框接口");
					builder.setMessage("页面传入的参数不对");
					builder.setPositiveButton(android.R.string.ok,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									callback.complete("页面传入的参数不对", null);
								}
							});
					builder.setCancelable(false);
					builder.create();
					builder.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};

	/**
	 * Starts a camera or gallery picker chosen by the lowercased "type": continuousshot,
	 * selectphoto and singleshot pick a source, and anything else shows the source choice dialog.
	 */
	private JsHandler mTakephotoHandler = new JsHandler() {
		@Override
		public void handle(Object object, final JsCallback callback) {
			try {
				JSONObject jsonObject = (JSONObject) object;
				if (Flags.debugLog) {
					Log.i("JSAPI", "in tackphoto " + jsonObject.toString());
				}
				@SuppressWarnings("unused")
				String title = jsonObject.optString("title");
				String type = jsonObject.optString("type").toLowerCase();
				// Kept after a call because the reply comes later from the picker listener.
				callback.setRemoveAfterCall(false);
				CameraPicker picker = CameraPicker.getInstance(mContext);
				if (type.equals("continuousshot")) {
					picker.openCustomCamera();
				} else if (type.equals("selectphoto")) {
					picker.pickFromGallery();
				} else if (type.equals("singleshot")) {
					picker.takePhoto();
				} else {
					picker.showSourceDialog();
				}
				// Replaces the listener on the instance from getInstance on each call; only a
				// ready bitmap is answered, as Base64 text, while a ready file or a cancel send no
				// reply.
				picker.setCallback(new PickerCallback() {
					@Override
					public void onFileReady(File file) {
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onBitmapReady(Bitmap bitmap) {
						String s = CodecUtils.bitmapToBase64(bitmap);
						callback.complete(null, s);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};

	/**
	 * Builds a PayPasswordDialog from title, message, type and the "data" card list, and leaves
	 * the reply to the dialog through show(callback).
	 */
	private JsHandler mPaypasswordHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			try {
				JSONObject jsonObject = (JSONObject) object;
				if (Flags.debugLog) {
					Log.i("JSAPI", "in paypassword " + jsonObject.toString());
				}
				String title = jsonObject.optString("title");
				String message = jsonObject.optString("message");
				String mode = jsonObject.optString("type");
				JSONArray array = jsonObject.optJSONArray("data");
				PayPasswordDialog.DialogConfig config = new PayPasswordDialog.DialogConfig();
				config.title = title;
				config.message = message;
				config.type = mode;
				config.cards = new ArrayList<PayPasswordDialog.PayCard>();
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						try {
							// A non-object entry throws ClassCastException, which this inner catch
							// does not handle, so the outer catch fails the whole call; only a
							// JSONException skips a single entry.
							JSONObject item = (JSONObject) array.get(i);
							if (item != null) {
								PayPasswordDialog.PayCard card = new PayPasswordDialog.PayCard();
								// A card's id and name both take the "value" string; "image"
								// becomes its icon URL.
								card.id = card.name = item.optString("value");
								card.iconUrl = item.optString("image");
								config.cards.add(card);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				PayPasswordDialog dialog = new PayPasswordDialog(
						mContext, config);
				dialog.show(callback);
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}

		}
	};

	/**
	 * Shows a ComplementDialog labeled from title, message and given; the dialog answers through
	 * the callback it is given.
	 */
	private JsHandler mComplementHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			try {
				JSONObject jsonObject = (JSONObject) object;
				if (Flags.debugLog) {
					Log.i("JSAPI", "in complement " + jsonObject.toString());
				}

				String title = jsonObject.optString("title");
				String message = jsonObject.optString("message");
				String given = jsonObject.optString("given");
				ComplementDialog.Labels labels = new ComplementDialog.Labels();
				labels.title = title;
				labels.message = message;
				labels.given = given;

				ComplementDialog dialog = new ComplementDialog(mContext, labels);
				dialog.show(callback);
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}

		}
	};

	/**
	 * Registers a listener and calls apply; the listener opens contact selection through a public
	 * toSelectContact() on the context and answers with the result's string form.
	 */
	private JsHandler mSelfriendsHandler = new JsHandler() {
		@Override
		public void handle(Object object, final JsCallback callback) {
			CallbackManager manager = CallbackManager.getInstance(mContext);
			manager
					.setOnCallBackListener(new CallbackManager.Listener() {
						@Override
						public void onApply() {
							// A failing reflective call is only printed, so the page then gets no
							// answer.
							try {
								Method method = mContext.getClass()
										.getMethod("toSelectContact");
								method.invoke(mContext);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onCallback(Object object) {
							String result = object.toString();
							callback.complete(null, result);

						}

						@Override
						public void onCallback(Object object, Object object2) {
						}
					});
			manager.apply();
		}
	};

	/**
	 * Sends the fixed string "|".
	 */
	private JsHandler mSessionHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			String result = "|";

			try {
				callback.send(result);
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};

	/**
	 * Sends a token of the form aaa|hash, hashing aaa, xxx, yyy and zzz concatenated. Example: aaa
	 * "u", xxx "7", yyy "c", zzz "123" gives "u|" followed by the md5 of "u7c123".
	 */
	private JsHandler mAppTokenHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			String aaa = null;
			String xxx = null;
			String yyy = null;
			// With no lastPacket, aaa and xxx stay null and concatenate as the text "null", so the
			// token begins "null|".
			if (Urls.lastPacket != null) {
				aaa = Urls.lastPacket.name;
				xxx = Urls.lastPacket.id;
			}
			yyy = Urls.getInstance().content;
			// The timestamp is part of the hash input, so the token depends on when it is asked
			// for.
			String zzz = String.valueOf(TimeUtils.getCurrentMinuteTimestamp());
			String token = "";
			try {
				token = aaa + "|" + Md5Util.md5(aaa + xxx + yyy + zzz);
				callback.send(token);
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};

	/**
	 * Controls the gesture lock; the choice is read from "title", not "type".
	 */
	private JsHandler mGesturelockHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			try {
				JSONObject jsonObject = (JSONObject) object;
				if (Flags.debugLog) {
					Log.i("JSAPI", "in gesturelock " + jsonObject.toString());
				}

				String type = jsonObject.optString("title");
				// "close" dismisses the lock; any other value shows it and hands the callback to
				// the activity for the result.
				if (type.equals("close")) {
					((WebBrowserActivity) mContext).gesturelockDismiss();
				} else {
					((WebBrowserActivity) mContext).gesturelockWebBroser(callback);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}

		}
	};

	/**
	 * Sends DeviceUtil's UDID for this context; only send is guarded, so a failure in getUdid
	 * reaches the bridge instead of the page.
	 */
	private JsHandler mUDIDHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			String udid = DeviceUtil.getUdid(mContext);
			try {
				callback.send(udid);
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};

	/**
	 * Sends DeviceUtil's mobile value, with the same guard as the UDID handler.
	 */
	private JsHandler mMobileHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			String mobile = DeviceUtil.getMobile(mContext);
			try {
				callback.send(mobile);
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};

	/**
	 * Sends the name that NetworkUtils gives for the current network type.
	 */
	private JsHandler mNetStatusHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {

			NetworkUtils.NetworkType type = null;
			String status = type.getNetworkName(NetworkUtils
					.getNetworkType(mContext));

			try {
				callback.send(status);
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};

	/**
	 * Replies with "TT v" plus versionName, e.g. "TT v2.1"; a package lookup failure is reported
	 * through complete.
	 */
	private JsHandler mVersionHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			try {
				PackageInfo packageInfo = mContext.getPackageManager()
						.getPackageInfo(mContext.getPackageName(),
								PackageManager.GET_CONFIGURATIONS);
				String versionName = packageInfo.versionName;
				String versionCode = String.valueOf(packageInfo.versionCode);
				callback.send("TT" + " v" + versionName);
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};
	
	/**
	 * Delegates sharing to a public shareHandler(JSONObject, JsCallback) on the context, which
	 * then owns the reply.
	 */
	private JsHandler mShareHandler = new JsHandler() {
		@Override
		public void handle(Object object, final JsCallback callback) {
			try {
				final JSONObject jsonObject = (JSONObject) object;
				if (Flags.debugLog) {
					Log.i("JSAPI", "in share " + jsonObject.toString());
				}
				
				Class<?> mclass = mContext.getClass();
				try {
					Method method_shareclick = mclass.getMethod("shareHandler", new Class[] { JSONObject.class,
							JsCallback.class });
					Object args[] = new Object[2];
					args[0] = jsonObject;
					args[1] = callback;
					method_shareclick.invoke(mContext, args);
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("jsapi", "反射调用出错：" + e.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};
	
	/**
	 * Calls a public HDBExperience() on the context; no reply is sent in any case.
	 */
	private JsHandler mHDBExperienceHandler = new JsHandler() {
		@Override
		public void handle(Object object, final JsCallback callback) {
			Class<?> mclass = mContext.getClass();
			try {
				Method method = mclass.getMethod("HDBExperience");
				method.invoke(mContext);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("jsapi:mHDBExperienceHandler", "反射调用出错：" + e.toString());
			}
		}
	};
	
	
	/**
	 * Shares to QQ, WECHAT, WECHATTIMELINE or SMS (case-insensitive) with title, message, url and
	 * an optional image. The outcome goes to mShareListener rather than the callback; only an
	 * unknown type completes the callback, with an error.
	 */
	private JsHandler mShareToHandler = new JsHandler() {
		@Override
		public void handle(Object object1, final JsCallback callback) {
			try {
				JSONObject jsonObject = (JSONObject) object1;
				if (Flags.debugLog) {
					Log.i("", "in shareTo " + jsonObject.toString());
				}

				final String title = jsonObject.optString("title");
				final String message = jsonObject.optString("message");
				final String type = jsonObject.optString("type");
				final String image = jsonObject.optString("image");
				final String url = jsonObject.optString("url");
				// Loading the image can be slow, so it runs on a new thread and the share itself
				// is posted back to the UI thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						// 获取图片
						Bitmap m = null;
						// A PNG data URI is decoded from Base64 after its prefix is stripped;
						// anything else is passed to BitmapUtil.loadImage.
						if (image.startsWith("data:image/png;base64,")) {
							m = BitmapUtil.base64ToBitmap(image.replace(
									"data:image/png;base64,", ""));
						} else {
							m = BitmapUtil.loadImage(image);
						}

						// With a bitmap the share carries it as media; when loading fails the same
						// four platforms are shared without an image instead of giving up.
						if (m != null) {
							final UMImage media = new UMImage(mContext, m);

							((Activity) mContext).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (type.equalsIgnoreCase("QQ")) {
										new ShareAction((Activity) mContext)
												.setPlatform(SHARE_MEDIA.QQ)
												.setCallback(mShareListener)
												.withTitle(title)
												.withText(message)
												.withTargetUrl(url)
												.withMedia(media).share();
									} else if (type
											.equalsIgnoreCase("WECHAT")) {
										new ShareAction((Activity) mContext)
												.setPlatform(SHARE_MEDIA.WEIXIN)
												.setCallback(mShareListener)
												.withTitle(title)
												.withText(message)
												.withTargetUrl(url)
												.withMedia(media).share();
									} else if (type
											.equalsIgnoreCase("WECHATTIMELINE")) {
										new ShareAction((Activity) mContext)
												.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
												.setCallback(mShareListener)
												.withTitle(title)
												.withText(message)
												.withTargetUrl(url)
												.withMedia(media).share();
									} else if (type.equalsIgnoreCase("SMS")) {
										new ShareAction((Activity) mContext)
												.setPlatform(SHARE_MEDIA.SMS)
												.setCallback(mShareListener)
												.withTitle(title)
												.withText(message)
												.withTargetUrl(url)
												.withMedia(media).share();
									} else {
										callback.complete("没有指定可识别的第三方标识",
												null);
									}
								}

							});

						} else {
							((Activity) mContext).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (type.equalsIgnoreCase("QQ")) {
										new ShareAction((Activity) mContext)
												.setPlatform(SHARE_MEDIA.QQ)
												.setCallback(mShareListener)
												.withTitle(title)
												.withText(message)
												.withTargetUrl(url).share();
									} else if (type
											.equalsIgnoreCase("WECHAT")) {
										new ShareAction((Activity) mContext)
												.setPlatform(SHARE_MEDIA.WEIXIN)
												.setCallback(mShareListener)
												.withTitle(title)
												.withText(message)
												.withTargetUrl(url).share();
									} else if (type
											.equalsIgnoreCase("WECHATTIMELINE")) {
										new ShareAction((Activity) mContext)
												.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
												.setCallback(mShareListener)
												.withTitle(title)
												.withText(message)
												.withTargetUrl(url).share();
									} else if (type.equalsIgnoreCase("SMS")) {
										new ShareAction((Activity) mContext)
												.setPlatform(SHARE_MEDIA.SMS)
												.setCallback(mShareListener)
												.withTitle(title)
												.withText(message)
												.withTargetUrl(url).share();
									} else {
										callback.complete("没有指定可识别的第三方标识",
												null);
									}
								}

							});
						}
					}
				}).start();

			} catch (Exception e) {
				// Errors here are only printed; the page gets no reply.
				e.printStackTrace();
			}
		}
	};

	/**
	 * Share results for every shareTo call: only an error is surfaced, as a short toast naming the
	 * platform; success and cancel do nothing.
	 */
	private UMShareListener mShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {

		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			Toast.makeText(mContext, platform + " 分享失败啦", Toast.LENGTH_SHORT)
					.show();

		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {

		}
	};

	/**
	 * Stores the callback for outside code to call when the page appears, replacing any earlier
	 * one.
	 */
	private JsHandler mSetOnAppearHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			callback.setRemoveAfterCall(false);
			mOnAppearCallback = callback;
		}
	};

	/**
	 * Stores the callback for outside code to call when the page disappears, replacing any earlier
	 * one.
	 */
	private JsHandler mSetOnDisappearHandler = new JsHandler() {
		@Override
		public void handle(Object object, JsCallback callback) {
			callback.setRemoveAfterCall(false);
			mOnDisappearCallback = callback;
		}
	};
	
	/**
	 * Saves an image from a PNG data URI or a URL to the gallery, showing a progress HUD on the UI
	 * thread while it works.
	 */
	private JsHandler mSaveToPhotoLibraryHandler = new JsHandler() {
		@Override
		public void handle(Object object, final JsCallback callback) {
			try {
				final JSONObject jsonObject = (JSONObject) object;
				String title = jsonObject.optString("title");
				String message = jsonObject.optString("message");
				String image = jsonObject.optString("image");
				final com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD hud = new com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD(mContext);
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hud.show();
					}
				});
				if (!TextUtils.isEmpty(image)) {
					// A data URI is decoded and saved on the calling thread; a decode that returns
					// null reports an error and dismisses the HUD.
					if (image.startsWith("data:image/png;base64,")) {
						image = image.replace("data:image/png;base64,", "");
						Bitmap bitmap = BitmapUtil.base64ToBitmap(image);
						if (bitmap != null) {
							BitmapUtil.saveToGallery(mContext, bitmap);
							callback.send("save ok");
							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									hud.showSuccessWithStatus("保存成功");
								}
							});
						} else {
							callback.complete("can't convert base64 to bitmap", null);
							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									hud.dismiss();
								}
							});
						}
					} else {
						// Other strings are loaded by ImageLoadTask, and the listener saves the
						// bitmap, sends "save ok" and switches the HUD to success.
						ImageLoadTask task = new ImageLoadTask();
						task.setBitmapLoadListener(new ImageLoadTask.BitmapLoadListener() {
							@Override
							public void onBitmapLoaded(Bitmap bitmap) {
								BitmapUtil.saveToGallery(mContext, bitmap);
								callback.send("save ok");
								((Activity) mContext).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										hud.showSuccessWithStatus("保存成功");
									}
								});
							}
						});
						task.execute(image);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (callback != null) {
					callback.complete(e.getMessage(), null);
				}
			}
		}
	};
	
	/**
	 * Forwards to a public addFriend(String, Handler) on the context's class; any failure,
	 * including the method's absence, is only logged.
	 */
	public static void addFriend(String usercode, Handler handler,Context context) {
		Class<?> mclass = context.getClass();
		try {
			Method method = mclass.getMethod("addFriend", String.class, Handler.class);
			method.invoke(context, usercode, handler);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("jsapi:addFriend", "反射调用出错：" + e.toString());
		}
	}
	
	/**
	 * The lookup wants a primitive boolean, so invoke unboxes the Boolean; a null bool makes
	 * invoke throw IllegalArgumentException, which is caught and logged.
	 */
	public static void intentLoginActivity(String[] userinfo,Boolean bool,Context context) {
		Class<?> mclass = context.getClass();
		try {
			Method method = mclass.getMethod("intentLoginActivity", String[].class, boolean.class);
			Object args[] = new Object[2];
			args[0] = userinfo;
			args[1] = bool;
			method.invoke(context, args);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("jsapi:intentLoginActivity", "反射调用出错：" + e.toString());
		}
	}
	
	/**
	 * Forwards the Message to a public webViewHandlerMessage(Message) on the context; failures are
	 * only logged.
	 */
	public static void webViewHandlerMessage(Message object,Context context) {
		Class<?> mclass = context.getClass();
		try {
			Method method = mclass.getMethod("webViewHandlerMessage", Message.class);
			Object args[] = new Object[1];
			args[0] = object;
			method.invoke(context, args);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("jsapi:webViewHandlerMessage", "反射调用出错：" + e.toString());
		}
	}
	
	/**
	 * Forwards the url and intent to a public isComeFromMine(String, Intent) on the context;
	 * failures are only logged.
	 */
	public static void isComeFromMine(String url, Intent intent,Context context) {
		Class<?> mclass = context.getClass();
		try {
			Method method = mclass.getMethod("isComeFromMine", String.class, Intent.class);
			method.invoke(context, url, intent);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("jsapi:isComeFromMine", "反射调用出错：" + e.toString());
		}
	}
	/**
	 * Builds the same aaa|hash token as the apptoken handler for native callers, but falls back to
	 * a new Packet's fields when no lastPacket exists.
	 */
	public static String getCureToken(Context context) {
		Packet p = Urls.lastPacket;
		if (p==null) {
			p = new Packet();
		}
		String aaa = p.name;
		String xxx = p.id;
		String yyy = Urls.getInstance().content;
		String zzz = String.valueOf(TimeUtils.getCurrentMinuteTimestamp());
		String token = "";
		try {
			// Returns "" when md5 throws NoSuchAlgorithmException, since token keeps its initial
			// value.
			token = aaa + "|" + Md5Util.md5(aaa + xxx + yyy + zzz);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return token;
	}
}
