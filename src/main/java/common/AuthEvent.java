package common;

/** The engine asks for a request with its credentials: code 1002 NTRIP (param the GGA), 1003 navigation data (param the system). */
public class AuthEvent extends Event {
    public static final int TYPE = 10007;
    private final int code;
    private final String auth;
    private final String param;

    public AuthEvent(int code, String auth, String param) {
        super(TYPE);
        this.code = code;
        this.auth = auth;
        this.param = param;
    }

    public int getCode() {
        return code;
    }

    public String getAuth() {
        return auth;
    }

    public String getParam() {
        return param;
    }
}
