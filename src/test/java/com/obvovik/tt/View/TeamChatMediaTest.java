/*
 * Each test logs alice into the app against the local server from StandIn.resetAndStart. Through
 * TeamPeer she creates a team with bob and carol, and the test then drives the team chat screen's
 * views under Robolectric. Outgoing media are checked from two sides. One is alice's table
 * sl_teammessage, read afresh by rows() and last(). The other is what bob pulls from the unread
 * URL, which bobGot keeps in a single buffer. Incoming media come from bob uploading over
 * multipart HTTP and sending over UDP, and are read back through the chat list's adapter.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.obvovik.tt.View.TeamPeer.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.StandIn;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.utils.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.server.StandInServer;

/** Team chat with faces, photos, files and voice, and the team avatar; bob acts through raw clients. */
@RunWith(RobolectricTestRunner.class)
public class TeamChatMediaTest {
    /**
     * Started fresh in setUp and stopped last in tearDown, so each test talks to its own server.
     */
    private StandInServer server;
    /** What bob has been handed of the team messages so far (the server hands each once). */
    private final StringBuilder bobGot = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        server = StandIn.resetAndStart();
        // Clears AppConfig.teamService and TeamChatManager's static instance, so login builds a
        // new team service instead of reusing one tied to the previous test's server.
        resetTeamService();
    }

    @After
    public void tearDown() {
        // The null checks cover tests that fail before login has created the services; both
        // services are stopped before the server goes down.
        if (AppConfig.teamService != null) AppConfig.teamService.stopTeamChat();
        if (AppConfig.chatService != null) AppConfig.chatService.stopChat();
        server.stop();
    }


    /** Whether bob has got a team message with all the parts (content comes HTML-escaped). */
    private boolean bobGot(String... parts) {
        try {
            // Each call appends only what arrived since the previous poll; the key is md5 of "bob"
            // plus md5 of his password, the same hash the upload token uses.
            bobGot.append(bob(AppConfig.unreadUrl, "key=" + md5("bob" + md5("123456")) + "&type=t", AppConfig.unreadKey));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The response is JSON, so quotes inside content arrive as \"; dropping every backslash
        // and splitting on {"tmessages" gives one chunk per returned batch, and all parts must sit
        // in one chunk, e.g. "type":"300" together with its text.
        for (String message : bobGot.toString().replace("\\", "").split("\\{\"tmessages\"")) {
            if (Arrays.stream(parts).allMatch(message::contains)) return true;
        }
        return false;
    }

    /** bob uploads a file as the app does (multipart, Source=APP, Token); returns the server's path of it. */
    private static String bobUploads(String name, byte[] data) throws Exception {
        // md5 over bob, his password hash, a fixed tag and the current minute in seconds: at
        // 125,000 ms, 125000/60000 = 2, times 60 = 120, so any token made within the same minute
        // is the same.
        String token = "bob|" + md5("bob" + md5("123456") + "tt-web-content" + System.currentTimeMillis() / 60000 * 60);
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.msgFileUploadUrl).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Source and Token go as plain form fields ahead of the file part, each framed by the XX
        // boundary.
        for (String[] field : new String[][] {{"Source", "APP"}, {"Token", token}}) {
            body.write(("--XX\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes());
        }
        body.write(("--XX\r\nContent-Disposition: form-data; name=\"RequestBinData\"; filename=\"" + name + "\"\r\n\r\n").getBytes());
        body.write(data);
        // The closing boundary with its trailing -- ends the multipart body.
        body.write("\r\n--XX--\r\n".getBytes());
        c.getOutputStream().write(body.toByteArray());
        // The reply is decoded as GB2312, and its ResponseData is the stored path that bob then
        // puts in his message's url.
        return new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), GB2312)).getString("ResponseData");
    }

    /** alice's stored team messages: "readed,recvflag,shouldwait,msgtype,content" oldest first. */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Opens alice's database file on every call, so each call sees rows committed since the
        // previous one.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                StoragePaths.getDataDbPath("alice"), null);
        android.database.Cursor c = db.rawQuery("SELECT readed, recvflag, shouldwait, msgtype, content FROM sl_teammessage ORDER BY id", null);
        while (c.moveToNext()) rows.add(c.getInt(0) + "," + c.getInt(1) + "," + c.getInt(2) + "," + c.getInt(3) + "," + c.getString(4));
        c.close();
        db.close();
        return rows;
    }

    private static String last() {
        List<String> rows = rows();
        // An empty table gives "", so startsWith and contains checks just fail and await retries
        // instead of throwing.
        return rows.isEmpty() ? "" : rows.get(rows.size() - 1);
    }

    private static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank size-by-size bitmap; later checks read the width back to tell which image
        // reached a view.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static File file(String name, byte[] data) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** The chat bar's panel of the button (faces or more) shows; its first grid page. */
    private static android.widget.GridView panel(Activity chat, int button) {
        chat.findViewById(button).performClick();
        // Moves the main looper's clock on, so work posted by the click has run before the pager
        // is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        android.view.ViewGroup pager = chat.findViewById(R.id.vp_contains);
        // Returns the first GridView child of the pager, which is the panel's first page; if the
        // click showed none, the test fails with AssertionError.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof android.widget.GridView) return (android.widget.GridView) pager.getChildAt(i);
        }
        throw new AssertionError("no panel");
    }

    /** Taps an item of the more panel (0 gallery, 2 file) and answers the picker with the file. */
    private static void pick(Activity chat, int item, File file) {
        // Opens the more panel, then taps the button inside the chosen grid cell.
        panel(chat, R.id.btn_more).getChildAt(item).findViewById(R.id.messageFunctionBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        // The picker the tap started is answered with RESULT_OK and a file Uri, which runs the
        // activity's result handling at once.
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
    }

    @Test
    public void aFaceIsSentIntoTheTeam() throws Exception {
        login(server);
        ChatTeamActivity chat = createTeam();
        ((EditText) chat.findViewById(R.id.et_sendmessage)).append("hi ");
        panel(chat, R.id.iv_emoticons_normal).performItemClick(null, 0, 0);
        chat.findViewById(R.id.btn_send).performClick();
        // Checked without await: the row is expected as soon as send is clicked, before the server
        // round trip.
        assertTrue(last().endsWith(",300,hi [微笑]"));
        StandIn.await(() -> bobGot("\"type\":\"300\"", "hi [微笑]"));
        // The leading 1 (readed) is awaited on its own because it follows the server round trip.
        StandIn.await(() -> last().startsWith("1,0,0,300,"));
    }

    @Test
    public void aFileAndAPhotoAreStoredUploadedThenSent() throws Exception {
        login(server);
        ChatTeamActivity chat = createTeam();
        pick(chat, 2, file("notes.txt", "twelve bytes".getBytes()));
        // Right after the pick, the row holds only the file name, with shouldwait 2.
        assertTrue(last().startsWith("0,0,2,330,notes.txt"));
        // bob's copy carries the JSON content with quotes as &quot;; filesize 12 matches the
        // twelve bytes written, and chat/ begins the server path.
        StandIn.await(() -> bobGot("\"type\":\"330\"", "notes.txt", "filesize&quot;:12", "chat/"));
        // Once sent, the stored content has become a JSON object, hence the {.
        StandIn.await(() -> last().startsWith("1,0,0,330,{"));

        pick(chat, 0, file("photo.png", png(8)));
        // contains rather than startsWith, since the photo's row goes through states other than
        // the file's.
        StandIn.await(() -> last().contains(",331,"));
        StandIn.await(() -> bobGot("\"type\":\"331\"", "url&quot;:&quot;chat/"));
        StandIn.await(() -> last().startsWith("1,0,0,331,{"));
    }

    @Test
    public void aFailedUploadIsRetriedInTheBackground() throws Exception {
        login(server);
        ChatTeamActivity chat = createTeam();
        String uploadUrl = AppConfig.msgFileUploadUrl;
        // An address with no upload service behind it makes the first upload fail.
        AppConfig.msgFileUploadUrl = "http://127.0.0.1:1/upload";
        pick(chat, 2, file("notes.txt", "twelve bytes".getBytes()));
        // A failed upload leaves the bare file name with shouldwait 1.
        StandIn.await(() -> last().startsWith("0,0,1,330,notes.txt"));
        assertEquals("文件传输失败", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Putting the URL back lets the background retry succeed; the row then holds the JSON
        // content with shouldwait 0 and readed still 0.
        AppConfig.msgFileUploadUrl = uploadUrl;
        StandIn.await(() -> last().startsWith("0,0,0,330,{\"filename\":\"notes.txt\""));
        BooleanSupplier sent = () -> bobGot("\"type\":\"330\"", "filename&quot;:&quot;notes.txt&quot;", "chat/");
        try {
            // StandIn.await is bounded and throws AssertionError, so the second call gives the
            // delayed resend a further full wait.
            StandIn.await(sent);
        } catch (AssertionError e) { // the resend waits until the message is ten seconds old
            StandIn.await(sent);
        }
    }

    @Test
    public void aVoiceClipIsRecordedUploadedThenSent() throws Exception {
        login(server);
        ChatTeamActivity chat = createTeam();
        // Granted before the press, so the recording path is not held up by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.btn_set_mode_voice).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        android.view.View speak = chat.findViewById(R.id.btn_press_to_speak);
        // ACTION_DOWN starts the clip; the view's filePath field then names the file the recorder
        // writes to.
        speak.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        // the microphone: the recorder's output file gets the clip
        java.lang.reflect.Field path = speak.getClass().getDeclaredField("filePath");
        path.setAccessible(true);
        Files.write(java.nio.file.Paths.get((String) path.get(speak)), "#!AMR\n".getBytes());
        // Three seconds of main-looper time pass between press and release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        speak.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        // The upload and the send follow the release with no further input.
        StandIn.await(() -> bobGot("\"type\":\"332\"", "url&quot;:&quot;chat/", "filesize&quot;:3"));
        StandIn.await(() -> last().startsWith("1,0,0,332,{"));
    }

    @Test
    public void aPhotoAndAFileFromBobShowInTheTeamChat() throws Exception {
        login(server);
        ChatTeamActivity chat = createTeam();
        int team = teamId(chat);
        // A real 16-pixel PNG, so the photo row can load it from the returned server path.
        String photo = bobUploads("p.png", png(16));
        bobSends(team, 331, "{\"filename\":\"p.png\",\"filesize\":3,\"url\":\"" + photo + "\"}", 0, "");
        // This url is never uploaded; only the file name is checked on this row.
        bobSends(team, 330, "{\"filename\":\"notes.txt\",\"filesize\":12,\"url\":\"chat/9/notes.txt\"}", 0, "");
        ListView list = chat.findViewById(R.id.chatlist);
        // Three rows: the team notice, the photo and the file, in that order, hence indexes 1 and
        // 2 below.
        awaitTimed(() -> list.getAdapter().getCount() == 3); // after the notice of the new team
        android.widget.FrameLayout parent = new android.widget.FrameLayout(chat);
        // getView with a throwaway parent builds a fresh row; the ImageView is kept and polled
        // because its bitmap arrives later.
        ImageView shown = list.getAdapter().getView(1, null, parent).findViewById(R.id.iv_photo);
        // Width 16 tells bob's uploaded image apart from any placeholder.
        awaitTimed(() -> shown.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 16);
        TextView name = list.getAdapter().getView(2, null, parent).findViewById(R.id.tv_file_name);
        assertEquals("notes.txt", name.getText().toString());
        // A received file is stored with readed 1 and recvflag 1.
        assertTrue(rows().stream().anyMatch(r -> r.startsWith("1,1,") && r.contains(",330,")));
    }

    @Test
    public void theOwnerSetsTheTeamAvatarForEveryMember() throws Exception {
        login(server);
        ChatTeamActivity chat = createTeam();
        int team = teamId(chat);
        chat.findViewById(R.id.navmore).performClick();
        // awaitNext yields the Intent the click started, and open turns it into a live activity.
        ChatRoomSettingActivity settings = open(ChatRoomSettingActivity.class, StandIn.awaitNext(chat));
        settings.findViewById(R.id.iv_group_avatar).performClick();
        AvatarPreviewActivity preview = open(AvatarPreviewActivity.class, StandIn.awaitNext(settings));
        assertEquals("群聊头像", ((TextView) preview.findViewById(R.id.txtTitle)).getText().toString());
        preview.findViewById(R.id.navmore).performClick();
        // The preview's menu shows as a popup window, and re_selectalbums in it starts the gallery
        // pick.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.re_selectalbums).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(preview).getNextStartedActivityForResult();
        shadowOf(preview).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(file("picked.png", png(64)))));
        // Answering the gallery starts a crop request; its output file tempphoto.jpg is written
        // before the crop is answered with an empty Intent.
        ShadowActivity.IntentForResult crop = shadowOf(preview).getNextStartedActivityForResult();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(StoragePaths.getRootFilePath("tempphoto.jpg"))) {
            Bitmap.createBitmap(48, 48, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(preview).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        ImageView avatar = settings.findViewById(R.id.iv_group_avatar);
        // The settings avatar is awaited at width 64, the picked image's size, not the 48 of the
        // cropped JPEG.
        awaitTimed(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64);
        // bob's own team list must show the new avatar path under /files/team/<id>/.
        String teams = bob(AppConfig.teamsUrl, "", AppConfig.teamsKey);
        // The team's element runs from its opening tag up to the first />.
        String mine = teams.substring(teams.indexOf("<team id=\"" + team + "\"")).split("/>")[0];
        assertTrue(mine, mine.contains("/files/team/" + team + "/"));
    }
}
