/*
 * Carries one NTRIP request off the caller's thread, holding the GGA sentence, headers and key
 * that RtkProvider.requestNtrip prepared.
 */
package app.location.reflow;

import common.BaseTask;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class NtripTask extends BaseTask {

    public final String gga;
    public final HashMap<String, String> headers;
    public final byte[] key;

    public NtripTask(RtkProvider provider, String gga, HashMap<String, String> headers, byte[] key) {
        this.gga = gga;
        this.headers = headers;
        this.key = key;
    }

    @Override
    public void run() {
        // The GGA text is the POST body; the key travels only to the callback, which uses it to
        // decrypt the reply.
        HttpClient.postRaw(RtkProvider.getCorsUrl() + "/" + RtkProvider.getRtcmFormat(),
                gga.getBytes(StandardCharsets.UTF_8), headers,
                new NtripCallback(this));
    }
}
