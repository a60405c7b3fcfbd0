package common;

public class DataUtil {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(byte[] array) {
        return array == null || array.length == 0;
    }

    /** Whether the text can stand in a comma-separated report field. */
    public static boolean checkText(String text) {
        return text != null && text.indexOf(',') < 0 && text.indexOf('\n') < 0;
    }
}
