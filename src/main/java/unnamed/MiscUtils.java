/*
 * Small helpers for building a Bundle from alternating keys and values, hashing a string to hex
 * SHA-1, and reading a whole stream as UTF-8 text.
 */
package unnamed;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MiscUtils {
    /**
     * Create a bundle given a list of [key, value]-pairs
     */
    public static Bundle createBundle(final Serializable... keyValuePairs) {
        Bundle bundle = new Bundle();
        // Keys are stored by toString; for ("id", 5, "tag", "x") the bundle gets id=5 and tag="x".
        // A null array or no arguments gives an empty bundle.
        if (keyValuePairs == null || keyValuePairs.length == 0) return bundle;
        if (keyValuePairs.length % 2 == 1)
            throw new IllegalArgumentException("keyValuePairs must contains 2x elements");

        for (int i = 0; i < keyValuePairs.length - 1; i += 2)
            bundle.putSerializable(keyValuePairs[i].toString(), keyValuePairs[i + 1]);
        return bundle;
    }

    public static String sha1Hex(String value) {
        String exported = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            byte[] bytes = value.getBytes("UTF-8");
            digester.update(bytes, 0, bytes.length);
            bytes = digester.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : bytes)
                sb.append(String.format("%02x", b));

            exported = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Null only if SHA-1 or UTF-8 is unavailable.
        return exported;
    }

    /**
     * Closes input when done; a read error is printed and the bytes read so far are still decoded.
     */
    public static String readStream(final InputStream input) {
        byte[] data = new byte[8192];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            int read;
            while ((read = input.read(data)) != -1) bytes.write(data, 0, read);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new String(bytes.toByteArray(), Charset.forName("UTF-8"));
    }

}
