package cn.brimetec.chat.kit.utils;

import android.text.TextUtils;

import cn.wildfirechat.message.FileMessageContent;
import cn.wildfirechat.message.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FileUtils {
    private FileUtils() {
    }

    /** Told of a download's progress (percent) and result, on the download's own thread. */
    public interface DownloadListener {
        void onSuccess(File file);

        void onProgress(int progress);

        void onFailure();
    }

    /** The file at the message's local path, which may not exist yet; null when it has none. */
    public static File getLocalFile(Message message) {
        if (!(message.content instanceof FileMessageContent)) {
            return null;
        }
        String localPath = ((FileMessageContent) message.content).localPath;
        return TextUtils.isEmpty(localPath) ? null : new File(localPath);
    }

    /** The URL of a secret chat's media, as the IM client keeps it for the message. */
    public static String getMediaUrl(Message message) {
        return message.content instanceof FileMessageContent ? ((FileMessageContent) message.content).remoteUrl : null;
    }

    /** Downloads url into dir/name off the main thread. */
    public static void download(String url, String dir, String name, DownloadListener listener) {
        new Thread(() -> {
            File file = new File(dir, name);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onFailure();
                    return;
                }
                long total = connection.getContentLengthLong();
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (total > 0) {
                            listener.onProgress((int) (done * 100 / total));
                        }
                    }
                }
            } catch (Exception e) {
                file.delete();
                listener.onFailure();
                return;
            }
            listener.onSuccess(file);
        }).start();
    }
}
