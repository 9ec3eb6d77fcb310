/*
 * Handles broadcasts from alarms armed by AlarmStore. It reads the key, creating versionCode and
 * request code from the extras. If the versionCode differs from the running app's, it asks
 * AlarmStore to cancel that alarm. Otherwise it finds the alarm, skips daily alarms whose last
 * notification was shown, and for action "alarm_notification" posts a notification that opens
 * NotificationIntermediateActivity, sends a tracker event, records the time under the alarm key
 * and prunes expired one-time alarms.
 */
package jp.co.obraria.app.android.lib.schedulednotification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.obraria.app.android.lib.commons.tracker.TrackerWrapper;

public class AlarmReceiver extends BroadcastReceiver {
	
	private final String TAG = "AlarmReceiver";

	private Notification mNotification;
	private NotificationManager mNotificationManager;
	private PendingIntent mPendingIntent;
	private Intent mIntent;
	
	@Override
	@SuppressLint("ParserError") 
	public void onReceive(Context context, Intent intent) {
		String timeStamp = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(System.currentTimeMillis()));
		String action = intent.getAction();
		
		// These defaults apply when there are no extras: versionCode 0 mismatches any nonzero
		// current code, so such an intent takes the cancel path with an empty key.
		String key = "";
		int createdAppVerCode = 0;
		int requestCode = 0;
		
		Bundle extras = intent.getExtras();
		if(extras != null){
			key = extras.getString(Alarm.ALARM_KEY);
			createdAppVerCode = extras.getInt(Alarm.ALARM_CREATED_VERSION_CODE);
			requestCode = extras.getInt(Alarm.ALARM_RC);
		}else {
			Utils.e(TAG, "unable to get intent extras");
		}
		if(createdAppVerCode != Utils.getCurrentAppVersionCode(context)) {
			Utils.d("intent is created by old versionCode: " + createdAppVerCode + ", key = " + key + "request code = " + requestCode + " will be cancelled.");
			AlarmStore.getInstance(context).cancelAlarmFromPreviousVersion(key, createdAppVerCode, requestCode);
		}else {
			Utils.d("intent is from current version");
			// The result is null when no stored alarm has this key, for example after it was
			// removed as expired.
			Alarm alarm = AlarmStore.getInstance(context).getAlarm(key);
			if(alarm == null) {
				Utils.e(TAG, "no Alarm found with key = " + key + ", createdAppVerCode = " + createdAppVerCode); 
				return;
			}
			
			// daily alarm: skip when the previous notification has already been shown
			if(alarm.getType().equals(Alarm.TYPE_REPEATING) && alarm.getIntervalMillis() == 86400000L) {
				Utils.d("found 一日一回のアラーム" + alarm);
				if(Utils.wasLastNotificationShown(context, alarm)) {
					Utils.d("前回の通知が表示されたことがあるので、スキップします");
					return;
				}
			}
			
			Utils.d("AlarmReceiver.onReceive() " + timeStamp + ", desc = " + alarm.getNotificationDescription() + ", intent = " + intent);
			// Any other action is only logged and shows nothing.
			if("alarm_notification".equals(action)) {
				mIntent = new Intent(context, NotificationIntermediateActivity.class);	
				mIntent.putExtra(NotificationIntermediateActivity.EXTRA_ALARM_DESC, alarm.getNotificationDescription());
				mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// getIdentifier returns 0 if the app has no drawable named "ic_launcher".
				int resId = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
				mNotification = new Notification(resId, alarm.getNotificationDescription(), System.currentTimeMillis());		
				// Each alarm's own request code gives each notification its own PendingIntent and
				// description.
				mPendingIntent = PendingIntent.getActivity(context, alarm.getRequestCode(), mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mNotification.setLatestEventInfo(context, Utils.getApplicationName(), alarm.getNotificationDescription(), mPendingIntent);	
				// Plain assignment replaces any other flags, leaving only auto-cancel, so tapping
				// the notification dismisses it.
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				TrackerWrapper.init(context.getApplicationContext());
				TrackerWrapper.sendEvent("local notification", "表示", alarm.getNotificationDescription() + " received at " + timeStamp, 1L);
				// The id is the request code, so a later firing of the same alarm replaces its
				// earlier notification instead of adding another.
				mNotificationManager.notify(alarm.getRequestCode(), mNotification);
				// The current time is stored under the alarm key in this package's preferences;
				// commit writes it synchronously before continuing.
				context.getSharedPreferences("jp.co.obraria.app.android.lib.schedulednotification", Context.MODE_PRIVATE)
						.edit()
						.putLong(key, System.currentTimeMillis())
						.commit();
				
				// An alarm whose trigger time is now earlier than the current time is dropped here
				// if it is one-time.
				AlarmStore.getInstance(context).removeExpiredOneTimeAlarms();
			}
		}
	}
}
