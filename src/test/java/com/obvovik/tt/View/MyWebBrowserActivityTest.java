/*
 * Tests MyWebBrowserActivity by opening it with url, title, mode and disp extras and driving its
 * page side directly. The test calls the XYJSBridgeANDROID bridge object and the WebViewClient
 * found on the plain WebView inside the container's first child. Answers to the page arrive as
 * javascript:XYJSBridge.callback("cb",err,value) loads, so the tests read the WebView's last
 * loaded URL. A true mode extra opens a local page, which answers device and message handlers that
 * a remote page reports as missing. Before each test the server is reset and alice is logged into
 * chat; both are stopped afterwards.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obvovik.jsapi.core.JsBridge;
import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.model.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** The in-app browser: a page opened in MyWebBrowserActivity and the bridge calls it makes. */
@RunWith(RobolectricTestRunner.class)
public class MyWebBrowserActivityTest {

    /**
     * Kept from setUp so tearDown stops the same server.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
        // Makes alice the chat user; the chat-link test relies on this to refuse a chat with alice
        // herself.
        StandIn.logInToChat("alice");
    }

    @After
    public void tearDown() {
        StandIn.stopChatAndServer(server);
    }

    /**
     * The local flag goes into the mode extra and disp may be null; the title is always "Wallet",
     * which the first test asserts.
     */
    private MyWebBrowserActivity open(String url, boolean local, String disp) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyWebBrowserActivity.class)
                .putExtra("url", url).putExtra("title", "Wallet").putExtra("mode", local).putExtra("disp", disp);
        // setup runs create, start and resume, so the page URL is already loaded when this
        // returns.
        return Robolectric.buildActivity(MyWebBrowserActivity.class, intent).setup().get();
    }

    private static android.webkit.WebView web(MyWebBrowserActivity activity) {
        // The first child of the container is the X5 WebView, and the plain WebView the shadow
        // tracks is its first child.
        com.tencent.smtt.sdk.WebView x5 = (com.tencent.smtt.sdk.WebView) ((android.view.ViewGroup) activity
                .findViewById(R.id.webview_container)).getChildAt(0);
        return (android.webkit.WebView) x5.getChildAt(0);
    }

    /** Calls a handler the way the page does; returns the script the bridge answers with, or null when none. */
    private static String call(MyWebBrowserActivity activity, String name, String args) throws Exception {
        android.webkit.WebView web = web(activity);
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("XYJSBridgeANDROID");
        // The previous URL is kept by reference so the loop below can detect a new load.
        String before = shadowOf(web).getLastLoadedUrl();
        bridge.call(name, args, "cb");
        // Polls at most 10 times, idling the main looper and sleeping 20 ms each time, so an
        // answer must arrive within roughly 200 ms. The comparison is by identity, so any load of
        // another String object ends the wait.
        for (int i = 0; i < 10 && shadowOf(web).getLastLoadedUrl() == before; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        String after = shadowOf(web).getLastLoadedUrl();
        // Null means nothing was loaded in that time, as for setTitle, which does not answer the
        // page.
        return after == before ? null : after;
    }

    /**
     * Builds the expected callback: answer("null", "\"ok\"") gives
     * javascript:XYJSBridge.callback("cb",null,"ok"); err and value are written as raw JSON.
     */
    private static String answer(String err, String value) {
        return "javascript:XYJSBridge.callback(\"cb\"," + err + "," + value + ")";
    }

    @Test
    public void pageOpensWithTitleBarHistoryAndNavigationHandlers() throws Exception {
        // A remote page (mode false) shown with push.
        MyWebBrowserActivity activity = open(AppConfig.walletPagePath, false, "push");
        android.webkit.WebView web = web(activity);
        assertEquals("Wallet", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(AppConfig.walletPagePath, shadowOf(web).getLastLoadedUrl());

        // A null result shows setTitle loads no callback; the title bar change is its only effect.
        assertNull(call(activity, "setTitle", "[\"New title\"]"));
        assertEquals("New title", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        // The second button entry fills the right title; the first entry is null.
        call(activity, "setTitleButtons", "[{\"buttons\":[null,{\"title\":\"Edit\",\"id\":\"edit\"}]}]");
        assertEquals("Edit", ((TextView) activity.findViewById(R.id.rightTitle)).getText().toString());
        activity.findViewById(R.id.btnRight).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Pressing the right button calls the page back with that button's id as the value.
        assertEquals(answer("null", "\"edit\""), shadowOf(web).getLastLoadedUrl());

        // a page opens a child page
        call(activity, "goForward", "[{\"title\":\"Child\",\"url\":\"" + AppConfig.mallPath + "\",\"navigationBarButtons\":[]}]");
        // goForward starts a new browser activity instead of loading into this WebView.
        Intent child = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), child.getComponent().getClassName());
        assertEquals(AppConfig.mallPath, child.getStringExtra("url"));
        assertEquals("push", child.getStringExtra("disp"));

        // back through history: the page went on to a second page
        shadowOf(web).getWebViewClient().onPageFinished(web, AppConfig.walletPagePath);
        // Two finished loads plus canGoBack mean the back button should step the WebView back once
        // and keep the activity open.
        shadowOf(web).getWebViewClient().onPageFinished(web, AppConfig.mallPath);
        shadowOf(web).setCanGoBack(true);
        activity.findViewById(R.id.btnBack).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void modalPageDismissClosesItsGroup() throws Exception {
        // Opened with disp "modal", which shows the dismiss button asserted below.
        MyWebBrowserActivity activity = open(AppConfig.walletPagePath, false, "modal");
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.btnDismiss).getVisibility());
        activity.findViewById(R.id.btnDismiss).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceAndMessageHandlersAnswerAtTheLocalLevel() throws Exception {
        MyWebBrowserActivity remote = open(AppConfig.walletPagePath, false, null);
        // The remote page has no udid handler and gets the error string "no handler: udid" with a
        // null value.
        assertEquals(answer("\"no handler: udid\"", "null"), call(remote, "udid", "[]"));

        // The same page opened locally (mode true) answers the device handlers.
        MyWebBrowserActivity activity = open(AppConfig.walletPagePath, true, null);
        assertTrue(call(activity, "udid", "[]").startsWith("javascript:XYJSBridge.callback(\"cb\",null,\""));
        assertTrue(call(activity, "netstat", "[]").startsWith("javascript:XYJSBridge.callback(\"cb\",null,\""));
        // Only the "TT v" prefix is fixed; the rest of the version string is not checked.
        assertTrue(call(activity, "version", "[]").startsWith("javascript:XYJSBridge.callback(\"cb\",null,\"TT v"));
        assertEquals(answer("null", "\"|\""), call(activity, "session", "[]"));
        assertNotNull(call(activity, "mobile", "[]"));
        // The app token answer is only checked to contain a "|" separator.
        assertTrue(call(activity, "apptoken", "[]").contains("|"));

        // messages: a module and a handler for its event, then a page posts to the module
        assertEquals(answer("null", "\"ok\""), call(activity, "setBroadcastModule", "[\"cart\"]"));
        // Registers a handler for "added" that asks for the sku parameter. The post that follows
        // is expected to deliver {"sku":"42"} as the last answer loaded.
        assertEquals(answer("null", "\"ok\""), call(activity, "addBroadcastHandler", "[{\"event\":\"added\",\"params\":[\"sku\"]}]"));
        // the page's own post answers "ok", then the event handler gets its parameters
        assertEquals(answer("null", "{\"sku\":\"42\"}"), call(activity, "postmessage",
                "[{\"module\":\"cart\",\"event\":\"added\",\"object\":{\"sku\":\"42\"}}]"));
        // a handler added without params is answered "okHandler"
        call(activity, "addBroadcastHandler", "[{\"event\":\"removed\"}]");
        // With no params on the handler, the post is answered with "okHandler" instead of a
        // parameter object.
        assertEquals(answer("null", "\"okHandler\""), call(activity, "postmessage",
                "[{\"module\":\"cart\",\"event\":\"removed\",\"object\":{}}]"));

        // missing arguments
        assertTrue(call(activity, "postmessage", "[{\"module\":\"cart\",\"event\":\"added\"}]").startsWith(
                "javascript:XYJSBridge.callback(\"cb\",\""));
        // an unknown share target
        assertEquals(answer("\"没有指定可识别的第三方标识\"", "null"), callLater(activity, "shareTo",
                "[{\"title\":\"t\",\"message\":\"m\",\"type\":\"FAX\",\"url\":\"http://x.example/\"}]"));
    }

    /**
     * Unlike call, waits through StandIn.await with no fixed limit and always returns the new URL.
     * It serves handlers whose answer can come later than call's polling allows.
     */
    private static String callLater(MyWebBrowserActivity activity, String name, String args) throws Exception {
        android.webkit.WebView web = web(activity);
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("XYJSBridgeANDROID");
        String before = shadowOf(web).getLastLoadedUrl();
        bridge.call(name, args, "cb");
        // The lambda compares against the captured reference, just as call does.
        StandIn.await(() -> shadowOf(web).getLastLoadedUrl() != before);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void dialogHandlersAnswerWithTheButtonPressed() throws Exception {
        MyWebBrowserActivity activity = open(AppConfig.walletPagePath, true, null);
        // A confirm dialog; the answer is loaded only once a button is pressed.
        call(activity, "dialog", "[{\"title\":\"Sure?\",\"message\":\"Pay now\",\"type\":\"confirm\"}]");
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The negative button answers the page with 1.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(answer("null", "1"), shadowOf(web(activity)).getLastLoadedUrl());

        // no arguments: an error dialog, and the page gets the error once it is closed
        call(activity, "dialog", "[{}]");
        // An empty argument object makes the handler show an error dialog instead of the requested
        // one.
        dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("页面传入的参数不对", shadowOf(dialog).getMessage().toString());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the error dialog is closed, its message reaches the page as err with a null value.
        assertEquals(answer("\"页面传入的参数不对\"", "null"), shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void interceptedUrlsOpenTheirTargets() throws Exception {
        MyWebBrowserActivity activity = open(AppConfig.walletPagePath, false, null);
        android.webkit.WebView web = web(activity);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // The prefix that marks app-handled URLs comes from the Urls singleton.
        String extra = com.obvovik.jsapi.core.Urls.getInstance().extra;

        // params holds message and title separated by a colon, percent-decoded:
        // "Hello%20there:Notice" becomes message "Hello there" and title "Notice". The true result
        // means the client handled the URL.
        assertTrue(client.shouldOverrideUrlLoading(web, extra + "alert/?params=Hello%20there:Notice"));
        android.app.AlertDialog alert = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello there", shadowOf(alert).getMessage().toString());
        assertEquals("Notice", shadowOf(alert).getTitle().toString());

        // A tel: URL starts an activity whose data is that same URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());

        // A file: URL opens another browser activity with the URL in its url extra.
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///sdcard/page.html"));
        assertEquals("file:///sdcard/page.html", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // The newtab: prefix is dropped and the rest opens in a new browser activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "newtab:" + AppConfig.mallPath));
        assertEquals(AppConfig.mallPath, shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // An ordinary URL is loaded into this same WebView, yet the client still reports it as
        // handled.
        assertTrue(client.shouldOverrideUrlLoading(web, AppConfig.mallPath));
        assertEquals(AppConfig.mallPath, shadowOf(web).getLastLoadedUrl());

        // The account before the colon goes to LoginActivity with action jslogin, and the browser
        // finishes.
        assertTrue(client.shouldOverrideUrlLoading(web, extra + "backtologin/?params=alice:123456"));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("jslogin", login.getStringExtra("action"));
        assertEquals("alice", login.getStringExtra("user"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageSharesIntoAChatThroughTheTargetPicker() throws Exception {
        MyWebBrowserActivity page = open(AppConfig.walletPagePath, true, null);
        // A share with showinput true opens the target picker, and its answer waits until a chat
        // is chosen.
        call(page, "share", "[{\"view\":\"all\",\"showinput\":true,\"type\":\"WEBURL\",\"title\":\"Sale\","
                + "\"message\":\"Half price\",\"url\":\"" + AppConfig.mallPath + "\"}]");
        Intent picker = shadowOf(page).getNextStartedActivity();
        assertEquals(RedpacketForwardActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is built by hand from the recorded intent so its views can be clicked.
        RedpacketForwardActivity forward = Robolectric.buildActivity(RedpacketForwardActivity.class, picker).setup().get();

        // the user picks a friend from the contacts list
        forward.findViewById(R.id.iv_contact).performClick();
        // The contacts click starts a picker; its result is delivered below with a hand-built
        // contact.
        Intent pick = shadowOf(forward).getNextStartedActivity();
        com.obvovik.tt.Base.ContactItem bob = new com.obvovik.tt.Base.ContactItem();
        bob.userInfo.sessionId = 10002;
        bob.userInfo.account = "bob";
        bob.userInfo.nickname = "Bob";
        // RESULT_PICKED with a friend extra is what the forward screen expects from the contacts
        // picker.
        shadowOf(forward).receiveResult(pick, RedpacketForwardActivity.RESULT_PICKED, new Intent().putExtra("friend", bob));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The confirm dialog is titled with the picked contact's nickname.
        assertEquals("分享到 Bob", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        ((android.widget.EditText) dialog.findViewById(R.id.edit_leavemsg)).setText("look");
        // The confirm button sends the text typed into edit_leavemsg along to the chat.
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(forward.isFinishing());
        // The chat is started from the page activity, not from the picker, and carries the share
        // action and the message.
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("share", chat.getStringExtra("action"));
        assertEquals("look", chat.getStringExtra("leavemsg"));
        assertEquals(answer("null", "\"OK\""), shadowOf(web(page)).getLastLoadedUrl());
    }

    @Test
    public void payPasswordAndComplementDialogsAnswerThePage() throws Exception {
        MyWebBrowserActivity page = open(AppConfig.walletPagePath, true, null);
        // The complex type lists the given cards; both image fields are empty.
        call(page, "paypassword", "[{\"title\":\"Pay\",\"message\":\"<b>12.50</b>\",\"type\":\"complex\","
                + "\"data\":[{\"value\":\"card-a\",\"image\":\"\"},{\"value\":\"card-b\",\"image\":\"\"}]}]");
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Pay", ((TextView) dialog.findViewById(R.id.tvPaypassTitle)).getText().toString());
        android.widget.ListView cards = (android.widget.ListView) dialog.findViewById(R.id.listSelectCard);
        assertEquals(2, cards.getAdapter().getCount());
        // Choosing position 1 selects the second card, which is why the answer carries "card-b"
        // and index "1".
        cards.performItemClick(null, 1, 1);
        ((android.widget.EditText) dialog.findViewById(R.id.input)).setText("123456");
        // No confirm button is pressed; entering six digits and idling the looper is enough for
        // the answer to load.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The pass field holds a 32-digit hexadecimal digest, not the typed digits; both sides are
        // lowercased, so letter case in the answer does not matter.
        assertEquals(answer("null", "{\"id\":\"card-b\",\"pass\":\"e10adc3949ba59abbe56e057f20f883e\",\"index\":\"1\",\"ext\":\"0\"}").toLowerCase(),
                shadowOf(web(page)).getLastLoadedUrl().toLowerCase());
        assertTrue(!dialog.isShowing());

        // closed without paying
        call(page, "paypassword", "[{\"title\":\"Pay\",\"message\":\"m\",\"type\":\"simple\",\"data\":[]}]");
        // Closing the dialog answers the page with the error "cancel".
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnPaypassClose).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(answer("\"cancel\"", "null"), shadowOf(web(page)).getLastLoadedUrl());

        call(page, "complement", "[{\"title\":\"Card\",\"message\":\"Last digits\",\"given\":\"6222 **** \"}]");
        android.app.Dialog complement = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) complement.findViewById(R.id.etComplementInput)).setText("0512");
        // The done button answers with the typed text alone; the given prefix is not added.
        complement.findViewById(R.id.btnComplementDone).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(answer("null", "\"0512\""), shadowOf(web(page)).getLastLoadedUrl());
    }

    @Test
    public void photoHandlersTakeAndSavePictures() throws Exception {
        MyWebBrowserActivity page = open(AppConfig.walletPagePath, true, null);
        // An 8×8 red bitmap is used both as the camera's photo and as the image to save.
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);

        // a single shot: the camera app writes the photo, the page gets it as base64
        call(page, "takephoto", "[{\"title\":\"Photo\",\"type\":\"singleshot\"}]");
        // A single shot uses the system image-capture intent.
        Intent capture = shadowOf(page).getNextStartedActivity();
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        // The photo is written where the app reads it back, the root storage path's tempphoto.jpg,
        // before the result is delivered, as a camera app would do.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(
                com.obvovik.utils.StoragePaths.getRootFilePath("tempphoto.jpg"))) {
            red.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(page).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web(page)).getLastLoadedUrl().startsWith("javascript:XYJSBridge.callback(\"cb\",null,\""));

        // continuous shots open the custom camera; cancelling closes it
        call(page, "takephoto", "[{\"title\":\"Photo\",\"type\":\"continuousshot\"}]");
        // Continuous shots open the app's own camera activity instead.
        Intent camera = shadowOf(page).getNextStartedActivity();
        assertEquals(com.obvovik.jsapi.CameraControl.CustomCameraActivity.class.getName(), camera.getComponent().getClassName());
        android.app.Activity custom = Robolectric.buildActivity(
                com.obvovik.jsapi.CameraControl.CustomCameraActivity.class, camera).setup().get();
        custom.findViewById(R.id.btnCameraCancel).performClick();
        assertTrue(custom.isFinishing());

        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // The image comes as a base64 PNG data URL, and a successful save is answered with "save
        // ok".
        assertEquals(answer("null", "\"save ok\""), call(page, "saveToPhotoLibrary", "[{\"title\":\"t\",\"message\":\"m\","
                + "\"image\":\"data:image/png;base64," + android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP) + "\"}]"));

        call(page, "hdbexperience", "[]");
        // hdbexperience can start more than one activity, so every recorded start is drained and
        // checked for MainActivity.
        boolean main = false;
        for (Intent started; (started = shadowOf(page).getNextStartedActivity()) != null; ) {
            main |= MainActivity.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(main);
    }

    @Test
    public void chatLinkOpensTheChatWithThatAccount() throws Exception {
        MyWebBrowserActivity page = open(AppConfig.walletPagePath, false, null);
        android.webkit.WebView web = web(page);
        // Chat links use the Urls sign prefix followed by chat/ and acc, nick and scene pairs.
        String sign = com.obvovik.jsapi.core.Urls.getInstance().sign;

        // A link to alice, the logged-in user, shows an alert instead of opening a chat.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sign + "chat/acc=alice&nick=Alice&scene=1"));
        android.app.AlertDialog alert = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("不能向自己发起聊天！", shadowOf(alert).getMessage().toString());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sign + "chat/acc=bob&nick=Bob&scene=1"));
        // The one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] chat = new Intent[1];
        StandIn.await(() -> (chat[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
        // The chat gets the other account as a serializable withitem extra.
        assertEquals("bob", ((com.obvovik.tt.Base.ChatItem) chat[0].getSerializableExtra("withitem")).contact.userInfo.account);
    }

    @Test
    public void leavingThePickerOrTheGestureLockAnswersThePage() throws Exception {
        MyWebBrowserActivity page = open(AppConfig.walletPagePath, true, null);
        // A share without showinput is still answered only after the picker is left.
        call(page, "share", "[{\"view\":\"all\",\"type\":\"TextOnly\",\"title\":\"t\",\"message\":\"m\"}]");
        RedpacketForwardActivity forward = Robolectric.buildActivity(RedpacketForwardActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        // Leaving the picker with its back button answers "cancel" and finishes the picker.
        forward.findViewById(R.id.btnBack).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(answer("\"cancel\"", "null"), shadowOf(web(page)).getLastLoadedUrl());
        assertTrue(forward.isFinishing());

        MyWebBrowserActivity lock = open(AppConfig.walletPagePath, true, null);
        // The gesture lock opens as a dialog on a separate page.
        call(lock, "gesturelock", "[{\"title\":\"open\"}]");
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Its back button answers the page with 1 and no error.
        dialog.findViewById(R.id.ll_gestruebackbtn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(answer("null", "1"), shadowOf(web(lock)).getLastLoadedUrl());
    }
}
