/*
 * Small file logger. initLogDirectory sets a folder under the app's files path, and every public
 * method goes through writeLog, which appends one timestamped line per call. Calls made before
 * initLogDirectory are dropped.
 */
package com.talbeto.fish.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Every message is appended to that day's file in logDirectory; it reaches Logcat only when
 * debugEnabled is true, and it is false here.
 */
public class LogUtils {
	private static boolean debugEnabled = false;
	
	
	private static String logDirectory = null;
	/**
	 * SimpleDateFormat is not thread-safe. Both formatters are used only inside the synchronized
	 * writeLog.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);

	public static void initLogDirectory() {
		LogUtils.logDirectory = FileUtils.getAppFilesPath() + "/Logs";
	}

	private static synchronized void writeLog(char level, String tag, String message) {
		if (logDirectory == null) {
			return;
		}
		File dir = new File(logDirectory);
		dir.mkdirs();
		Date now = new Date();
		// Append mode and a date-based name give one file per day. Each line holds the time, the
		// level letter, the tag and the message, separated by spaces.
		try (FileWriter writer = new FileWriter(new File(dir, dateFormat.format(now) + ".log"), true)) {
			writer.write(dateTimeFormat.format(now) + " " + level + " " + tag + " " + message + "\n");
		} catch (IOException e) {
			// Write failures go to Logcat even when debugEnabled is false.
			Log.e("LogUtils", "writeLog: " + e.getMessage());
		}
	}

	private static void logWithLevel(char level, String message) {
		writeLog(level, "LogUtils", message);
	}

	public static void error(String message) {
		logWithLevel('e', message);
		if (debugEnabled) {
			Log.e("LogUtils", message);
		}
	}

	public static void errorWithTag(String className, String message) {
		// Unlike error, the caller's tag goes into the file as well as into Logcat.
		writeLog('e', className, message);
		if (debugEnabled) {
			Log.e(className, message);
		}
	}

	public static void info(String message) {
		logWithLevel('i', message);
		if (debugEnabled) {
			Log.i("LogUtils", message);
		}
	}

	public static void debug(String message) {
		logWithLevel('d', message);
		if (debugEnabled)
			Log.d("LogUtils", message);
	}

}
