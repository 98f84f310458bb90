/*
 * Decodes a Base64 string, XORs each byte with a repeating key and returns the bytes as a String
 * in the platform default charset.
 */
package unnamed;

import android.util.Base64;

public final class XorDecoder
{
    public static String decodeXor(String base64, String key)
    {
        final byte[] data = Base64.decode(base64, Base64.DEFAULT);

        final int dataLength = data.length;
        final byte[] keyBytes = key.getBytes();
        // Only the key's first length minus one bytes are cycled, so a 5-byte key repeats bytes 0
        // to 3.
        final int keyLength = keyBytes.length - 1;

        byte[] result = new byte[dataLength];

        for (int i = 0; i < dataLength; i++)
        {
            int k = keyBytes[i % keyLength];
            int d = data[i];
            result[i] = (byte) (d ^ k);
        }

        return new String(result);
    }
}
