/*
 * Drives GmsbfReflowManager directly and checks what the loopback upload server receives. Each
 * test sets the adcode list through RemoteConfig, goes through started(), then feeds a location, a
 * GnssStatus and a measurements event. started() also shows that updateRecordState has no effect
 * before start(). The server, network switching, decode and await come from ReflowTestBase.
 */
package app.location.reflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.net.ConnectivityManager;

import common.RemoteConfig;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GmsbfTest extends ReflowTestBase {

    private GmsbfReflowManager started(String adcodes) throws Exception {
        // The list is comma-separated: "11,31" accepts 110105 and 310000 but not 120000.
        RemoteConfig.getInstance().update("{\"enable_gnss_upload_adcode\":\"" + adcodes + "\"}");
        GmsbfReflowManager gnss = new GmsbfReflowManager();
        gnss.updateRecordState(10, "110105");
        assertEquals("nothing before the module starts", 0, gnss.allowRecord);
        assertEquals(0, gnss.start());
        return gnss;
    }

    @Test
    public void gnssRecordsGoOffLineToTheUploadServerOnWifi() throws Exception {
        GmsbfReflowManager gnss = started("11,31");
        gnss.setOutdoor(true);
        gnss.updateRecordState(0, "110105");
        Location location = new Location("gps");
        location.setLatitude(39.9);
        location.setLongitude(116.3);
        gnss.setLocation(location);
        gnss.onGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 7, 40f, 45f, 120f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 35f, 30f, 60f, true, true, false, false, 0f, false, 0f).build());
        gnss.onGnssMeasurements(new GnssMeasurementsEvent.Builder().setClock(new GnssClock())
                .setMeasurements(Collections.singletonList(new GnssMeasurement())).build());
        // A forced write closes the off-line file. On Wi-Fi it is then uploaded and deleted, which
        // the final await checks by finding the directory empty.
        gnss.writeLog("last\nline", true);
        await(() -> server.uploads.size() == 1);
        // Records within a line are joined by "&#", which also replaces the newline in logged
        // text. The status line carries the fix to six decimals and the satellite count 2. BeiDou
        // is written as 5 and GPS as 1, which are GnssStatus's constellation constants.
        String[] lines = decode(server.uploads.get(0).body).split("\n");
        assertEquals(4, lines.length);
        assertTrue(lines[0], lines[0].startsWith("a,") && lines[0].endsWith(",7.6.1.official_1"));
        assertTrue(lines[1], lines[1].matches("Status,.*,39\\.900000,116\\.300000,.*,2&#Sat,5,7,.*&#Sat,1,3,.*,TXEPOCHEND&#,\\d+"));
        assertTrue(lines[2], lines[2].matches("Raw,.*,TXEPOCHEND&#,\\d+"));
        assertTrue(lines[3], lines[3].matches("last&#line,\\d+"));
        assertEquals("/atta?type=5&multi=1&merge=1", server.uploads.get(0).target);
        await(() -> new File(gnss.config().getDirPath()).list().length == 0);
    }

    @Test
    public void recordingGate() throws Exception {
        GmsbfReflowManager gnss = started("11,31");
        assertTrue(gnss.isAdcodeUploadable("310000"));
        assertFalse(gnss.isAdcodeUploadable("120000"));
        assertFalse(gnss.isAdcodeUploadable(null));
        gnss.updateRecordState(10, "110105");
        // Type 10 allows recording even while indoors, and allowed shows as 4.
        assertEquals("type 10 indoors", 4, gnss.allowRecord);
        gnss.updateRecordState(0, "110105");
        assertEquals("neither outdoor nor type 10", 0, gnss.allowRecord);
        gnss.setOutdoor(true);
        // After the list is emptied, updateRecordState with the same adcode still gives 4 because
        // the answer is cached per adcode. Only the new adcode 120000 is checked against the empty
        // list.
        RemoteConfig.getInstance().update("{\"enable_gnss_upload_adcode\":\"\"}");
        assertFalse("an empty list blocks all", gnss.isAdcodeUploadable("110105"));
        gnss.updateRecordState(0, "110105");
        assertEquals("a repeated adcode keeps the cached answer", 4, gnss.allowRecord);
        gnss.updateRecordState(0, "120000");
        assertEquals(0, gnss.allowRecord);

        gnss.setLocation(new Location("gps"));
        gnss.onGnssStatus(new GnssStatus.Builder().build());
        gnss.writeLog("marker", true);
        await(() -> server.uploads.size() == 1);
        // Only the header and the marker line arrive, so the status fed while allowRecord was 0
        // was not recorded.
        assertEquals("no record while not allowed", 2, decode(server.uploads.get(0).body).split("\n").length);
    }

    @Test
    public void gnssFilesWaitOnMobileData() throws Exception {
        // On mobile data the closed file stays as one .log and nothing is sent.
        network(ConnectivityManager.TYPE_MOBILE);
        GmsbfReflowManager gnss = started("11");
        gnss.writeLog("kept", true);
        File dir = new File(gnss.config().getDirPath());
        await(() -> dir.list() != null && dir.list().length == 1 && dir.list()[0].endsWith(".log"));
        assertTrue(server.uploads.isEmpty());
    }
}
