package app.location.reflow;

import java.util.UUID;

/** One session id for the life of the process. */
public class SessionUtil {
    private static final String SESSION_ID = UUID.randomUUID().toString().replace("-", "");

    public static String getSessionId() {
        return SESSION_ID;
    }
}
