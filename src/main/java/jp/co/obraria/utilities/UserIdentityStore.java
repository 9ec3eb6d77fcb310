/*
 * Reads and writes the user identifier kept in a private SharedPreferences file.
 */
package jp.co.obraria.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class UserIdentityStore {

	private String prefsName = "PreferencesUserData";
	private Context context = null;

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	public UserIdentityStore(Context context) {
		this.context = context;

		preferences = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	public String getIdentifier() {
		// The key is "PreferencesUserData_identifier"; it returns null if no identifier has been
		// stored.
		return preferences.getString(prefsName + "_identifier", null);
	}

	public void setIdentifier(String identifier) {
		editor.putString(prefsName + "_identifier", identifier);
		// commit writes synchronously; its success result is not checked.
		editor.commit();
	}
}
