/*
 * Drives RtkProvider on the Robolectric main looper against a loopback CORS server.
 * TencentRtkJni's static fields show what reaches the engine: the values map under "loc",
 * "measurement", "ntrip" and "nav", plus startParameters and running. setUp saves an account and
 * points HttpClient and the CORSSDK public key at the server. It also resets started,
 * beidouSupport, locMode and the values map, because these static fields persist between tests.
 * The tests cover start rules and throttling, forwarding of fixes and measurements, NTRIP
 * corrections and rejected requests, navigation data, BeiDou detection and the GNSS source check.
 */
package app.location.reflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.tencentmap.lbssdk.officialservice.RegTxGposListener;
import com.tencent.tencentmap.lbssdk.officialservice.TencentRtkJni;
import com.tencent.tencentmap.lbssdk.officialservice.TxGposListener;

import common.AppContext;
import common.Base64Util;
import common.CipherProvider;
import common.HandlerUtil;
import common.SpUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import loopback.CorsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RtkTest {
    static final String GGA = "$GPGGA,123519,3954.000,N,11618.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
    private CorsServer cors;
    private RtkProvider provider;
    private final TxGposListener listener = new TxGposListener() { };

    @Before
    public void setUp() throws Exception {
        AppContext.set(RuntimeEnvironment.getApplication());
        AccountStore.of(AppContext.get()).save(new AccountStore.Account("us_er1", "app1"));
        // The server is given the provider's default key and password, joined with a colon, as its
        // credentials.
        cors = new CorsServer(RtkProvider.defKey + ":" + RtkProvider.defPass);
        HttpClient.baseUrl = cors.url();
        CipherProvider.getInstance().setPublicKey(ReflowInfo.LogType.CORSSDK, cors.publicKey());
        TencentRtkJni.values.clear();
        RtkProvider.started = false;
        RtkProvider.beidouSupport = 0;
        RtkProvider.setLocMode(21);
    }

    @After
    public void tearDown() {
        if (provider != null) {
            provider.unregisterListeners();
        }
        cors.stop();
    }

    /**
     * Keeps the provider in the field so tearDown unregisters it. Idling lets init's queued work
     * run before the start is asserted.
     */
    private RtkProvider startedProvider() {
        provider = new RtkProvider();
        provider.init(listener, Looper.getMainLooper());
        ShadowLooper.idleMainLooper();
        assertTrue(RtkProvider.isStarted());
        return provider;
    }

    @Test
    public void engineStartsFeedsRestartsAndStops() {
        RtkProvider.setLocMode(5);
        new RtkProvider().init(listener, Looper.getMainLooper());
        ShadowLooper.idleMainLooper();
        assertFalse("only modes 21 and 22 start", RtkProvider.isStarted());
        // A mode of 31 is stored as 22, which is the mode later passed to the engine at
        // startParameters index 5.
        RtkProvider.setLocMode(31);
        assertEquals(22, RtkProvider.locMode);

        RtkProvider.corsUrl = ""; // a start the engine refuses
        RtkProvider provider = new RtkProvider();
        provider.init(listener, Looper.getMainLooper());
        ShadowLooper.idleMainLooper();
        assertFalse(RtkProvider.isStarted());
        // The listener is registered even though the start failed.
        assertEquals(listener, RegTxGposListener.listener);
        provider.sendMessage(6002, 0, 0, new Location("gps"));
        ShadowLooper.idleMainLooper();
        assertNull("nothing reaches the engine before it started", TencentRtkJni.values.get("loc"));

        RtkProvider.corsUrl = "https://corssdk.map.qq.com";
        // Message 6010 asks for a start. It is refused here because the failed attempt above was
        // less than 5 s ago.
        HandlerUtil.sendEmpty(provider.handler, 6010);
        ShadowLooper.idleMainLooper();
        assertFalse("throttled: within 5 s of the last attempt", RtkProvider.isStarted());
        // Moving lastStartTime back 6000 ms puts the last attempt outside the 5 s window. Idling 6
        // s then lets the delayed messages run the retried start.
        provider.lastStartTime -= 6000;
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(RtkProvider.isStarted());
        // Index 3 joins the saved user with its underscore removed, the app and "official":
        // "us_er1" and "app1" give "user1_app1_official".
        assertEquals("user1_app1_official", TencentRtkJni.startParameters.get(3));
        assertEquals(22, TencentRtkJni.startParameters.get(5));

        provider.sendMessage(6002, 0, 0, new Location("gps"));
        // 6002 carries a Location and 6001 a measurements event. A Location with zero latitude and
        // longitude is written as "Fix,gps,0.000000,0.000000,...", and a measurement batch ends
        // with ",TXEPOCHEND" and a newline.
        provider.sendMessage(6001, 0, 0, new GnssMeasurementsEvent.Builder().setClock(new GnssClock())
                .setMeasurements(Collections.singletonList(new GnssMeasurement())).build());
        ShadowLooper.idleMainLooper();
        assertTrue(new String(TencentRtkJni.values.get("loc")).startsWith("Fix,gps,0.000000,0.000000,"));
        assertTrue(new String(TencentRtkJni.values.get("measurement")).endsWith(",TXEPOCHEND\n"));
        // After the looper idles, unregistering has cleared both the provider's started flag and
        // the engine's running state.
        provider.unregisterListeners();
        ShadowLooper.idleMainLooper();
        assertFalse(RtkProvider.isStarted() || TencentRtkJni.running);
    }

    @Test
    public void ntripCorrectionsReachTheEngine() throws Exception {
        RtkProvider provider = startedProvider();
        // requestAuth with 1002 and a GGA sentence makes the provider fetch corrections from the
        // server. The bytes are removed after the check, so the closing emptiness assertion only
        // sees later arrivals.
        TencentRtkJni.requestAuth(1002, GGA);
        ReflowTestBase.await(() -> TencentRtkJni.values.containsKey("ntrip"));
        assertArrayEquals(CorsServer.corrections(GGA), TencentRtkJni.values.remove("ntrip"));

        // With allowNtrip off, this request must leave nothing behind, which the final isEmpty
        // check covers.
        RtkProvider.allowNtrip = false;
        TencentRtkJni.requestAuth(1002, GGA);
        RtkProvider.allowNtrip = true;
        // Sends an empty auth string, a non-base64 one and one with wrong credentials, then waits
        // until the server has counted one refusal.
        provider.requestNtrip("", GGA);
        provider.requestNtrip("A", GGA); // not base64
        provider.requestNtrip(Base64Util.encode("intruder:guess".getBytes()), GGA);
        ReflowTestBase.await(() -> cors.refused == 1);

        // The key also serves as the AES IV in aes(). The first payload is encrypted under another
        // key. The second decrypts to 200 zero bytes, which are not gzip data. Neither yields
        // corrections.
        byte[] key = "0123456789abcdef".getBytes();
        NtripCallback callback = new NtripCallback(new NtripTask(provider, GGA, null, key));
        callback.onSuccess(Base64Util.encode(aes("9876543210fedcba".getBytes(), new byte[200])).getBytes());
        callback.onSuccess(Base64Util.encode(aes(key, new byte[200])).getBytes());
        // After unregistering, a further auth request must also yield nothing. The 300 ms sleep
        // gives background work time to land before the map is checked.
        provider.unregisterListeners();
        TencentRtkJni.requestAuth(1002, GGA);
        Thread.sleep(300);
        assertTrue("wrong key, not gzip, after unregistering: nothing", TencentRtkJni.values.isEmpty());
    }

    @Test
    public void navigationDataReachesTheEngine() throws Exception {
        startedProvider();
        // Code 1003 with "BDS" requests navigation data for that system. The result is compared
        // with what the server serves for the same name.
        TencentRtkJni.requestAuth(1003, "BDS");
        ReflowTestBase.await(() -> TencentRtkJni.values.containsKey("nav"));
        assertArrayEquals(CorsServer.ephemeris("BDS"), TencentRtkJni.values.get("nav"));
    }

    @Test
    public void beidouSupportAndGnssSource() {
        // Eleven GPS satellites leave support unknown (0). Twelve GPS-only satellites set -1. A
        // single BeiDou satellite sets 1 and stores it under "is_support_beidou" in the
        // "LocationSDK" preferences.
        RtkProvider.checkBeidouSupport(satellites(GnssStatus.CONSTELLATION_GPS, 11));
        assertEquals("a sparse sky leaves it unknown", 0, RtkProvider.getBeidouSupport());
        RtkProvider.checkBeidouSupport(satellites(GnssStatus.CONSTELLATION_GPS, 12));
        assertEquals(-1, RtkProvider.getBeidouSupport());
        RtkProvider.checkBeidouSupport(satellites(GnssStatus.CONSTELLATION_BEIDOU, 1));
        assertEquals(1, RtkProvider.getBeidouSupport());
        assertEquals(1, SpUtil.get(SpUtil.getPrefs("LocationSDK"), "is_support_beidou", 0));
        // Clearing the field and calling init shows that the value is read back from those
        // preferences.
        RtkProvider.beidouSupport = 0;
        RtkProvider provider = new RtkProvider();
        provider.init(listener, Looper.getMainLooper());
        provider.unregisterListeners();
        assertEquals("restored at init", 1, RtkProvider.getBeidouSupport());

        Bundle extra = new Bundle();
        extra.putString("gnss_source", "rtk");
        // "rtk" is accepted and "network" is not. Missing extras or a null location give an empty
        // source.
        assertTrue(RtkProvider.isSupportedSource(new TxLocation(extra)));
        extra.putString("gnss_source", "network");
        assertFalse(RtkProvider.isSupportedSource(new TxLocation(extra)));
        assertEquals("", RtkProvider.getGnssSource(new TxLocation(null)));
        assertEquals("", RtkProvider.getGnssSource(null));
    }

    /**
     * Builds satellites 1 to count of one constellation, each with the same signal and sky
     * position and each used in the fix.
     */
    private static GnssStatus satellites(int constellation, int count) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 1; i <= count; i++) {
            builder.addSatellite(constellation, i, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f);
        }
        return builder.build();
    }

    /**
     * Encrypts with CBC and PKCS5 padding, with the key also serving as the IV. 200 bytes pad to
     * 208, the next multiple of 16.
     */
    private static byte[] aes(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return cipher.doFinal(data);
    }
}
