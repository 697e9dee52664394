package com.obvovik.jsapi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obvovik.tt.StandIn;
import com.obvovik.tt.View.MainActivity;
import com.obvovik.tt.View.MyWebBrowserActivity;
import com.obvovik.utils.FileUtils;
import com.obvovik.utils.StoragePaths;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** The bundled web app: unpacked on first start, replaced by a newer version from the server. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("webAppVersion", "1.0.1.0"); // the server offers web app 1.0.1.0
        server = StandIn.resetAndStart(settings);
        AppConfig.enabled = false;
        // first start: no web app unpacked yet (the app keeps it under the working directory; kept and put back after)
        for (File f : webApp()) {
            kept.put(f, f.exists() ? java.nio.file.Files.readAllBytes(f.toPath()) : null);
            f.delete();
        }
    }

    private final Map<File, byte[]> kept = new java.util.HashMap<>();

    private static File[] webApp() {
        return new File[] {new File(StoragePaths.getVersionFilePath()), new File(StoragePaths.getHtmlDirPath(), "index.html"),
                new File(StoragePaths.getHtmlDirPath(), "ver.txt")};
    }

    @After
    public void tearDown() {
        StandIn.stopChatAndServer(server);
        for (Map.Entry<File, byte[]> e : kept.entrySet()) {
            try {
                if (e.getValue() == null) e.getKey().delete();
                else java.nio.file.Files.write(e.getKey().toPath(), e.getValue());
            } catch (java.io.IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    @Test
    public void bundledWebAppIsUnpackedThenReplacedByTheServersNewerOne() throws Exception {
        Robolectric.buildActivity(MainActivity.class, StandIn.logInAndAwaitMain("alice")).setup();
        File index = new File(StoragePaths.getHtmlDirPath(), "index.html");
        StandIn.await(() -> "1.0.0.0".equals(FileUtils.readFile(StoragePaths.getVersionFilePath()).trim()) && index.exists());

        Intent page = new Intent(RuntimeEnvironment.getApplication(), MyWebBrowserActivity.class)
                .putExtra("url", "index.html").putExtra("title", "Home");
        Robolectric.buildActivity(MyWebBrowserActivity.class, page).setup();
        StandIn.await(() -> "1.0.1.0".equals(FileUtils.readFile(StoragePaths.getVersionFilePath()).trim()));
        assertTrue(FileUtils.readFile(index.getPath()).contains("web app 1.0.1.0"));

        // the next page finds the web app up to date and downloads nothing
        File zip = new File(StoragePaths.getCacheFilePath(StoragePaths.WEBAPP_ZIP, null));
        assertTrue(zip.delete());
        Robolectric.buildActivity(MyWebBrowserActivity.class, page).setup();
        for (int i = 0; i < 25; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(zip.exists());
        assertEquals("1.0.1.0", FileUtils.readFile(StoragePaths.getVersionFilePath()).trim());
    }
}
