/*
 * Tests QRcodeScanActivity's pick-from-gallery path: a QR bitmap is written as a PNG to the cache
 * folder and offered through the Gallery provider registered for the gallery authority. It is then
 * returned to the scanner as the OK result of the GET_CONTENT chooser the scanner starts. What the
 * scanner opens next is read with next, which passes over main-screen intents, while refusals are
 * read from the latest toast. Native graphics mode makes bitmaps really encode and decode.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.Utils.QRCodeUtil;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.UserInfoPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** A picked QR image opens the user, the team's join screen or the browser; unreadable codes are refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRcodeScanActivityTest {

    /** The gallery: answers a picked image's content URI with its file path. */
    public static class Gallery extends StandIn.QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every picked file is reported as PNG, which matches what pick writes.
            return "image/png";
        }
    }

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
    }

    @After
    public void tearDown() {
        StandIn.stopChatTeamAndServer(server);
    }

    private QRcodeScanActivity pick(String text) throws Exception {
        // A 300 by 300 code, with both trailing options left null.
        return pick(QRCodeUtil.createQRImage(text, 300, 300, null, null));
    }

    /** Picks the image in the scanner; returns the scanner. */
    private QRcodeScanActivity pick(Bitmap image) throws Exception {
        // The nanoTime name keeps apart the files of several picks in one test.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect on the written file.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return pick(Uri.parse("content://gallery" + file.getPath()));
    }

    /** Picks the image of the content URI in the scanner; returns the scanner. */
    private QRcodeScanActivity pick(Uri picked) {
        QRcodeScanActivity scan = Robolectric.buildActivity(QRcodeScanActivity.class).setup().get();
        // The photo button must start a GET_CONTENT chooser; the picked URI is then fed back as
        // its OK result, which runs the scanner's result handling.
        scan.findViewById(R.id.capture_scan_photo).performClick();
        Intent chooser = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(scan).receiveResult(chooser, android.app.Activity.RESULT_OK,
                new Intent().setData(picked));
        return scan;
    }

    private static Intent next(QRcodeScanActivity scan) throws Exception {
        // Waits for the next started intent that is not the main screen, since the main screen may
        // also be started.
        return StandIn.awaitNext(scan, next -> !StandIn.isMain(next));
    }

    @Test
    public void myCodeOfOneUserPickedByAnotherOpensTheProfile() throws Exception {
        StandIn.logInAndAwaitMain("bob");
        UserQRCodeCreateActivity mine = Robolectric.buildActivity(UserQRCodeCreateActivity.class).setup().get();
        assertEquals("Bob", ((TextView) mine.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals("bob", ((TextView) mine.findViewById(R.id.tv_user_tt)).getText().toString());
        // Bob's own code screen shows his name and account, and the bitmap it draws is the code
        // alice will scan.
        Bitmap code = ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.image_qrcode_user)).getDrawable()).getBitmap();

        // currentUser is reset to an empty packet before alice logs in.
        AppConfig.currentUser = new UserInfoPacket();
        StandIn.logInAndAwaitMain("alice");
        Intent open = next(pick(code));
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        // The profile fills in bob's name from the server, so it is polled.
        StandIn.await(() -> ((TextView) profile.findViewById(R.id.txtprofilename)).getText().toString().equals("Bob"));
        assertEquals("bob", ((TextView) profile.findViewById(R.id.txtprofilenum)).getText().toString());
    }

    @Test
    public void teamCodeOpensJoinScreenAndOtherLinkOpensBrowser() throws Exception {
        StandIn.logInAndAwaitMain("alice");
        // An app link with a=t sends v as the teamid extra; a plain http link opens the browser
        // screen with that url.
        Intent join = next(pick(AppConfig.qrcodeUrl + "?a=t&v=77&m=10001"));
        assertEquals(ApplyforTeamQrActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("77", join.getStringExtra("teamid"));
        Intent browser = next(pick("http://www.example.com/page"));
        assertEquals(MyWebBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://www.example.com/page", browser.getStringExtra("url"));
    }

    @Test
    public void anImageFromAPickerWithoutFilePathsIsScanned() throws Exception {
        StandIn.logInAndAwaitMain("alice");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        QRCodeUtil.createQRImage("http://www.example.com/page", 300, 300, null, null).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The documents authority has no Gallery behind it and only a registered input stream, so
        // the scan must work from the stream with no DATA path.
        Uri document = Uri.parse("content://documents/image/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(document,
                new ByteArrayInputStream(png.toByteArray()));
        assertEquals("http://www.example.com/page", next(pick(document)).getStringExtra("url"));
    }

    @Test
    public void unknownOrUnreadableCodesAreRefused() throws Exception {
        StandIn.logInAndAwaitMain("alice");
        // An app link with an unknown a value gives the parse-failed toast.
        pick(AppConfig.qrcodeUrl + "?a=u&v=0&m=0");
        StandIn.await(() -> "解析失败！".equals(ShadowToast.getTextOfLatestToast()));
        pick("ftp://example.com/file");
        // Waiting for a count of 2 proves that the ftp link raised a new parse-failed toast rather
        // than the first one still being read.
        StandIn.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("解析失败！", ShadowToast.getTextOfLatestToast());
        // A blank bitmap holds no code, so the failure is the image-decoding toast.
        pick(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        StandIn.await(() -> "解析图片失败".equals(ShadowToast.getTextOfLatestToast()));
        // the app's own links that lack a part are passed over
        for (String cut : new String[] {"?a=c", "?a", "?a=c&v"}) {
            // Called directly with no assertion, so each cut link only has to be handled without
            // throwing.
            QRcodeScanActivity.handleScanResult(AppConfig.mainBase + cut, RuntimeEnvironment.getApplication());
        }
    }
}
