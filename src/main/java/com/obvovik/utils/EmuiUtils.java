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
                // Takes only the character at index 10, e.g. "EmotionUI_5.0" gives 5.0; a shorter
                // value throws and falls back to 4.0.
                return Double.valueOf(emuiVersion.substring(10, 11));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 4.0;
    }

}
