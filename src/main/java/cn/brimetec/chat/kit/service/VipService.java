/*
 * Sends VIP requests to the app server as JSON POSTs on one background thread and returns each
 * result on the main thread. The public methods supply field pairs and a reply handler. post
 * encodes the pairs, checks the HTTP status and the reply's code, then calls either the answer or
 * the failure. Because the executor has one thread, requests run one at a time in the order they
 * were submitted.
 */
package cn.brimetec.chat.kit.service;

import android.os.Handler;
import android.os.Looper;

import cn.brimetec.chat.kit.AppConstants;
import cn.brimetec.chat.kit.net.ResultCallback;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.GeneralCallback2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** VIP calls to the app server; each answer reaches its callback on the main thread. */
public class VipService {
    /**
     * There is one shared instance, so every caller uses the same executor queue.
     */
    private static final VipService INSTANCE = new VipService();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * An Answer may throw JSONException while reading the reply; post turns that into a failure
     * with code -1.
     */
    private interface Answer {
        void onAnswer(JSONObject reply) throws JSONException;
    }

    private interface Failure {
        void onFailure(int code, String message);
    }

    public static VipService getInstance() {
        return INSTANCE;
    }

    /** Answers the known users among the comma-separated uids or nicknames. */
    public void verifyUsers(String uidsOrNames, ResultCallback<List<UserInfo>> callback) {
        // Sends the field "users". A code-0 reply must carry a "users" array whose items each hold
        // uid, name and displayName; otherwise the failure gets -1.
        post("/vip/verify", new String[]{"users", uidsOrNames}, reply -> {
            JSONArray array = reply.getJSONArray("users");
            List<UserInfo> users = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject user = array.getJSONObject(i);
                users.add(new UserInfo(user.getString("uid"), user.getString("name"), user.getString("displayName")));
            }
            callback.onSuccess(users);
        }, callback::onFailure);
    }

    public void createOrder(String payerUid, BigDecimal amount, GeneralCallback2 callback) {
        // The amount is sent as a plain decimal string, so 1E+2 goes out as "100".
        // GeneralCallback2 receives only the failure code, and the message is dropped.
        post("/vip/order", new String[]{"payerUid", payerUid, "amount", amount.toPlainString()},
                reply -> callback.onSuccess(reply.getString("orderString")), (code, message) -> callback.onFail(code));
    }

    public void createBatchOrder(String payerUid, String uids, BigDecimal amount, GeneralCallback2 callback) {
        post("/vip/batchOrder", new String[]{"payerUid", payerUid, "uids", uids, "amount", amount.toPlainString()},
                reply -> callback.onSuccess(reply.getString("orderString")), (code, message) -> callback.onFail(code));
    }

    private void post(String path, String[] fields, Answer answer, Failure failure) {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // fields alternates keys and values, so it needs an even length. An odd count
                // throws inside the try and is reported as -1.
                for (int i = 0; i < fields.length; i += 2) {
                    body.put(fields[i], fields[i + 1]);
                }
                // AppConstants.appServer is read on every request, so changing it affects later
                // calls.
                HttpURLConnection connection = (HttpURLConnection) new URL(AppConstants.appServer + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Any status other than 200, including other 2xx codes, counts as a failure, with
                // the status as the code.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    mainHandler.post(() -> failure.onFailure(status, "HTTP " + status));
                    return;
                }
                JSONObject reply = new JSONObject(read(connection.getInputStream()));
                // A missing code throws here and reaches the outer catch as -1.
                int code = reply.getInt("code");
                mainHandler.post(() -> {
                    try {
                        // Only code 0 means success. Any other code goes to the failure with the
                        // server's message, or an empty string if the reply has none.
                        if (code == 0) {
                            answer.onAnswer(reply);
                        } else {
                            failure.onFailure(code, reply.optString("message"));
                        }
                    } catch (JSONException e) {
                        failure.onFailure(-1, e.getMessage());
                    }
                });
            } catch (Exception e) {
                // getMessage may be null; String.valueOf turns that into the text "null".
                mainHandler.post(() -> failure.onFailure(-1, String.valueOf(e.getMessage())));
            }
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = stream.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            // The body is decoded as UTF-8 only after every chunk has arrived, so multibyte
            // characters split across chunks stay whole.
            return buffer.toString("UTF-8");
        }
    }
}
