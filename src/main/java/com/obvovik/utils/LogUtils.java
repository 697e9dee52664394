/*
 * Wraps android.util.Log behind global switches and appends selected messages and crash traces to
 * a text file per day. The three public static flags are mutable shared state, read on every call.
 * LOG_ENABLED gates logcat output, FILE_LOG_ENABLED gates file writes from logInfoAndSave, and
 * CRASH_LOG_ENABLED gates logCrash. Each file write runs on a new thread and ends in the
 * synchronized writeToLogFile, which resolves a dated path through getLogFilePath and appends the
 * text. Because every message gets its own thread, lines from concurrent calls may not appear in
 * call order.
 */
package com.obvovik.utils;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class LogUtils {
	public static final String TAG = "TTLog";

	public static boolean LOG_ENABLED = true; // Log开关
	public static boolean FILE_LOG_ENABLED = true; // 文件Log开关
	public static boolean CRASH_LOG_ENABLED = true; // 记录系统错误Log

	public static void logVerbose(String tag, String msg) {
		if (LOG_ENABLED) {
			Log.v(tag, "--> " + msg);
		}
	}

	public static void logDebug(String tag, String msg) {
		if (LOG_ENABLED) {
			Log.d(tag, "--> " + msg);
		}
	}

	public static void logInfo(String tag, String msg) {
		if (LOG_ENABLED) {
			Log.i(tag, "--> " + msg);
		}
	}

	public static void logWarn(String tag, String msg) {
		if (LOG_ENABLED) {
			Log.w(tag, "--> " + msg);
		}
	}

	public static void logInfoAndSave(final String tag, final String msg) {
		if (LOG_ENABLED) {
			Log.i(tag, "--> " + msg);
		}
		if (FILE_LOG_ENABLED) {
			Thread saveThread = new Thread() {
				@Override
				public void run() {
					// The timestamp is taken when the thread runs, not when logInfoAndSave was
					// called.
					writeToLogFile(getTimestampPrefix() + tag + " --> " + msg + "\n");
				}
			};
			saveThread.start();
		}
	}

	// 记录系统异常
	public static void logCrash(final String tag, final Throwable throwable) {
		if (CRASH_LOG_ENABLED) {
			Thread saveThread = new Thread() {
				@Override
				public void run() {
					// getStackTraceString returns an empty string when any cause is a host-lookup
					// failure, so such crashes are written with an empty body after the tag.
					String crashText = getStackTraceString(throwable);
					writeToLogFile(getTimestampPrefix() + tag + " [CRASH] --> " + crashText + "\n");
				}
			};
			saveThread.start();
		}
	}

	public static String getStackTraceString(Throwable tr) {
		if (tr == null) {
			return "";
		}

		// Skip the stack trace when any cause is an UnknownHostException.
		Throwable t = tr;
		while (t != null) {
			if (t instanceof UnknownHostException) {
				return "";
			}
			t = t.getCause();
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		return sw.toString();
	}

	private static String getTimestampPrefix() {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe, and
		// this method runs on many background threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timestamp = sdf.format(new Date(System.currentTimeMillis()));
		return "[" + timestamp + "] ";
	}

	private static String getDateString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * Synchronizing on the class keeps appends from the background threads from interleaving. The
	 * file is reopened in append mode on every call.
	 */
	public static synchronized void writeToLogFile(String logText) {
		try {
			FileWriter fw = new FileWriter(getLogFilePath(), true);
			fw.write(logText);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getLogFilePath() {
		File rootPath = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			rootPath = Environment.getExternalStorageDirectory();
		}
		File logDir = new File(rootPath + File.separator + TAG);
		if (!logDir.exists()) {
			// mkdir creates only this last level, so its parent must already exist.
			logDir.mkdir();
		}

		// One file per calendar day, named with the yyyy-MM-dd pattern plus .log, so a new file
		// starts at local midnight.
		File logFile = new File(logDir + File.separator + getDateString() + ".log");
		return logFile.toString();
	}
}
