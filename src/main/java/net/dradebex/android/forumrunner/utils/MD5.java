/*
 * Gives the hex MD5 that getForumCredentials returns when plain is false.
 */
package net.dradebex.android.forumrunner.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5 {
	/** The MD5 digest of the UTF-8 bytes of s, as 32 lowercase hex digits. */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// Signum 1 keeps the number positive, and %032x puts back the leading zeros that the
			// number drops.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// MD5 and UTF-8 are always there
			throw new RuntimeException(e);
		}
	}
}
