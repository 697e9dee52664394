/*
 * Logs alice in, opens the work tab, and checks through Robolectric's WebView shadow both the URL
 * it loads and the bridge answers it injects. The JsBridge registered as XYJSBridgeANDROID is
 * called directly. Each answer shows up as the WebView's last loaded javascript: URL, which is why
 * the main looper is idled before every check.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.obvovik.jsapi.core.JsBridge;
import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.model.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** The work and shop tabs of the main screen: embedded web pages with the full bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserFragmentTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
    }

    @After
    public void tearDown() {
        StandIn.stopChatAndServer(server);
    }

    private static android.webkit.WebView web(WebBrowserFragment tab) {
        // The page view sits two levels deep: the container's first child holds the WebView as its
        // own first child.
        ViewGroup x5 = (ViewGroup) ((ViewGroup) tab.getView().findViewById(R.id.webview_container)).getChildAt(0);
        return (android.webkit.WebView) x5.getChildAt(0);
    }

    @Test
    public void workTabLoadsItsPageAndTellsItWhenItAppears() throws Exception {
        MainActivity main = StandIn.logInToChat("alice");
        main.findViewById(R.id.main_tab_work).performClick();
        WebBrowserFragment work = main.workFragment;
        // Both the fragment's view and the load are awaited, since the tab builds its view after
        // the click.
        StandIn.await(() -> work.getView() != null && AppConfig.yunworkPath.equals(shadowOf(web(work)).getLastLoadedUrl()));
        assertEquals(View.GONE, work.getView().findViewById(R.id.topbar).getVisibility());

        android.webkit.WebView web = web(work);
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("XYJSBridgeANDROID");
        // Arguments are the call name, a JSON array of arguments and a callback id; the answer is
        // posted to the looper.
        bridge.call("session", "[]", "s");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:XYJSBridge.callback(\"s\",null,\"|\")", shadowOf(web).getLastLoadedUrl());

        bridge.call("setOnAppear", "[]", "appear");
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.main_tab_shop).performClick();
        // Leaving for shop and coming back makes the work tab appear again, which fires the
        // callback id registered by setOnAppear.
        main.findViewById(R.id.main_tab_work).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:XYJSBridge.callback(\"appear\",null,\"\")", shadowOf(web).getLastLoadedUrl());
    }
}
