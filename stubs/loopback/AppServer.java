/*
 * Replacement for the chat kit's app server (VIP orders), on loopback: it knows the users it is given,
 * verifies uids or nicknames against them, and records each order whose payer is known and whose amount
 * is 38 per user, answering its order string.
 */
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppServer {
    private static final BigDecimal PRICE = new BigDecimal("38");

    private final List<String[]> users = new ArrayList<>(); // uid, name, displayName
    public final List<String> orders = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    /** Starts on a free loopback port; each user is {uid, name, displayName}. */
    public AppServer(List<String[]> users) throws IOException {
        this.users.addAll(users);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/vip/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/vip/verify")) {
                JSONArray found = new JSONArray();
                for (String token : request.getString("users").split(",")) {
                    String[] user = find(token.trim());
                    if (user != null) {
                        found.put(new JSONObject().put("uid", user[0]).put("name", user[1]).put("displayName", user[2]));
                    }
                }
                reply.put("code", 0).put("users", found);
            } else {
                String[] uids = path.equals("/vip/batchOrder") ? request.getString("uids").split(",") : new String[]{request.getString("payerUid")};
                BigDecimal amount = new BigDecimal(request.getString("amount"));
                if (find(request.getString("payerUid")) == null) {
                    reply.put("code", 404).put("message", "unknown payer");
                } else if (amount.compareTo(PRICE.multiply(new BigDecimal(uids.length))) != 0) {
                    reply.put("code", 400).put("message", "wrong amount");
                } else if (!allKnown(uids)) {
                    reply.put("code", 404).put("message", "unknown user");
                } else {
                    String order = "out_trade_no=" + (orders.size() + 1) + "&payer=" + request.getString("payerUid")
                            + "&users=" + String.join(",", uids) + "&total_amount=" + amount.setScale(2);
                    orders.add(order);
                    reply.put("code", 0).put("orderString", order);
                }
            }
        } catch (Exception e) {
            reply = new JSONObject(java.util.Map.of("code", 400, "message", String.valueOf(e.getMessage())));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean allKnown(String[] uids) {
        for (String uid : uids) {
            String[] user = find(uid);
            if (user == null || !user[0].equals(uid)) return false;
        }
        return true;
    }

    private String[] find(String uidOrName) {
        for (String[] user : users) {
            if (user[0].equals(uidOrName) || user[1].equals(uidOrName) || user[2].equals(uidOrName)) return user;
        }
        return null;
    }
}
