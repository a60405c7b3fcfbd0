/*
 * Replacement for the CORS server (RTK corrections and navigation data), on loopback. It makes its own
 * RSA key pair; the SDK is given the public key. RTCM32 decrypts the request's key and credentials with
 * the private key, refuses other credentials with a short text, and answers the corrections for the
 * GGA's position as base64(AES-CBC(gzip(data))) with the request's key (also the IV). ephdata answers
 * gzip(ephemeris lines) for the ephSystem header.
 */
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers with made-up data: RTCM32 gives twelve text lines built from the GGA's latitude and
 * longitude fields and a string hash, not binary RTCM 3 messages, and ephdata gives eight text
 * lines per system, so the same request always gets the same bytes. Any failure to decode, decrypt
 * or match the RTCM32 credentials gets a 200 text answer and adds to refused, while ephdata
 * refuses with 401.
 */
public class CorsServer {
    private final String credentials;
    private final KeyPair keys;
    private final HttpServer server;
    public volatile int refused;

    /** credentials: the "key:password" it accepts. */
    public CorsServer(String credentials) throws Exception {
        this.credentials = credentials;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/RTCM32", this::rtcm);
        server.createContext("/ephdata", this::ephemeris);
        server.start();
    }

    public PublicKey publicKey() {
        return keys.getPublic();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Corrections for the position of a GGA sentence: one line per satellite. */
    public static byte[] corrections(String gga) {
        String[] fields = gga.split(",");
        StringBuilder text = new StringBuilder();
        for (int sat = 1; sat <= 12; sat++) {
            text.append(String.format(Locale.ENGLISH, "RTCM3,1074,%d,%s%s,%s%s,%08x\n", sat, fields[2], fields[3],
                    fields[4], fields[5], (gga + sat).hashCode()));
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Ephemeris lines for one satellite system. */
    public static byte[] ephemeris(String system) {
        StringBuilder text = new StringBuilder();
        for (int prn = 1; prn <= 8; prn++) {
            text.append(String.format(Locale.ENGLISH, "EPH,%s,%d,%08x\n", system, prn, (system + prn).hashCode()));
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void rtcm(HttpExchange exchange) throws IOException {
        String gga = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] plain = rsa.doFinal(Base64.getDecoder().decode(basic(exchange)));
            byte[] key = Arrays.copyOf(plain, 16);
            if (!credentials.equals(new String(plain, 16, plain.length - 16, StandardCharsets.UTF_8))) {
                throw new SecurityException();
            }
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            answer(exchange, Base64.getEncoder().encode(aes.doFinal(gzip(corrections(gga)))));
        } catch (Exception e) {
            refused++;
            answer(exchange, "ERROR - Bad Password".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void ephemeris(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String auth = new String(Base64.getDecoder().decode(basic(exchange)), StandardCharsets.UTF_8);
        if (!credentials.equals(auth)) {
            refused++;
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        answer(exchange, gzip(ephemeris(exchange.getRequestHeaders().getFirst("ephSystem"))));
    }

    private static String basic(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header == null ? "" : header.replaceFirst("^Basic ", "");
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
