/*
 * Treats null and zero-length strings and byte arrays alike as empty.
 */
package common;

public class EmptyChecks {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmptyArray(byte[] array) {
        return array == null || array.length == 0;
    }
}
