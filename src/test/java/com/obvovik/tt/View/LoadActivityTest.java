/*
 * Robolectric test of the launcher screen: with external storage reported as mounted and no
 * current activity recorded in AppConfig, LoadActivity shows its splash image, starts
 * LoginActivity once the main looper has advanced half a second, and finishes.
 */
package com.obvovik.tt.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.obvovik.tt.R;
import com.obvovik.tt.model.AppConfig;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The launcher screen (J1). */
@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {

    @Test
    public void theSplashShowsThenTheLoginScreenOpensAfterHalfASecond() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AppConfig.currentActivity is a static field, so it is cleared before the screen is
        // built.
        AppConfig.currentActivity = null;
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        assertNotNull(load.findViewById(R.id.iv_load));
        // 400 ms is short of the delay, so nothing has started yet; the next 100 ms brings the
        // clock to 500 ms, by which point the login screen must be open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadowOf(load).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(load).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(load.isFinishing());
    }
}
