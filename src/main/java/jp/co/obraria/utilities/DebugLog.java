/*
 * Both methods pass the tag and message unchanged to LogUtil.debug.
 */
package jp.co.obraria.utilities;

/**
 * The same logger as LogUtil.
 */
public class DebugLog {
	public static void d(String tag, String message) {
		LogUtil.debug(tag, message);
	}

	public static void log(String tag, String message) {
		LogUtil.debug(tag, message);
	}
}
