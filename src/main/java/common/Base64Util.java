/*
 * Wraps android.util.Base64 with NO_WRAP, so encoded text has no line breaks and malformed input
 * decodes to null instead of throwing.
 */
package common;

import android.util.Base64;

public class Base64Util {
    /** null when the text is not base64. */
    public static byte[] decode(String text) {
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
