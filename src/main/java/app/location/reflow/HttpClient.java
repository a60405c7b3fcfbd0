package app.location.reflow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Blocking HTTP POSTs; the answer reaches the callback on the calling thread. */
public class HttpClient {
    /**
     * Where the hosts the SDK names are reached: every URL keeps its path and query and goes to this
     * base URL (this machine); null sends each URL as it is.
     */
    public static volatile String baseUrl = "http://127.0.0.1:8090";

    public interface HttpCallback {
        void onSuccess(byte[] bytes);

        void onFailure(String desc);
    }

    /** Posts binary data. */
    public static void post(String url, byte[] body, Map<String, String> headers, HttpCallback callback) {
        send(url, body, "application/octet-stream", headers, callback);
    }

    /** Posts the body as plain text, e.g. an NMEA sentence. */
    public static void postRaw(String url, byte[] body, Map<String, String> headers, HttpCallback callback) {
        send(url, body, "text/plain", headers, callback);
    }

    private static void send(String url, byte[] body, String type, Map<String, String> headers, HttpCallback callback) {
        try {
            URL target = new URL(url);
            if (baseUrl != null) {
                target = new URL(baseUrl + target.getFile());
            }
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                callback.onFailure("http " + status);
                return;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    reply.write(chunk, 0, n);
                }
            }
            callback.onSuccess(reply.toByteArray());
        } catch (Exception e) {
            callback.onFailure(String.valueOf(e));
        }
    }
}
