package common;

/** The SDK build's distribution channel. */
public class SdkInfo {
    public static String channel = "official";
}
