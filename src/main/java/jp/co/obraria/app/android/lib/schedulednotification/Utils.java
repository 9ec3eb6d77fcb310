/*
 * Static helpers shared by the notification library: debug-gated logging, app name and version
 * lookups, upgrade detection persisted in SharedPreferences, an MD5 hex string, and a check of
 * whether an alarm's notification was shown since the same time yesterday. setContext must run
 * first. getApplicationName reads mContext, and logging stays silent until setContext sets
 * isDebuggable.
 */
package jp.co.obraria.app.android.lib.schedulednotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class Utils
{
	/**
	 * Stays false until setContext runs, so every log call before that is dropped.
	 */
	private static boolean isDebuggable = false;
	private static String TAG = "CYSNL";
	private static Context mContext;
	
	public static void d(String message)
	{
		if(isDebuggable) {
			Log.d(TAG, getMethodName() + message);
		}
	}
	
	public static void d(String tag, String message)
	{
		if(isDebuggable) {
			Log.d(tag, getMethodName() + message);
		}
	}
	
	public static void e(String message)
	{
		if(isDebuggable)
			Log.e(TAG, message);
	}
	
	public static void e(String tag, String message)
	{
		if(isDebuggable) {
			// The exception is never thrown; it only attaches the current stack trace to the log
			// entry.
			Exception exception = new Exception();
			Log.e(tag, message, exception);
		}
	}
	
	/**
	 * アプリケーション名を返すメソッド
	 * @return アプリケーション名
	 */
	public static String getApplicationName() {
		// Fallback label returned when the package lookup fails.
		String applicationName = "お知らせ";
		PackageManager manager = mContext.getPackageManager();
	    ApplicationInfo info = null;
	    try {
	        info = manager.getApplicationInfo( mContext.getPackageName(), 0);
	    } catch ( PackageManager.NameNotFoundException e ) {
	        info = null;
	    }
	    if( info != null ) {
	        // アプリケーション名を取り出す
	        applicationName = (String) manager.getApplicationLabel( info );
	    }
	    return applicationName;
	}
	
	public static int getCurrentAppVersionCode(Context context)
	{
		// Stays -1 when the package cannot be found.
		int versionCode = -1;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public static String getMethodName()
	{
		// Takes a fixed frame of the current stack, counting the frames of the stack-trace call
		// itself, this method and the d overload above the caller. The name is only meaningful
		// when reached through d.
		return "#" + Thread.currentThread().getStackTrace()[4].getMethodName() + "() ";
	}
	
	public static boolean isAppUpgraded(Context context)
	{
		int lastVersionCode = -2;
		boolean isUpgraded = false;
		
		// アップグレード判定
		int currentVersionCode = getCurrentAppVersionCode(context);
		// The default of -2 sits below every value getCurrentAppVersionCode returns, so a first
		// run counts as upgraded. Example: stored 5 and current 6 gives true and stores 6; stored
		// 6 and current 6 gives false.
		lastVersionCode = context.getSharedPreferences(Utils.class.getName(), Context.MODE_PRIVATE).getInt("appVersion", -2);
		
		if(currentVersionCode > lastVersionCode || currentVersionCode == -1) {
			// commit writes synchronously, so the stored version is in place before the method
			// returns.
			context.getSharedPreferences(Utils.class.getName(), Context.MODE_PRIVATE).edit().putInt("appVersion", currentVersionCode).commit();
			isUpgraded = true;
		}
		
		return isUpgraded;
	}
	
	public static String md5(String string)  {
		String encodeStr = "";
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // getBytes uses the platform default charset, so non-ASCII input hashes depend on it.
            md5.update(string.getBytes());
            byte[] digest = md5.digest();

            StringBuffer md5Str = new StringBuffer();
            for(int i=0; i<digest.length; i++){
                // toHexString does not pad, so a byte such as 0x0A becomes "a" and the result can
                // be shorter than 32 characters.
                md5Str.append(Integer.toHexString(digest[i] & 0xFF));
            }
            encodeStr = md5Str.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // The empty string is returned when MD5 is unavailable.
            e.printStackTrace();
        }
		return encodeStr;
	}
	
	public static void setContext(Context context) {
		mContext = context;
		
		// Reads the debuggable flag of the installed app, so logging follows how the build was
		// packaged.
		isDebuggable = (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}
	
	/**
	 * 該当アラームIDの通知が直前（今日か、昨日の同じ時間帯）に表示されたか否かを判定するメソッド
	 * 
	 * @return true: 直前に表示された / false: 直前に表示されていない（あるいは今日初めての表示）
	 */
	public static boolean wasLastNotificationShown(Context context, Alarm alarm)
	{
		SharedPreferences pref = context.getSharedPreferences("jp.co.obraria.app.android.lib.schedulednotification", Context.MODE_PRIVATE);
		// A missing key yields 0, which is earlier than any lastAlarm, so an alarm never recorded
		// returns false.
		long lastShown = pref.getLong(alarm.getKey(), 0);  // 前回表示された時間
		
		// 今日の予定アラーム時間から時刻を抜き出す
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(alarm.getTriggerAtMillis());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		Utils.d("時間: hour = " + hour + ", minute = " + minute);
		
		// 昨日の予定アラーム時間を算出
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		// Keeps today's date and the current seconds, puts in the alarm's hour and minute, then
		// goes back a fixed 24 hours. Example: an alarm at 08:30 gives yesterday 08:30, so a
		// lastShown of yesterday 09:00 returns true.
		long lastAlarm = calendar.getTimeInMillis() - (24L * 60L * 60L * 1000L);
		
		// 前回表示された時間が、「昨日」の予定アラーム時間よりも後かどうか判定
		Utils.d("前回表示された時間: lastShown = " + lastShown + ", 前回予定アラーム時間: lastAlarm = " + lastAlarm);
		return (lastShown > lastAlarm) ? true : false;
	}

}
