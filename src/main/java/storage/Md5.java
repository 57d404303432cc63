/*
 * Returns the lowercase hexadecimal MD5 digest of a string's bytes in the platform default
 * charset. Null or empty input gives null, and so does a missing algorithm.
 */
package storage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5 {

	public static String md5(final String str) {
		if (str == null || str.isEmpty()) {
			return null;
		} else {
			return digest("MD5", str.getBytes());
		}
	}
	
	private static String digest(String algorithm, byte[] res) {
        String result = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(res);
            byte[] resultByte = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : resultByte) {
                // The mask turns the signed byte into 0 to 255, and single-digit values get a
                // leading zero, so each byte yields exactly two characters, e.g. 0x0a becomes
                // "0a". The result is 32 characters long.
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1)
                    sb.append("0");
                sb.append(temp);
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException ex) {
        }
        return result;
    }

}
