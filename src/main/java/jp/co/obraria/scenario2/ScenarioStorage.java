/*
 * Persists scenario data as strings in the app's default SharedPreferences: key "k" becomes "k_3"
 * for scenario 3 and stays bare for scenario 0. A list is kept as one string joined by "<>".
 * loadList splits it, appendToList rebuilds and rewrites the whole string, and containsValue
 * searches the loaded list. Every write commits synchronously and logs the key and value.
 */
package jp.co.obraria.scenario2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import jp.co.obraria.utilities.DebugLog;

public class ScenarioStorage {

	/** Storageよりリストデータを取得
	 * @param scenarioNumber ゼロならキーをそのまま使い、1以上ならキーに番号を付ける。
	 * @param key セーブデータ更新時のキー
	 * @return 取得データのリスト
	 */
	public static ArrayList<String> loadList(Context con, int scenarioNumber, String key) {
	    ArrayList<String> list;
	    // A missing key, a null or empty key, or a null context all yield an empty list, never
	    // null.
	    String itemList = readValue(con, scenarioNumber, key);
	    if (itemList == null) {
	    	list = new ArrayList<String>();
	    } else {
	    	// String.split drops trailing empty strings, and a stored item must not contain "<>",
	    	// or it is read back as several items.
	    	String[] items = itemList.split("<>");
	    	list = (items == null) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(items));
	    }
	    return list;	
	}
	
	/** リストにデータを追加して保存
	 * @param scenarioNumber ゼロならキーをそのまま使い、1以上ならキーに番号を付ける。
	 * @param key セーブデータ更新時のキー
	 * @param item 保存するデータ
	 */
	public static void appendToList(Context con, int scenarioNumber, String key, String item) {
	    String value = null;
	    ArrayList<String> list = loadList(con, scenarioNumber, key);
	    if (item != null){
	        // An item already in the list leaves storage untouched, so this method never adds
	        // duplicates.
	        if (containsValue(con, scenarioNumber, key, item)) {
	            return;
	        }
			list.add(item);
	        // Puts "<>" between items: for ["a", "b"], the first pass sets "a", the second adds
	        // "<>" and then "b", giving "a<>b".
	        for (int i = 0; i < list.size(); i++) {
	            if (i > 0) {
	                value += "<>";
	            }
	            if (value == null) {
	                value = list.get(i);
	            } else {
	                value += list.get(i);
	            }
	        }

	    }
	    writeValue(con, scenarioNumber, key, value);
	}
	
	/** 値を読み出して返す。
	 * @param scenarioNumber ゼロならキーをそのまま使い、1以上ならキーに番号を付ける。
	 * @param key セーブデータ更新時のキー
	 * @return 取得した値
	 */
	public static String loadValue(Context con, int scenarioNumber, String key) {
	    return readValue(con, scenarioNumber, key);
	}
	
	/** リストにデータがあるかどうかの判定
	 * @param scenarioNumber ゼロならキーをそのまま使い、1以上ならキーに番号を付ける。
	 * @param key セーブデータ更新時のキー
	 * @param value データ
	 * @return 判定結果　ある場合はtrue、ない場合はfalse
	 */
	public static boolean containsValue(Context con, int scenarioNumber, String key, String value) {
	    return loadList(con, scenarioNumber, key).contains(value);
	}

	private static String readValue(final Context _context, final int scenarioNumber, final String key) {
	    String value = null;
	    // A null context or an empty key returns null without opening preferences.
	    if (_context != null && key != null && key.length() > 0) {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
	    	if (scenarioNumber == 0){
		        value = prefs.getString(key, null);
		    } else {
		        value = prefs.getString(key + "_" + scenarioNumber, null);
		    }
	    }
	    return value;
	}
	
	/**　値を保存
	 * @param scenarioNumber ゼロならキーをそのまま使い、1以上ならキーに番号を付ける。
	 * @param key セーブデータ更新時のキー
	 * @param value 保存する値
	 */
	public static void saveValue(Context con, int scenarioNumber, String key, String value) {
	    writeValue(con, scenarioNumber, key, value);
	}	
	
	private static void writeValue(Context con, int scenarioNumber, String key, String value) {
	    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(con).edit();
	    if (scenarioNumber == 0){
	        editor.putString(key, value);
	        DebugLog.log("SaveUtility", String.format(Locale.JAPAN, "saveStorage: %s=%s", key, value));
	    } else {
	        editor.putString(key + "_" + scenarioNumber, value);
	        DebugLog.log("SaveUtility", String.format(Locale.JAPAN, "saveStorage: %s=%s", key + "_" + scenarioNumber, value));
	    }
	    // commit blocks until the write has been saved, unlike apply.
	    editor.commit();
	}
}
