/*
 * Hashes text as UTF-8 bytes with MD2 and returns the 16-byte sum as 32 lower-case hex characters
 * through CodeUtil.enhex.
 */
package com.brirazo.secures;

import com.brirazo.toolkits.CodeUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD2 {
	// lower-case hex of the MD2 of the UTF-8 text
	public static String digest2String(String text) {
		try {
			// A new MessageDigest is fetched per call, so concurrent callers share no digest
			// state.
			byte[] sum = MessageDigest.getInstance("MD2").digest(text.getBytes(StandardCharsets.UTF_8));
			return CodeUtil.enhex(sum);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
