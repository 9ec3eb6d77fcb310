/*
 * log and d both go to debug, which is the one method that writes.
 */
package jp.co.obraria.utilities;

/**
 * Debug logger (tag, message) over android.util.Log; DebugLog is the same logger under another name.
 */
public class LogUtil {
	public static void debug(String tag, String message) {
		// String.valueOf turns a null message into the text "null".
		android.util.Log.d(tag, String.valueOf(message));
	}

	public static void log(String tag, String message) {
		debug(tag, message);
	}

	public static void d(String tag, String message) {
		debug(tag, message);
	}
}
