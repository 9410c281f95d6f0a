/*
 * Hashes text with a standard MessageDigest and renders the digest as lowercase hex; md5 and sha
 * both pass their algorithm name to one shared helper. Null or blank input, and any failure such
 * as an unknown algorithm, give null rather than an exception.
 */
package com.brinofen.msdk.utils;

import java.security.MessageDigest;

public class EncryptUtils {
	
	// MD5加密
	public static String md5(String txt) {
		return encrypt(txt, "md5");
	}
	
	// SHA加密
	public static String sha(String txt) {
        return encrypt(txt, "sha");
    }

    private static String encrypt(String txt, final String alorithmName) { // 如果txt为空则返回null
        if (txt == null || txt.trim().length() == 0) {
            txt = null;
        } else {
            // MD5 is used only when the caller gives no algorithm name.
            String EncryptName = "MD5";
            if (alorithmName != null && alorithmName.trim().length() > 0) {
                EncryptName = alorithmName;
            }
            try {
                MessageDigest digist = MessageDigest.getInstance(EncryptName);
                digist.reset();
                // Text is hashed as UTF-8 bytes, so the result doesn't depend on the platform
                // charset.
                byte[] digistbts = digist.digest(txt.getBytes("UTF-8"));
                txt = hex(digistbts);
            } catch (Exception ex) {
                ex.printStackTrace();
                txt = null;
            }
        }
        return txt;
    }
    
    /**
     * 二行制转字符串
     */
    private static String hex(byte[] bts) {
        StringBuilder digestHexStr = new StringBuilder();
        for (int x = 0; x < bts.length; x++) {
            // OR-ing 0x100 forces three hex digits so that substring keeps a zero-padded pair:
            // byte 0x0A becomes 0x10A, then "10a", then "0a".
            digestHexStr.append(Integer.toHexString((bts[x] & 0xFF) | 0x100).substring(1, 3));
        }
        return digestHexStr.toString();
    }
}
