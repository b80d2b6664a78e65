/*
 * Returns the 16-byte MD5 of a byte array, using a new MessageDigest each call and rethrowing a
 * missing algorithm unchecked.
 */
package com.brirazo.secures;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	public static byte[] digest2Bytes(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
