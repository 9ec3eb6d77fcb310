package jp.co.obraria.app.android.lib.schedulednotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

//クラス名：AlarmStore  
//  
//概要：アラーム登録クラス  
//  
//仕組み・処理フロー：
//      (1)JSONのファイルにアラームを保存、管理
public class AlarmStore {
    /**
     * Single process-wide store. It keeps the alarm list in memory, mirrors it to alarms.json, and
     * keeps AlarmManager in step with it.
     */
    private final String TAG = "AlarmStore";
    private final String FILE_NAME = "alarms.json";
    private final int NO_INTERVAL = 0;
    private AlarmJSONSerializer mAlarmJSONSerializer;
    /**
     * Holds Alarm objects only. getAlarms() returns this same list, so callers mutate it in place.
     */
    private ArrayList mAlarms;
    private static AlarmStore sAlarmStore;
    private Context mAppContext;
    
    /**
     * 1) set member variables.
     * 2) create alarmstore from JSON file. (mAlarmJSONSerializer.loadAlarmsFromFile())
     * 3) enable mAlarms.
     * 
     * @param appContext
     */
    private AlarmStore(Context appContext) {
        mAppContext = appContext;
        mAlarmJSONSerializer = new AlarmJSONSerializer(mAppContext, FILE_NAME);
        Utils.setContext(mAppContext);
        Utils.d("AlarmStore iniiation, appContext = " + appContext);
        if(Utils.isAppUpgraded(appContext)) {
            Utils.d("application version upgraded.");
        }
        // Any load failure starts with an empty list, and the next save overwrites the file with
        // it.
        try{
            mAlarms = mAlarmJSONSerializer.loadAlarmsFromFile();
            Utils.d(TAG, "load alarms from file");
        }catch(Exception e) {
            mAlarms = new ArrayList<Alarm>();
            Utils.e(TAG, "Error loading alarms: " + e);
        }
        // Re-arms every enabled alarm so its PendingIntent carries the current versionCode. Alarms
        // that AlarmReceiver cancelled after an upgrade come back here.
        removeExpiredOneTimeAlarms();
        for(Alarm a: (ArrayList<Alarm>)mAlarms) {
            if(a.isIsEnabled()){
                enableAlarm(a);
            }
        }
    }
    
    /**
     * add Alarm to mAlarms.
     * 1)判断triggermillisが経っている場合アラームを登録しない
     * 2)descAのmd5で既存のアラームを探す
     *  2.1)既に繰り返しアラームがある場合は何もしない
     *  2.2)changeable / one timeのアラームがある場合はtriggerを更新
     *  2.3)ない場合は新しく追加
     * 3) enable alarm.
     * 4) save Json file.
     * 
     * @param descA
     * @param descN
     * @param triggerAtMillis
     * @param intervalMillis
     * @param type
     */
    private void addAlarm(String descA, String descN, long triggerAtMillis, long intervalMillis, String type) {
        // 1)判断triggermillisが経っている場合アラームを登録しない
        if(type.equals(Alarm.TYPE_ONE_TIME) && triggerAtMillis < System.currentTimeMillis()) {
            Utils.d(TAG, "Expired Alarm: " + descA + " no need to add");
            return;
        }
        removeExpiredOneTimeAlarms();
        // 2)descAのmd5で既存のアラームを探す
        Alarm alarm = getAlarm(Utils.md5(descA));
        // 2.1)既に繰り返しアラームがある場合は何もしない
        if(alarm != null && alarm.getType().equals(Alarm.TYPE_REPEATING)) {
            Utils.d(TAG, "Alarm: " + descA + " already exists in mAlarms.");
            return;
        }
        // An existing changeable or one-time alarm keeps its request code, notification text and
        // interval; only the trigger time changes.
        if(alarm != null && alarm.getType().equals(Alarm.TYPE_CHANGEABLE)) {
            Utils.d(TAG, "Update Alarm: " + descA + " triggerAtMillis");
            // update
            alarm.setTriggerAtMillis(triggerAtMillis);
        }else if(alarm != null && alarm.getType().equals(Alarm.TYPE_ONE_TIME)) {
            Utils.d(TAG, "Update Alarm: " + descA + " triggerAtMillis");
            // update
            alarm.setTriggerAtMillis(triggerAtMillis);
        }else {
            Utils.d(TAG, "Alarm: " + descA + " not found. Add to mAlarms");
            alarm = new Alarm(descA, descN, triggerAtMillis, intervalMillis, type);
            mAlarms.add(alarm);
        }
        
        // enableAlarm cancels the previous PendingIntent first, so an updated trigger replaces the
        // old schedule instead of adding a second one. An alarm switched off stays off.
        if(alarm.isIsEnabled()) {
            enableAlarm(alarm);
        }
        saveAlarms();
    }
    
