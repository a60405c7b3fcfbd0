/*
 * Replacement for the location SDK's reflow upload server, on loopback: it answers 200 to every POST
 * and stores each body it receives, with the request's path and query, so a run can read them back.
 * fail(true) makes it answer 500 instead, storing nothing.
 */
package loopback;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UploadServer {
    public static class Upload {
        public final String target;
        public final byte[] body;

        Upload(String target, byte[] body) {
            this.target = target;
            this.body = body;
        }
    }

    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean failing;
    private final HttpServer server;

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!failing) {
                uploads.add(new Upload(exchange.getRequestURI().toString(), body));
            }
            exchange.sendResponseHeaders(failing ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void fail(boolean fail) {
        failing = fail;
    }

    public void stop() {
        server.stop(0);
    }
}
