package cn.brimetec.chat.kit;

import cn.wildfirechat.remote.ChatManager;

import java.io.File;

public final class AppConstants {
    private AppConstants() {
    }

    /** The app server's address (VIP orders); points at this machine. */
    public static String appServer = "http://127.0.0.1:8088";

    /** Where received files are downloaded: a folder of the app's own storage. */
    public static final String downloadDir = new File(ChatManager.Instance().getApplicationContext().getFilesDir(), "download").getPath();
}
