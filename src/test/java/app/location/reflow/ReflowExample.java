/*
 * Runs the three README scenarios against loopback servers and prints what arrives. Each test
 * points HttpClient.baseUrl at a local server before the SDK sends anything and sets the
 * server-side switches through RemoteConfig. It then drives the SDK and polls with
 * ReflowTestBase.await until the server or the engine stub holds the data. print() undoes the
 * upload framing: a 4-byte length followed by that many gzip bytes of text.
 */
package app.location.reflow;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;

import android.os.HandlerThread;

import com.tencent.tencentmap.lbssdk.officialservice.TencentRtkJni;
import com.tencent.tencentmap.lbssdk.officialservice.TxGposListener;

import common.AppContext;
import common.CipherProvider;
import common.RemoteConfig;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import loopback.CorsServer;
import loopback.UploadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's examples: the core log and GNSS reflows of a host app, and the RTK bridge with the CORS server. */
@RunWith(RobolectricTestRunner.class)
public class ReflowExample {
    @Test
    public void coreLog() throws Exception {
        UploadServer server = new UploadServer();
        HttpClient.baseUrl = server.url(); // the SDK's hosts, reached on this machine
        RemoteConfig.getInstance().update("{\"start_core_log\":1}"); // as the location server would answer
        ReflowManager manager = ReflowManager.getInstance();
        manager.init(new ExampleHost(RuntimeEnvironment.getApplication()));
        // The printed code is 0 on success; ReflowTest shows 3 when start_core_log is off and 4
        // for a second register of the same name.
        System.out.println("register CoreLog: " + manager.registerReflow(new CoreLogReflowConfig()));
        for (String line : new String[]{"fix,39.9,116.3", "fix,39.91,116.31", "fix,39.92,116.32"}) {
            manager.writeData("CoreLog", line);
        }
        // Sends the buffered lines now instead of waiting for the flush timer, which ReflowTest
        // fires by advancing the main looper 20 minutes.
        manager.forceUpload("CoreLog", Reflow.UploadTrigger.BUFFER, 0);
        ReflowTestBase.await(() -> !server.uploads.isEmpty());
        print(server);
        // "All" removes every reflow. ReflowTest shows this also quits the reflow thread and
        // unregisters the connectivity receiver.
        manager.unregisterReflow("All");
        server.stop();
    }

    @Test
    public void gnss() throws Exception {
        UploadServer server = new UploadServer();
        HttpClient.baseUrl = server.url();
        ReflowManager.getInstance().init(new ExampleHost(RuntimeEnvironment.getApplication()));
        // the location server's settings: GNSS reflow on, for adcodes starting 11 (Beijing)
        RemoteConfig.getInstance().update("{\"enable_gnss_reflow\":1,\"enable_gnss_upload_adcode\":\"11\"}");
        ReflowTestBase.network(android.net.ConnectivityManager.TYPE_WIFI); // the host's part: the device is on Wi-Fi
        GmsbfReflowManager gnss = GmsbfReflowManager.getInstance();
        System.out.println("start Gmsbf: " + gnss.start());
        gnss.setOutdoor(true);
        // Type 0 is recorded here only because setOutdoor(true) came first and 110105 matches the
        // "11" list.
        gnss.updateRecordState(0, "110105");
        Location fix = new Location("gps");
        fix.setLatitude(39.9);
        fix.setLongitude(116.3);
        fix.setAccuracy(3f);
        gnss.setLocation(fix);
        // a GnssStatus and a measurements event, as Android's callbacks deliver them
        gnss.onGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 7, 40f, 45f, 120f, true, true, true, false, 0f, false, 0f).build());
        gnss.onGnssMeasurements(new GnssMeasurementsEvent.Builder().setClock(new GnssClock())
                .setMeasurements(java.util.Collections.singletonList(new GnssMeasurement())).build());
        gnss.writeLog("end of walk", true); // forced: off-line file closed and uploaded on Wi-Fi now
        ReflowTestBase.await(() -> !server.uploads.isEmpty());
        print(server);
        gnss.stop();
        server.stop();
    }

    @Test
    public void rtk() throws Exception {
        // RTK runs without ReflowManager.init, so the context goes straight to AppContext, where
        // AccountStore reads it.
        AppContext.set(RuntimeEnvironment.getApplication()); // the SDK's caller hands in its context
        AccountStore.of(AppContext.get()).save(new AccountStore.Account("user_1", "app1")); // the signed-in account
        // The CORS server accepts the provider's default key and password joined by a colon. Its
        // public key is then registered for the CORSSDK log type with CipherProvider.
        CorsServer cors = new CorsServer(RtkProvider.defKey + ":" + RtkProvider.defPass);
        HttpClient.baseUrl = cors.url();
        CipherProvider.getInstance().setPublicKey(ReflowInfo.LogType.CORSSDK, cors.publicKey());
        // The provider is initialised with this thread's looper, and the thread is quit once the
        // engine has stopped.
        HandlerThread thread = new HandlerThread("rtk");
        thread.start();
        RtkProvider.setLocMode(21);
        RtkProvider provider = new RtkProvider();
        provider.init(new TxGposListener() { }, thread.getLooper());
        ReflowTestBase.await(RtkProvider::isStarted);
        System.out.println("engine started with " + TencentRtkJni.startParameters);
        Location fix = new Location("gps");
        fix.setLatitude(39.9);
        fix.setLongitude(116.3);
        // A Location and then a measurements event are posted. The await below expects the engine
        // stub to hold them under "loc" and "measurement".
        provider.sendMessage(6002, 0, 0, fix);
        provider.sendMessage(6001, 0, 0, new GnssMeasurementsEvent.Builder().setClock(new GnssClock())
                .setMeasurements(java.util.Collections.singletonList(new GnssMeasurement())).build());
        // A standard NMEA GGA sentence giving the position, as the engine would pass it.
        String gga = "$GPGGA,123519,3954.000,N,11618.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
        TencentRtkJni.requestAuth(1002, gga); // the engine asks for corrections near its position
        TencentRtkJni.requestAuth(1003, "GPS"); // and for GPS navigation data
        // The stub keeps each delivered payload by name, and "ntrip" and "nav" are filled in
        // answer to the two requests above.
        ReflowTestBase.await(() -> TencentRtkJni.values.keySet().containsAll(java.util.Arrays.asList("loc", "measurement", "ntrip", "nav")));
        for (String name : new String[]{"loc", "ntrip", "nav"}) {
            System.out.println("engine got " + name + ":\n" + new String(TencentRtkJni.values.get(name), StandardCharsets.UTF_8));
        }
        // Removing the listeners stops the engine, and the await checks the stub's running flag
        // before the thread is quit.
        provider.unregisterListeners();
        ReflowTestBase.await(() -> !TencentRtkJni.running);
        System.out.println("engine stopped");
        thread.quitSafely();
        cors.stop();
    }

    private static void print(UploadServer server) throws Exception {
        UploadServer.Upload upload = server.uploads.get(0);
        DataInputStream framed = new DataInputStream(new ByteArrayInputStream(upload.body));
        // readInt takes the 4-byte big-endian length prefix, and readFully then reads exactly that
        // many bytes, which are gunzipped and decoded as UTF-8.
        byte[] encoded = new byte[framed.readInt()];
        framed.readFully(encoded);
        String text = new String(new GZIPInputStream(new ByteArrayInputStream(encoded)).readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("upload server got " + upload.body.length + " bytes at " + upload.target + ", decoded:\n" + text);
    }
}
