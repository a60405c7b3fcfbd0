/*
 * Treats a null array and an array of length zero alike as empty.
 */
package common;

public class DataUtil {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(byte[] array) {
        return array == null || array.length == 0;
    }
}
