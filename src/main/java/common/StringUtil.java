/*
 * Null-safe emptiness checks, where null counts as empty for both strings and arrays.
 */
package common;

public class StringUtil {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
