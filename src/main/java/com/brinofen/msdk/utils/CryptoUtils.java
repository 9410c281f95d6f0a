/*
 * Symmetric XOR byte cipher with a running key: encrypt turns a string into bytes and decrypt
 * turns them back with the same int key. Both start from the key's low byte and, after each
 * position, replace the key with an earlier plaintext byte, so the two methods must keep identical
 * key-update steps to stay inverses.
 */
package com.brinofen.msdk.utils;

public class CryptoUtils {
	
    /**
     * XOR encrypt string data to byte[]
     * 
     * @param secretKey 密匙
     */
    public static byte[] encrypt(int secretKey, String data) {
    	byte[] xorData = null;
    	
    	if (StringUtils.isBlank(data)) {
    		return xorData;
    	}
    	
        // Only the low eight bits of secretKey count, so keys 1 and 257 give the same output.
        byte keyByte = (byte) (secretKey & 0xFF);
        byte[] byteData = data.getBytes();
        xorData = new byte[byteData.length];
        
        xorData[0] = (byte) (byteData[0] ^ keyByte);
        for (int i = 1; i < byteData.length; i++) {  
            xorData[i] = (byte) (byteData[i] ^ keyByte);
            // The next key is the plaintext byte at index (key & 0xFF) % i; at i=1 that index is
            // always 0, so the third byte is XORed with the first plaintext byte.
            keyByte = byteData[(keyByte & 0xFF) % i];
        }
        return xorData;
    }
    
    /**
     * byte[] XOR decrypt to string data
     * 
     * @param secretKey 密匙
     */
    public static String decrypt(int secretKey, byte[] xorData) {
    	String strData = "";
    	
    	if (xorData == null || xorData.length <= 0) {
    		return strData;
    	}
    	
    	byte keyByte = (byte) (secretKey & 0xFF);
        byte[] byteData = new byte[xorData.length];
        
        byteData[0] = (byte) (xorData[0] ^ keyByte);
        for (int i = 1; i < xorData.length; i++ ) {
        	byteData[i] = (byte) (xorData[i] ^ keyByte);
        	// Uses the byte just recovered, which is why decryption rebuilds the same key sequence
        	// the encryptor used.
        	keyByte = byteData[(keyByte & 0xFF) % i];
        }
        strData = new String(byteData);
    	return strData;
    }
}
