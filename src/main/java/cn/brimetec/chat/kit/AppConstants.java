package cn.brimetec.chat.kit;

public final class AppConstants {
    private AppConstants() {
    }

    /** The app server's address (VIP orders); points at this machine. */
    public static String appServer = "http://127.0.0.1:8088";
}
