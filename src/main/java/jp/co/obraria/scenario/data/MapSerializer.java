/*
 * serialize appends each entry's key and then its value through write. deserialize undoes this by
 * calling read twice per entry with one position array, which each call moves past the field it
 * took, so keys and values must alternate. An entry left without a value makes read throw, and the
 * whole result becomes null.
 */
package jp.co.obraria.scenario.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a map as text and reads it back in the same order. Each key and value is written as
 * "<length>:<text>", or "-" for null, so values may hold any text, including other serialized maps.
 */
public class MapSerializer {

	public String serialize(Map map) {
		StringBuilder sb = new StringBuilder();
		for (Object o : map.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			write(sb, entry.getKey());
			write(sb, entry.getValue());
		}
		return sb.toString();
	}

	/** Returns null for text this class did not write. */
	public Map<String, String> deserialize(String text) {
		if (text == null) {
			return null;
		}
		Map<String, String> map = new LinkedHashMap<String, String>();
		int[] pos = {0};
		try {
			while (pos[0] < text.length()) {
				String key = read(text, pos);
				map.put(key, read(text, pos));
			}
		} catch (RuntimeException e) {
			return null;
		}
		return map;
	}

	private static void write(StringBuilder sb, Object field) {
		if (field == null) {
			sb.append('-');
		} else {
			String s = String.valueOf(field);
			sb.append(s.length()).append(':').append(s);
		}
	}

	private static String read(String text, int[] pos) {
		if (text.charAt(pos[0]) == '-') {
			pos[0]++;
			return null;
		}
		// A missing colon, a bad or negative length or a short text throws, so deserialize returns null.
		int colon = text.indexOf(':', pos[0]);
		// For "5:hello" read from 0, colon is 1 and end is 1 + 1 + 5 = 7, so the field is "hello"
		// and the next read starts at 7.
		int end = colon + 1 + Integer.parseInt(text.substring(pos[0], colon));
		String field = text.substring(colon + 1, end);
		pos[0] = end;
		return field;
	}
}
