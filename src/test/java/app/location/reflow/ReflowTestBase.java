/*
 * Prepares each reflow test. It starts a new upload server replacement and makes its URL
 * HttpClient's base URL. It clears the reflow manager singleton and initialises it with an
 * ExampleHost on the Robolectric application. It turns on the core log and GNSS reflow through
 * remote config and sets a connected Wi-Fi network. Teardown unregisters reflows under "All" and
 * stops the server. Static helpers let subclasses change the network, poll for a condition, unpack
 * an uploaded payload and make files of a given size and age.
 */
package app.location.reflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import common.RemoteConfig;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import loopback.UploadServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A host, the upload server replacement and Wi-Fi, set up for each reflow test. */
public abstract class ReflowTestBase {
    final ExampleHost host = new ExampleHost(RuntimeEnvironment.getApplication());
    UploadServer server;

    @Before
    public void setUp() throws Exception {
        server = new UploadServer();
        HttpClient.baseUrl = server.url();
        ReflowManager.instance = null;
        ReflowManager.getInstance().init(host);
        RemoteConfig.getInstance().update("{\"start_core_log\":1,\"enable_gnss_reflow\":1}");
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        ReflowManager.getInstance().unregisterReflow("All");
        server.stop();
    }

    /**
     * A negative type clears the active network. Any other value installs a connected NetworkInfo
     * of that type, such as ConnectivityManager.TYPE_WIFI in setUp.
     */
    static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Checks the condition first, then again every 20 ms. The assertion fails with "timed out"
     * once 10 s pass without the condition becoming true.
     */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * Expects a 4-byte big-endian length, then exactly that many gzip bytes, then nothing. A
     * prefix of 30 reads 30 bytes, and any extra trailing byte fails the -1 check.
     */
    static String decode(byte[] framed) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(framed));
        byte[] encoded = new byte[in.readInt()];
        in.readFully(encoded);
        assertEquals(-1, in.read());
        return new String(new GZIPInputStream(new ByteArrayInputStream(encoded)).readAllBytes(), "UTF-8");
    }

    static File file(File dir, String name, int size, long modified) throws Exception {
        File file = new File(dir, name);
        // The file holds size zero bytes. Setting the time afterwards lets tests give files an age
        // that does not depend on the order they were created.
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(modified);
        return file;
    }
}
