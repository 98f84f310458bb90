/*
 * Hashes a string to lowercase hex via SHA-1, falling back to MD5, then to the decimal
 * String.hashCode when neither digest is available; null yields an empty string.
 */
package unnamed;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {
	public static String hash(String value)
    {
		if (value == null) {
			return "";
        }

		MessageDigest hasher;
		try {
			hasher = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			Log.d("HashUtils", "SHA1 crypto is not available");
			try {
				hasher = MessageDigest.getInstance("MD5");
				
			} catch (NoSuchAlgorithmException e1) {
				Log.d("HashUtils", "MD5 crypto is not available");
				return String.valueOf(value.hashCode());
			}
		}

		hasher.reset();
		hasher.update(value.getBytes());

		byte[] result = hasher.digest();
		StringBuilder hexResult = new StringBuilder();
		
		for(int i = 0, count = result.length; i < count; i++) {
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, keeping
			// the zero pad: byte 0x0A gives 266, "10a", then "0a".
			hexResult.append(Integer.toString((0xFF & result[i]) + 0x100, 16).substring(1));			
		}
		
		return hexResult.toString();
	}
}
