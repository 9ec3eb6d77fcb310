// Stand-in for the maker's outside parameter codec (jp.co.obraria.app.android.lib.commons.security.popgate)
// used on the access/payment API's "param". Its server is not had, so a plain reversible encoding stands in:
// URL-safe Base64 of the UTF-8 text, without padding or line breaks.
package jp.co.obraria.app.android.lib.commons.security.popgate;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Codec {

	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
