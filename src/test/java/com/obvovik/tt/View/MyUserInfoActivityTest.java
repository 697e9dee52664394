package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.UserInfoPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.StandInServer;

/** My info: the shown values, the web pages that change them, their answers shown, the bank entry (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class MyUserInfoActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppConfig.currentUser = new UserInfoPacket();
        AppConfig.settings = null;
        AppConfig.currentActivity = null;
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        if (AppConfig.chatService != null) {
            AppConfig.chatService.stopChat();
        }
        if (AppConfig.teamService != null) {
            AppConfig.teamService.stopTeamChat();
        }
        server.stop();
    }

    private MainActivity login(String account) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        Intent[] next = new Intent[1];
        StandIn.await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(MainActivity.class.getName()));
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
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
        MainActivity main = login("alice");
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
        Intent[] bank = new Intent[1];
        StandIn.await(() -> (bank[0] = shadowOf(info).getNextStartedActivity()) != null);
        assertEquals(AppConfig.investAccountUrl + "?backurl=" + AppConfig.bindBankUrl, bank[0].getStringExtra("url"));
    }
}
