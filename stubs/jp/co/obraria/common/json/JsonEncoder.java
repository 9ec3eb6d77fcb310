// Stand-in for the maker's outside JSON library (jp.co.obraria.common.json): a map as JSON text, over org.json.
package jp.co.obraria.common.json;

import org.json.JSONObject;

import java.util.Map;

public class JsonEncoder {

	public JsonEncoder() {
	}

	public static String encode(Map<String, String> values) {
		return new JSONObject(values).toString();
	}
}
