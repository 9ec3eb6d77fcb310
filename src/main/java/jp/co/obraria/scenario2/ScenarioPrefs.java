/*
 * Wraps a private SharedPreferences file named PreferencesScenarioSave, prefixing every key with
 * that name and committing each write immediately. getSuffixForRoute maps routes 1 to 4 to fixed
 * suffixes, so passing route 2's suffix to markStarted stores 1 under
 * "PreferencesScenarioSave_bisquedoll_started".
 */
package jp.co.obraria.scenario2;

import android.content.Context;
import android.content.SharedPreferences;

public class ScenarioPrefs {
	
	private String prefsName = "PreferencesScenarioSave";
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private Context context;
	
	public String suffixNara = "_nara";
	public String suffixBisquedoll = "_bisquedoll";
	public String suffixSilvermorderous = "_silvermorderous";
	public String suffixConspiracypitch = "_conspiracypitch";
	
	public int startedValue = 1;
	public String startedSuffix = "_started";
	
	public String lastIndexSuffix = "_last_index";
	
	public ScenarioPrefs(Context _context)
	{
		this.context = _context;
		this.preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// One editor is created here and reused by every save method, and each save commits
		// synchronously.
		this.editor = this.preferences.edit();
	}	
	
	public String getSuffixForRoute(final int route)
	{
		String suffix;
		switch(route)
		{
		case 1:
			suffix = suffixNara;
			break;
		case 2:
			suffix = suffixBisquedoll;
			break;
		case 3:
			suffix = suffixSilvermorderous;
			break;
		case 4:
			suffix = suffixConspiracypitch;
			break;
		// Any other route, including 0 and negative values, falls back to the first route's
		// suffix.
		default:
			suffix = suffixNara;
			break;
		}
		
		return suffix;
	}
	
	public String getStringValue(String key)
	{
		return preferences.getString(prefsName + key, null);
	}
	
	public int getStarted(String key)
	{
		// Returns 0 until markStarted stores startedValue (1) for the same key; getLastIndex
		// likewise returns 0 when nothing has been saved.
		return preferences.getInt(prefsName + key + startedSuffix, 0);
	}
	
	public int getLastIndex(String key)
	{
		return preferences.getInt(prefsName + key + lastIndexSuffix, 0);
	}
	
	public void saveLastIndex(String key, int lastIndex)
	{
		editor.putInt(prefsName + key + lastIndexSuffix, lastIndex);
		editor.commit();
	}
	
	public void saveString(String key, String value)
	{
		editor.putString(prefsName + key, value);
		editor.commit();
	}
	
	public void markStarted(String key)
	{
		editor.putInt(prefsName + key + startedSuffix, startedValue);
		editor.commit();
	}

}
