package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.Utils.QRCodeUtil;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.UserInfoPacket;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** A picked QR image opens the user, the team's join screen or the browser; unreadable codes are refused (issue 5). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRcodeScanActivityTest {

    /** The gallery: answers a picked image's content URI with its file path. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppConfig.currentUser = new UserInfoPacket();
        AppConfig.settings = null;
        AppConfig.currentActivity = null;
        server = StandIn.start();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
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

    private void login(String account) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        StandIn.await(() -> {
            Intent next = shadowOf(login).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
    }

    private QRcodeScanActivity pick(String text) throws Exception {
        return pick(QRCodeUtil.createQRImage(text, 300, 300, null, null));
    }

    /** Picks the image in the scanner; returns the scanner. */
    private QRcodeScanActivity pick(Bitmap image) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        QRcodeScanActivity scan = Robolectric.buildActivity(QRcodeScanActivity.class).setup().get();
        scan.findViewById(R.id.capture_scan_photo).performClick();
        Intent chooser = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(scan).receiveResult(chooser, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery" + file.getPath())));
        return scan;
    }

    private static Intent next(QRcodeScanActivity scan) throws Exception {
        Intent[] next = new Intent[1];
        StandIn.await(() -> (next[0] = shadowOf(scan).getNextStartedActivity()) != null
                && !next[0].getComponent().getClassName().equals(MainActivity.class.getName()));
        return next[0];
    }

    @Test
    public void myCodeOfOneUserPickedByAnotherOpensTheProfile() throws Exception {
        login("bob");
        UserQRCodeCreateActivity mine = Robolectric.buildActivity(UserQRCodeCreateActivity.class).setup().get();
        assertEquals("Bob", ((TextView) mine.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals("bob", ((TextView) mine.findViewById(R.id.tv_user_tt)).getText().toString());
        Bitmap code = ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.image_qrcode_user)).getDrawable()).getBitmap();

        AppConfig.currentUser = new UserInfoPacket();
        login("alice");
        Intent open = next(pick(code));
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        StandIn.await(() -> ((TextView) profile.findViewById(R.id.txtprofilename)).getText().toString().equals("Bob"));
        assertEquals("bob", ((TextView) profile.findViewById(R.id.txtprofilenum)).getText().toString());
    }

    @Test
    public void teamCodeOpensJoinScreenAndOtherLinkOpensBrowser() throws Exception {
        login("alice");
        Intent join = next(pick(AppConfig.qrcodeUrl + "?a=t&v=77&m=10001"));
        assertEquals(ApplyforTeamQrActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("77", join.getStringExtra("teamid"));
        Intent browser = next(pick("http://www.example.com/page"));
        assertEquals(MyWebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://www.example.com/page", browser.getStringExtra("url"));
    }

    @Test
    public void unknownOrUnreadableCodesAreRefused() throws Exception {
        login("alice");
        pick(AppConfig.qrcodeUrl + "?a=u&v=x&m=0");
        StandIn.await(() -> "解析失败！".equals(ShadowToast.getTextOfLatestToast()));
        pick("ftp://example.com/file");
        StandIn.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("解析失败！", ShadowToast.getTextOfLatestToast());
        pick(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        StandIn.await(() -> "解析图片失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
