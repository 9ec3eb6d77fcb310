/*
 * Checks that a map of string values, some of them whole serialized maps, survives serialize then
 * deserialize with its null and empty values and its key order.
 */
package jp.co.obraria.scenario.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class MapSerializerTest {
	@Test
	public void theSavedHistoryOfScenesComesBackWithItsNullsAndOrder() {
		MapSerializer serializer = new MapSerializer();
		Map<String, String> scene = new LinkedHashMap<String, String>();
		scene.put("currentSceneNumber", "12");
		scene.put("messageText", "「1:2,-」\n　\n");
		// A null value and an empty string must come back as two different values.
		scene.put("choices", null);
		scene.put("jumpLabel", "");
		Map<String, String> history = new LinkedHashMap<String, String>();
		history.put("2", serializer.serialize(scene));
		history.put("1", null);
		history.put("10", serializer.serialize(new LinkedHashMap<String, String>()));

		Map<String, String> back = serializer.deserialize(serializer.serialize(history));

		assertEquals(history, back);
		// Map equality ignores order, so the key order is compared as a list.
		assertEquals(Arrays.asList("2", "1", "10"), new ArrayList<String>(back.keySet()));
		assertEquals(scene, serializer.deserialize(back.get("2")));
		assertEquals(Arrays.asList("currentSceneNumber", "messageText", "choices", "jumpLabel"),
				new ArrayList<String>(serializer.deserialize(back.get("2")).keySet()));
		// Text that cannot be read gives null rather than an exception.
		assertNull(serializer.deserialize("5:ab"));
	}
}
