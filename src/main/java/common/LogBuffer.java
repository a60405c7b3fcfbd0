package common;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/** The SDK's in-memory log: the latest lines (at most 500) and the latest header per name. */
public class LogBuffer {
    private static final int MAX_LINES = 500;
    private static final Deque<String> LINES = new ArrayDeque<>();
    private static final Map<String, String> HEADERS = new HashMap<>();

    public static synchronized void write(String tag, String msg) {
        if (LINES.size() == MAX_LINES) {
            LINES.removeFirst();
        }
        LINES.addLast(tag + "," + msg);
    }

    public static synchronized void writeHeader(String name, String header) {
        HEADERS.put(name, header);
    }
}
