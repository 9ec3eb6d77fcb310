// Stand-in for part of the outside ad-tracking SDK (com.welnofen.sdk.android): our own plain reversible
// encoding, not the maker's: the UTF-8 text XORed with the seed's bytes, then Base64. decrypt undoes encrypt.
package com.welnofen.sdk.android;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class CM4Encryptor {

	public static String encrypt(String seed, String text) {
		return Base64.encodeToString(xor(seed, text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	public static String decrypt(String seed, String text) {
		return new String(xor(seed, Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}

	private static byte[] xor(String seed, byte[] data) {
		byte[] key = seed.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return out;
	}
}
