package common;

/** The app's identity with the location service, as the SDK's user sets it. */
public class Constants {
    public static String appName = "";
    public static String appKey = "";
    public static String appSecret = "";
}
