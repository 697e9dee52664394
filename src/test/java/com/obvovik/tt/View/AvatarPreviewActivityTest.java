/*
 * Walks the own-avatar flow. AvatarPreviewActivity first shows the bitmap passed in its intent,
 * then the more menu's album item starts a gallery pick and the picked image is sent to a crop
 * intent. The cropped file is shown, uploaded and cached, and an avatar-update broadcast goes out.
 * ProfileAvatarPrevActivity is then opened for alice with the token from a user search and is
 * expected to download the new image. The images are told apart only by bitmap width: 8 from the
 * extra, 64 picked and 48 cropped.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ItemData;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.utils.StoragePaths;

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
import org.robolectric.shadows.ShadowActivity;

import standin.server.StandInServer;

/** The own avatar (pick, crop, upload over SOAP P3009), found by a search, and its large view, downloaded. */
@RunWith(RobolectricTestRunner.class)
public class AvatarPreviewActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
    }

    @After
    public void tearDown() {
        StandIn.stopChatAndServer(server);
    }

    private void login() throws Exception {
        Activity login = StandIn.logIn("alice");
        AppConfig.currentActivity = login; // MessageStore's timer stops the chat while no main screen is set
        // Login counts as complete once the login screen has started its next activity; the test
        // never builds that activity.
        StandIn.await(() -> shadowOf(login).peekNextStartedActivity() != null);
    }

    /**
     * Encodes a blank square ARGB bitmap of the given side as lossless PNG bytes.
     */
    private static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Width of the bitmap in the avatar preview view; throws ClassCastException if the drawable is
     * not a BitmapDrawable.
     */
    private static int shownWidth(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.avatar_preview)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void aPickedAndCroppedAvatarIsUploadedAndShownAndAContactsLargeAvatarIsDownloaded() throws Exception {
        login();
        AvatarPreviewActivity preview = Robolectric.buildActivity(AvatarPreviewActivity.class,
                new Intent().putExtra("bitmap", png(8))).setup().get();
        assertEquals(8, shownWidth(preview));
        preview.findViewById(R.id.navmore).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.re_selectalbums).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(preview).getNextStartedActivityForResult();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        java.nio.file.Files.write(picked.toPath(), png(64));
        shadowOf(preview).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop result carries no data, so the activity reads tempphoto.jpg. Writing a 48-pixel
        // image there first means a shown width of 48, not the picked 64, proves the cropped file
        // was used.
        try (FileOutputStream out = new FileOutputStream(StoragePaths.getRootFilePath("tempphoto.jpg"))) {
            Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(preview).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertEquals(48, shownWidth(preview));
        File cached = new File(StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE, "alice"));
        // Polls until alice's cached icon file has been written by the upload step.
        StandIn.await(cached::exists);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.obvovik.USER_AVATAR_UPDATE".equals(i.getAction())));

        ChatItem item = new ChatItem();
        item.contact.avatar = png(8);
        item.contact.userInfo.account = "alice";
        // The token is the key of the first search result for alice.
        item.contact.userInfo.token = ((ItemData) StandIn.searchUsers("alice").getAdapter().getItem(0)).key;
        Activity profile = Robolectric.buildActivity(ProfileAvatarPrevActivity.class,
                new Intent().putExtra("profileavatar", item)).setup().get();
        // The profile screen starts with the 8-pixel avatar from the item; a width of 48 shows it
        // was replaced by the image uploaded above.
        StandIn.await(() -> shownWidth(profile) == 48);
    }
}