    private void cancelAlarm(Alarm alarm) {
        AlarmManager alarmManager = (AlarmManager)mAppContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createPendingIntent(alarm));
    }
    
    /**
     * AlarmManager matches PendingIntents by action, component and request code, not extras.
     * FLAG_CANCEL_CURRENT replaces a matching one so the new extras take effect.
     */
    private PendingIntent createPendingIntent(String key, int createdAppVerCode, int rc) {
        Intent i = new Intent(mAppContext, AlarmReceiver.class);
        i.setAction("alarm_notification");
        i.putExtra(Alarm.ALARM_KEY, key);
        i.putExtra(Alarm.ALARM_CREATED_VERSION_CODE, createdAppVerCode);
        i.putExtra(Alarm.ALARM_RC, rc);
        PendingIntent pi = PendingIntent.getBroadcast(mAppContext, rc, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Utils.d("intent = " + i + "pending intent: " + pi + " has been created, versionCode = " + createdAppVerCode);
        return pi;
    }
    
    private PendingIntent createPendingIntent(Alarm alarm) {
        // Always tags the intent with the current versionCode.
        return createPendingIntent(alarm.getKey(), Utils.getCurrentAppVersionCode(mAppContext), alarm.getRequestCode());
    }
    
    private void enableAlarm(Alarm alarm) {
        // Cancelling first keeps re-enabling from leaving an older schedule active.
        cancelAlarm(alarm);
        
        AlarmManager alarmManager = (AlarmManager)mAppContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = createPendingIntent(alarm);
        Utils.d(TAG, "cancel and add pendingIntent " + pi);
        // Interval 0 means a single alarm. If its time has passed it is left cancelled. A
        // repeating alarm with a past start is set from its next time to come.
        if(alarm.getIntervalMillis() == NO_INTERVAL) {
            if(alarm.getTriggerAtMillis() <= System.currentTimeMillis()) {
                Utils.d(TAG, alarm + " triggerMillis has past no need to set alarm");
                return;
            }
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.getTriggerAtMillis(), pi);
        }else {
            long first = alarm.getTriggerAtMillis();
            while(first <= System.currentTimeMillis()) {
                first += alarm.getIntervalMillis();
            }
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, first, alarm.getIntervalMillis(), pi);
        }
        Utils.d(TAG, alarm + " has been enabled");
    }

    public static AlarmStore getInstance(Context c) {
        // Created on first use from the application context, so it does not hold the passed
        // Activity.
        if(sAlarmStore == null) {
            sAlarmStore = new AlarmStore(c.getApplicationContext());
        }
        return sAlarmStore;
    }
    
    public void cancelAlarmFromPreviousVersion(String key, int createdAppVerCode, int rc) {
        // Rebuilds the old PendingIntent from the values in the received extras so it can be
        // matched and cancelled.
        PendingIntent pi = createPendingIntent(key, createdAppVerCode, rc);
        AlarmManager am = (AlarmManager)mAppContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        // Matching ignores extras, so that also cancelled the alarm armed under the current
        // versionCode: arm it again if it is still on.
        Alarm alarm = getAlarm(key);
        if(alarm != null && alarm.isIsEnabled()) {
            enableAlarm(alarm);
        }
    }
    
    /**
     * To create Alarm whose trigger time is updated when it is created again
     * with the same descA.
     * 
     * @param descA  (appliation setting alarm description), for application internal
     * @param descN  (notification description), notification attention to the user
     * @param triggerAtMillis
     */
    public void createChangeableAlarm(String descA, String descN, long triggerAtMillis) {
        addAlarm(descA, descN, triggerAtMillis, NO_INTERVAL, Alarm.TYPE_CHANGEABLE);
    }
    
    /**
     * create alarm repeating every day at the given time.
     * 
     * @param descA
     * @param descN
     * @param hour
     * @param minute
     */
    public void createEverydayAlarm(String descA, String descN, int hour, int minute) {
        // Seconds and milliseconds are kept from now. For example, at 10:30:45, hour 9 minute 0
        // gives 09:00:45 today. That is not more than 3 s ahead, so it moves to 09:00:45 the next
        // day.
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        long triggerMillis = c.getTimeInMillis();
        if(triggerMillis > now + 3000) {
            Utils.d(TAG, "first alarm will happen today.");
        }else {
            Utils.d(TAG, "first alarm will happen tommorrow");
            // Adds a fixed 86400000 ms, not one calendar day.
            triggerMillis += 86400000L;
        }
        // This exact interval is what AlarmReceiver checks to skip a daily alarm already shown.
        addAlarm(descA, descN, triggerMillis, 86400000L, Alarm.TYPE_REPEATING);
    }
    
    /**
     * create one time alarm.
     * 
     * @param descA
     * @param descN
     * @param triggerAtMillis
     */
    public void createOneTimeAlarm(String descA, String descN, long triggerAtMillis) {
        addAlarm(descA, descN, triggerAtMillis, NO_INTERVAL, Alarm.TYPE_ONE_TIME);
    }
    
    /**
     * create repeating alarm.
     * 
     * @param descA
     * @param descN
     * @param triggerAtMillis
     * @param intervalMillis
     */
    public void createRepeatingAlarm(String descA, String descN, long triggerAtMillis, long intervalMillis) {
        addAlarm(descA, descN, triggerAtMillis, intervalMillis, Alarm.TYPE_REPEATING);
    }

    /**
     * Linear search that returns the first alarm with the key, or null.
     */
    public Alarm getAlarm(String key) {
        for(Alarm a: (ArrayList<Alarm>)mAlarms) {
            if(a.getKey().equals(key)) {
                return a;
            }
        }
        return null;
    }
    
    public ArrayList getAlarms() {
        return mAlarms;
    }
    
    /**
     * Only one-time alarms whose trigger has passed are removed; each is cancelled and the file is
     * saved after every removal.
     */
    public void removeExpiredOneTimeAlarms() {
        
        Iterator iterator = mAlarms.iterator();
        while(iterator.hasNext()) {
            Alarm a = (Alarm)iterator.next();
            if(a.getType().equals(Alarm.TYPE_ONE_TIME) && a.getTriggerAtMillis() < System.currentTimeMillis()) {
                Utils.d(TAG, "found expired one time alarm: " + a + ", try to delete it.");
                cancelAlarm(a);
                iterator.remove();
                saveAlarms();
            }
        }
    }
    
    /**
     * Failures are only logged; callers are not told the file was not written.
     */
    public void saveAlarms() {
        try{
            mAlarmJSONSerializer.saveAlarmsToFile(mAlarms);
            Utils.d(TAG, "alarms saved to file");
        }catch(Exception e) {
            Utils.e(TAG, "Error saving alarms: " +e);
        }
    }
    
    /**
     * 1) find target alarm. update state if find the alarm, error message if not found.
     * 2) enable alarm if enable is true.
     * 3) cancel alarm if enable is false.
     * 
     * @param key
     * @param enable
     */
    public void updateAlarm(String key, boolean enable) {
        // Does not save; the enabled flag is persisted only when saveAlarms runs.
        Alarm alarm = getAlarm(key);
        if(alarm == null) {
            Utils.e(TAG, "unable to find Alarm with key = " + key);
        }else {
            alarm.setIsEnabled(enable);
            if(enable) {
                enableAlarm(alarm);
            }else {
                Utils.d(TAG, "cancel alarm: " + alarm);
                cancelAlarm(alarm);
            }
        }
    }
    
}
