/*
 * Reads device identifiers and the phone number, giving an empty string in place of null or a
 * refused permission.
 */
package com.obvovik.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceUtil {
	// 设备唯一标识(ANDROID_ID)
	public static String getUdid(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	// 本机号码; 无SIM卡、运营商未写入号码或没有权限时返回""
	public static String getMobile(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm.getLine1Number();
			return number == null ? "" : number;
		} catch (SecurityException e) {
			return "";
		}
	}

	// 没有厂商推送服务的设备: 以设备标识作为推送注册ID上报
	public static String getRegistrationId(Context context) {
		// Returns the same value as getUdid, so the push registration ID and the device ID match.
		return getUdid(context);
	}
}
