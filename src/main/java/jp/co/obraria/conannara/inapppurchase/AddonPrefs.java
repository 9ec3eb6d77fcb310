/*
 * Static helpers for add-on state and alerts. Enabled add-ons are kept as SKU values in a
 * ScenarioStorage list under the key enabledAddon, with 0 as the second argument, and are checked
 * with containsValue.
 */
package jp.co.obraria.conannara.inapppurchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import jp.co.obraria.scenario2.ScenarioStorage;

public class AddonPrefs {
	public static void showAlert(final Activity activity, String title, String message ){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		// A null listener means the OK button only closes the dialog.
		builder.setPositiveButton("OK", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public static void clearEnabledAddons(final Context context ){
		ScenarioStorage.appendToList(context, 0, "enabledAddon", null);
	}
	
	public static boolean isAddonEnabled(final Context context, String value ){
		return ScenarioStorage.containsValue(context, 0, "enabledAddon", value);
	}
	
	public static void enableAddon(final Context context,  String value ){
		ScenarioStorage.appendToList(context, 0, "enabledAddon", value );
	}
	
}
