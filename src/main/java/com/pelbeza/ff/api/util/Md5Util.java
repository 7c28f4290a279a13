package com.pelbeza.ff.api.util;

import java.security.MessageDigest;

public class Md5Util {

	/**
	 * Hashes with the MD5 algorithm
	 * 
	 * @param str - text to hash
	 * @return lowercase hex digest
	 * @throws Exception
	 */
	public static String encode(String str) throws Exception {
		try {

			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(str.getBytes("UTF8"));
			byte bytes[] = m.digest();
			String hex = "";
			for (int i = 0; i < bytes.length; i++) {
				hex += Integer.toHexString((bytes[i] & 0xFF) | 0xFFFFFF00)
						.substring(6);
			}
			return hex;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Builds the string that is hashed for the request signature
	 * 
	 * @return api key, call id and secret key joined in signature order
	 * @throws Exception
	 */
	public static String getSignatureFormat(String appKey, String callId, String secretKey) throws Exception {
		return "api_key=" + appKey + "call_id=" + callId + secretKey;
	}
}
