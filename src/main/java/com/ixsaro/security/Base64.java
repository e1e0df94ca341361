/*
 * Wraps android.util.Base64 behind static calls. encodeBytes produces single-line padded text.
 * Both decode overloads end in the String decoder, which turns a null input or a decoder rejection
 * into IOException, so callers handle one checked type.
 */
package com.ixsaro.security;

import java.io.IOException;

/**
 * Base64 text used in XML cell values and HTTP headers. Encoding writes one line with no line
 * breaks; decoding reports malformed input as IOException. Built on android.util.Base64, which
 * exists from API 8, since java.util.Base64 needs API 26 and minSdkVersion is lower.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Encodes the whole array as standard Base64 with padding and without line breaks.
	 */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Decodes standard Base64 text. Line breaks inside the text are skipped.
	 */
	public static byte[] decode(String source) throws IOException {
		if (source == null) {
			throw new IOException("Base64 input is null");
		}
		try {
			// DEFAULT accepts padded standard Base64 and skips line breaks. Malformed input raises
			// IllegalArgumentException, which is rewrapped below.
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException is converted, and the original exception stays
			// attached as the cause.
			throw new IOException("Invalid Base64 input: " + e.getMessage(), e);
		}
	}

	/**
	 * Decodes Base64 text given as bytes (ASCII). Line breaks inside the text are skipped.
	 */
	public static byte[] decode(byte[] source) throws IOException {
		if (source == null) {
			throw new IOException("Base64 input is null");
		}
		return decode(new String(source, "US-ASCII"));
	}
}
