package common;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {
    /** A new formatter each call: SimpleDateFormat is not thread-safe. */
    public static SimpleDateFormat formatter(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH);
    }
}
