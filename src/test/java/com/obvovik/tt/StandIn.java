package com.obvovik.tt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvovik.tt.model.AppConfig;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** Starts the stand-in server on free ports and points the app's settings at it. */
public final class StandIn {

    public static StandInServer start() throws IOException {
        return start(new Properties());
    }

    /** The same, with server settings (e.g. latestVersion, webAppVersion) given over those shipped. */
    public static StandInServer start(Properties overrides) throws IOException {
        Properties app = StandInServer.load("src/main/assets/appconfig.properties");
        Properties settings = StandInServer.load("stubs/standin/server/server.properties");
        for (String key : new String[] {"loginPort", "dataPort", "chatPort", "teamPort", "udpPort", "httpPort"}) {
            settings.setProperty(key, "0");
        }
        settings.putAll(overrides);
        StandInServer server = new StandInServer("127.0.0.1", settings);
        server.addAccounts(StandInServer.load("stubs/standin/server/accounts.txt"));
        server.start();
        app.setProperty("loginPort", String.valueOf(server.getLoginPort()));
        app.setProperty("chatPort", String.valueOf(server.getDataPort()));
        app.setProperty("filePort", String.valueOf(server.getChatPort()));
        app.setProperty("pushPort", String.valueOf(server.getTeamPort()));
        app.setProperty("webPort", String.valueOf(server.getUdpPort()));
        for (Map.Entry<Object, Object> entry : app.entrySet()) {
            entry.setValue(entry.getValue().toString().replace(":7080/", ":" + server.getHttpPort() + "/"));
        }
        AppConfig.load(app);
        AppConfig.getInstance().syncUrlsToService();
        return server;
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private StandIn() {
    }
}
