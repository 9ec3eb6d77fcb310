// Stand-in for the maker's outside analytics wrapper (jp.co.obraria.app.android.lib.commons.tracker):
// nothing is sent anywhere; events are written to the log.
package jp.co.obraria.app.android.lib.commons.tracker;

import android.content.Context;
import android.util.Log;

public class TrackerWrapper {

	private static final String TAG = "TrackerWrapper";

	public static void init(Context context) {
		Log.d(TAG, "init");
	}

	public static void sendEvent(String category, String action, String label, long value) {
		Log.d(TAG, "event: " + category + " / " + action + " / " + label + " / " + value);
	}
}
