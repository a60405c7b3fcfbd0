package common;

import java.util.LinkedHashMap;
import java.util.Map;

/** Header lines kept beside the log buffer (SYSTEM, PERMISSION, ...), the latest per name. */
public class BufferHeaders {
    private static final BufferHeaders INSTANCE = new BufferHeaders();
    private final Map<String, String> headers = new LinkedHashMap<>();

    public static BufferHeaders getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String name, String value) {
        headers.put(name, value);
    }
}
