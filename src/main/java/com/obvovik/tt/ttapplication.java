package com.obvovik.tt;

import android.app.Application;
import android.content.Context;

import com.obvovik.jsapi.core.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application: takes the server settings at start and holds the screen's scale factors.
 */
public class ttapplication extends Application {

	// px = n * BASE_DENSITY * scaleX (or scaleY, scaleAverage)
	public static float BASE_DENSITY = 1.0F;
	public static float scaleX = 1.0F;
	public static float scaleY = 1.0F;
	public static float scaleAverage = 1.0F;
	public static float screenWidth = 480.0F;
	public static float screenHeight = 800.0F;
	public static float scale = 1.0F;
	public static float density = 1.0F;
	public static float textScale = 1.0F;
	// Seconds at which the Home key was pressed; 0 when it was not
	public static int startTime = 0;
	public static boolean initialized = false;

	@Override
	public void onCreate() {
		super.onCreate();
		Properties props = new Properties();
		// The settings must be read before anything uses AppConfig's hosts and URLs. A missing
		// asset stops the app with IllegalStateException.
		try (InputStream in = getAssets().open("appconfig.properties")) {
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		com.obvovik.tt.model.AppConfig.load(props);
		// This must run after load, which fills the web settings it copies into Urls.
		com.obvovik.tt.model.AppConfig.getInstance().syncUrlsToService();
	}

	/**
	 * Measures the screen against the design size; returns the smaller of the width and height
	 * ratios.
	 */
	public static float computeScreenScale(Context context) {
		// This AppConfig is the JS bridge's, not com.obvovik.tt.model.AppConfig. Its values are
		// read after initScreenScale; scaleAverage and textScale are left as they are.
		float ratio = AppConfig.initScreenScale(context);
		// BASE_DENSITY and density get the same value.
		BASE_DENSITY = AppConfig.density;
		density = AppConfig.density;
		scaleX = AppConfig.widthScale;
		scaleY = AppConfig.heightScale;
		screenWidth = AppConfig.screenWidth;
		screenHeight = AppConfig.screenHeight;
		scale = AppConfig.scale;
		return ratio;
	}
}
