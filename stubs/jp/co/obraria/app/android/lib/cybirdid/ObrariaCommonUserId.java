// Stand-in for the maker's outside common-user-id library (jp.co.obraria.app.android.lib.cybirdid):
// a random UUID made once and kept in SharedPreferences.
package jp.co.obraria.app.android.lib.cybirdid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ObrariaCommonUserId {

	public static synchronized String get(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("obraria_common_user_id", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return id;
	}
}
