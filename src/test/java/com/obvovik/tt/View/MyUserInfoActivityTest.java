package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.model.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** My info: the shown values, the web pages that change them, their answers shown, the bank entry (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class MyUserInfoActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
    }

    @After
    public void tearDown() {
        StandIn.stopChatTeamAndServer(server);
    }

    private static String text(MyUserInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /** What the browser's page sends when the user saved a value (JsBridgeHandlers). */
    private static void pageSaved(MyUserInfoActivity info, String evt, String value) {
        info.sendBroadcast(new Intent("com.obvovik.tt.HYBIRD_MESSAGE_MODIFY")
                .putExtra("module", "myinfo").putExtra("evt", evt).putExtra("modifyinfo", value));
    }

    @Test
    public void myInfoOpensTheChangePagesShowsTheirAnswersAndTheBankEntry() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, StandIn.logInAndAwaitMain("alice")).setup().get();
        main.findViewById(R.id.main_tab_my).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.ll_mypersoninfo).performClick();
        Intent mine = shadowOf(main).getNextStartedActivity();
        assertEquals(MyUserInfoActivity.class.getName(), mine.getComponent().getClassName());
        MyUserInfoActivity info = Robolectric.buildActivity(MyUserInfoActivity.class, mine).setup().get();
        StandIn.await(() -> text(info, R.id.tv_nick).equals("爱丽丝"));
        assertEquals("alice", text(info, R.id.tv_ttnumber));
        assertEquals("Hello from Alice", text(info, R.id.tv_changesign));

        info.findViewById(R.id.re_nicknameinfo).performClick();
        Intent page = shadowOf(info).getNextStartedActivity();
        assertEquals(MyWebBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(AppConfig.changeNicknameUrl + "?" + AppConfig.urlAuthParams, page.getStringExtra("url"));
        pageSaved(info, "changenickname", "小爱");
        StandIn.await(() -> text(info, R.id.tv_nick).equals("小爱"));
        assertEquals("小爱", AppConfig.currentUser.nickname);

        info.findViewById(R.id.re_changesign).performClick();
        assertEquals(AppConfig.changeSignUrl + "?" + AppConfig.urlAuthParams, shadowOf(info).getNextStartedActivity().getStringExtra("url"));
        pageSaved(info, "changesign", "新签名");
        StandIn.await(() -> text(info, R.id.tv_changesign).equals("新签名"));
        assertEquals("新签名", AppConfig.currentUser.signature);

        info.findViewById(R.id.re_bindbank).performClick();
        Intent bank = StandIn.awaitNext(info);
        assertEquals(AppConfig.investAccountUrl + "?backurl=" + AppConfig.bindBankUrl, bank.getStringExtra("url"));
    }
}
