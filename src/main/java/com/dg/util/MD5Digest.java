/*
 * Builds a challenge response: MD5 over the challenge bytes followed by the password bytes, both
 * in the platform default charset, returned as 32 lowercase hex characters.
 */
package com.dg.util;

import java.security.NoSuchAlgorithmException;

public class MD5Digest {

	public static String challenge(String password, String challenge) throws NoSuchAlgorithmException {
		
		org.bouncycastle.crypto.digests.MD5Digest digest = new org.bouncycastle.crypto.digests.MD5Digest();

		digest.update(challenge.getBytes(), 0, challenge.getBytes().length);
		digest.update(password.getBytes(), 0, password.getBytes().length);
		
		byte[] md5 = new byte[16];
		digest.doFinal(md5, 0);
		
		StringBuffer result = new StringBuffer(32);
		for (int i = 0; i < md5.length; i++) {
			// A negative byte prints as its unsigned value, for example -1 gives "ff".
			result.append(String.format("%02x", md5[i]));
		}
		return result.toString();
	}
	
}
