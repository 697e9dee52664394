/*
 * Reports device memory in megabytes in two ways: available memory from the activity manager's
 * memory snapshot, and total memory parsed from the first line of /proc/meminfo.
 */
package com.obvovik.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MemoryUtils {

    //get available memory, unit is MB
    public static long getAvailableMemoryMb(Context context) {
        ActivityManager activityManager = null;
        ActivityManager.MemoryInfo memoryInfo = null;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        // Integer division truncates, so 1610612735 bytes gives 1535 MB.
        return memoryInfo.availMem / (1024 * 1024L); //unit: MB
    }

    //get Total mem
    public static long getTotalMemoryMb(Context context) {
        long totalMemorySize = 0;
        String dir = "/proc/meminfo";  //系统内存信息文件

        // On IOException the size stays 0, so the method returns 0.
        try {
            FileReader fr = new FileReader(dir);
            BufferedReader br = new BufferedReader(fr, 8192);
            String memoryLine = br.readLine();  //read line 1, i.e. Total Memory's info
            String[] array = memoryLine.split("\\s+");

            for (String s : array) {
                // Logs each whitespace-separated token, using the whole line as the log tag.
                Log.i(memoryLine, s + "\t");
            }
            // The first line splits into label, number and unit, so array[1] is the kilobyte
            // count; multiplying by 1024L keeps the product in long, e.g. 3915640 kB becomes bytes
            // and then 3823 MB.
            totalMemorySize = Integer.valueOf(array[1]).intValue() * 1024L;
            br.close();
        } catch (IOException e) {
        }

        return totalMemorySize / (1024 * 1024L); //unit: MB
    }
}
