/*
 * Holds one scheduled notification's settings and converts them to and from a JSONObject. toJSON
 * and the JSONObject constructor use the same eight keys, so a record written by one reads back
 * through the other with the same field values. A newly built alarm starts enabled, takes its
 * request code from the clock and its key from Utils.md5 of the setting description.
 */
package jp.co.obraria.app.android.lib.schedulednotification;

import org.json.JSONException;
import org.json.JSONObject;

public class Alarm {

    private static final String JSON_DESC_N             = "notification";
    private static final String JSON_DESC_S             = "settings";
    private static final String JSON_ENABLED            = "enabled";
    private static final String JSON_INTERVAL           = "interval";
    private static final String JSON_KEY                = "md5";
    private static final String JSON_RC                 = "rc";
    private static final String JSON_TRIGGER_AT         = "trigger";
    private static final String JSON_TYPE               = "type";
    
    /**
     * Extra names shared with other classes: AlarmReceiver reads the key, the creating versionCode
     * and the request code from its intent extras under these names.
     */
    public static final String ALARM_KEY                = "key";
    public static final String ALARM_CREATED_VERSION_CODE = "appVerCode";
    public static final String ALARM_RC                 = "requestCode";
    /**
     * Type strings are compared with equals, so callers must pass exactly one of these values.
     * AlarmReceiver checks for TYPE_REPEATING.
     */
    public static final String TYPE_CHANGEABLE          = "changeable";
    public static final String TYPE_ONE_TIME            = "one time";
    public static final String TYPE_REPEATING           = "repeating";
    
    private String  mKey;
    private String  mSettingDescription;
    private String  mNotificationDescription;
    private String  mType;
    private long    mTriggerAtMillis;
    private long    mIntervalMillis;
    /**
     * AlarmReceiver uses this value both as the notification's PendingIntent request code and as
     * its notification id.
     */
    private int     mRequestCode;
    private boolean mIsEnabled;
    
    /**
     * Create alarm object.
     * 
     * @param descA  setting description, its md5 is used as the key
     * @param descN  notification description
     * @param triggerAtMillis  a trigger time in milliseconds
     * @param intervalMillis  canbe 0(set one time alarm).
     * @param type
     */
    public Alarm(String descA, String descN, long triggerAtMillis, long intervalMillis, String type) {
        mSettingDescription         = descA;
        mNotificationDescription = descN;
        mTriggerAtMillis           = triggerAtMillis;
        mIntervalMillis            = intervalMillis;
        // The cast keeps only the low 32 bits of the time, so the code can be negative; for
        // example, 4294967297L becomes 1. Two alarms created in the same millisecond get the same
        // code.
        mRequestCode               = (int)System.currentTimeMillis();
        mIsEnabled                 = true;
        mKey                       = Utils.md5(descA);
        mType                      = type;
    }

    /**
     * Create Alarm object from json file.
     * 
     * @param json
     * @throws JSONException
     */
    public Alarm(JSONObject json) throws JSONException {
        // Each getter throws JSONException when its key is absent or holds the wrong type, so a
        // record missing any of the eight keys fails as a whole.
        mSettingDescription         = json.getString(JSON_DESC_S);
        mNotificationDescription    = json.getString(JSON_DESC_N);
        mTriggerAtMillis            = json.getLong(JSON_TRIGGER_AT);
        mIntervalMillis             = json.getLong(JSON_INTERVAL);
        mRequestCode                = json.getInt(JSON_RC);
        mIsEnabled                  = json.getBoolean(JSON_ENABLED);
        mKey                        = json.getString(JSON_KEY);
        mType                       = json.getString(JSON_TYPE); 
    }

    public long getIntervalMillis() {
        return mIntervalMillis;
    }

    public String getKey() {
        return mKey;
    }

    public String getNotificationDescription() {
        return mNotificationDescription;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public String getSettingDescription() {
        return mSettingDescription;
    }

    public long getTriggerAtMillis() {
        return mTriggerAtMillis;
    }

    public String getType() {
        return mType;
    }

    public boolean isIsEnabled() {
        return mIsEnabled;
    }

    /**
     * Changes only this object. The new state reaches the file only when the whole list is saved
     * again.
     */
    public void setIsEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    /**
     * Stores the new time only. Nothing is rescheduled until the alarm is enabled again.
     */
    public void setTriggerAtMillis(long triggerAtMillis) {
        mTriggerAtMillis = triggerAtMillis;
    }

    /**
     * Alarm as JSONObject.
     * 
     * @return alarm as JSONObject
     */
    public JSONObject toJSON() throws JSONException {
        // The keys written here must stay in step with those read by the JSONObject constructor,
        // or saved alarms will not load.
        JSONObject json = new JSONObject();
        json.put(JSON_DESC_S, mSettingDescription);
        json.put(JSON_DESC_N, mNotificationDescription);
        json.put(JSON_TRIGGER_AT, mTriggerAtMillis);
        json.put(JSON_INTERVAL, mIntervalMillis);
        json.put(JSON_RC, mRequestCode);
        json.put(JSON_ENABLED, mIsEnabled);
        json.put(JSON_KEY, mKey);
        json.put(JSON_TYPE, mType);
        return json;
    }

    @Override
    public String toString() {
        // Only the setting description is shown, and this text appears in log lines.
        return "Alarm: " + mSettingDescription;
    }
    
}
