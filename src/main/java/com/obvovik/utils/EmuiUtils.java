package com.obvovik.utils;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * 华为emui工具类
 *
 */
public class EmuiUtils {

    /**
     * 获取emui版本号，获取失败时返回4.0
     */
    public static double getEmuiVersion() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            String emuiVersion = (String) get.invoke(c, "ro.build.version.emui");
            if (!TextUtils.isEmpty(emuiVersion)) {
                // Takes the major and minor number after index 10, e.g. "EmotionUI_10.1.0" gives
                // 10.1; a shorter value throws and falls back to 4.0.
                return Double.valueOf(emuiVersion.substring(10).replaceAll("^(\\d+(\\.\\d+)?).*", "$1"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 4.0;
    }

}
