// Stand-in for the Umeng share SDK's log helper, called by the app under its obfuscated name
// com.umeng.socialize.utils.g.a(tag, message) (the Umeng SDK is not served here). Hands on to android.util.Log.
package com.umeng.socialize.utils;

import android.util.Log;

public class g {
	public static void a(String tag, String message) {
		Log.d(tag, message);
	}
}
