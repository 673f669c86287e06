/*
 * Hex-encodes the MD5 digest of raw bytes.
 */
package com.dalraria.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * Returns the MD5 of the bytes as 32 lowercase hex digits.
	 */
	public static String getMessageDigest(byte[] buffer) throws NoSuchAlgorithmException {
		byte[] md = MessageDigest.getInstance("MD5").digest(buffer);
		StringBuilder hex = new StringBuilder();
		for (byte b : md) {
			// %02x treats a negative byte as unsigned and pads to two digits, so -1 gives ff and
			// 10 gives 0a.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
