/*
 * Hashes a string with the named MessageDigest algorithm and returns the digest as lowercase hex;
 * SHA1 holds the name of SHA-1.
 */
package com.sms.library;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encriptor {

	public static final String SHA1 = "SHA-1";

	//Resumen del texto con el algoritmo indicado, en hexadecimal
	public static String getStringMessageDigest(String message, String algorithm) {
		StringBuilder hex = new StringBuilder();
		try {
			// Each byte becomes two hex digits, so a SHA-1 digest gives 40 characters.
			for (byte b : MessageDigest.getInstance(algorithm).digest(message.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
		} catch (NoSuchAlgorithmException e) {
			// An unknown algorithm name prints the trace and returns an empty string.
			e.printStackTrace();
		}
		return hex.toString();
	}
}
