package common;

/** Header lines kept beside the log buffer (SYSTEM, PERMISSION, ...), the latest per name, in LogBuffer. */
public class BufferHeaders {
    private static final BufferHeaders INSTANCE = new BufferHeaders();

    public static BufferHeaders getInstance() {
        return INSTANCE;
    }

    public void put(String name, String value) {
        LogBuffer.writeHeader(name, value);
    }
}
