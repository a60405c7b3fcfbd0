/*
 * Exercises ReflowManager and its helpers against the loopback upload server. It covers
 * registration return codes and teardown, and core log delivery by force, by timer and on
 * unregister. It also covers MonitorUploadTask's upload counters, directory cleaning and the daily
 * mobile traffic cap. The rest checks report line formats, the log listener, and
 * UploadLocalDirTask's per-run, daily and 30-day limits.
 */
package app.location.reflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;

import common.HandlerThreads;
import common.PermissionInfo;
import common.RemoteConfig;
import common.SpUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ReflowTest extends ReflowTestBase {
    @Test
    public void registerCodesThreadAndReceiver() throws Exception {
        ReflowManager manager = ReflowManager.getInstance();
        // A freshly constructed manager answers 1, where the singleton below answers 0 for the
        // same config.
        assertEquals(1, new ReflowManager().registerReflow(new CoreLogReflowConfig()));
        // A null config and the names "All" and "coreLog" each get 2. "All" is the name
        // unregisterReflow uses for every reflow.
        assertEquals(2, manager.registerReflow(null));
        assertEquals(2, manager.registerReflow(new CoreLogReflowConfig() {
            @Override public String getName() { return "All"; }
        }));
        assertEquals(2, manager.registerReflow(new CoreLogReflowConfig() {
            @Override public String getName() { return "coreLog"; }
        }));
        // A config whose getFlushInterval throws is answered with 5 instead of the exception
        // escaping registerReflow.
        assertEquals(5, manager.registerReflow(new CoreLogReflowConfig() {
            @Override public String getName() { return "Broken"; }
            @Override public long getFlushInterval() { throw new IllegalStateException(); }
        }));
        // With start_core_log at 0, CoreLog is refused with 3. At 1 the first register returns 0
        // and a second one of the same name returns 4.
        RemoteConfig.getInstance().update("{\"start_core_log\":0}");
        assertEquals(3, manager.registerReflow(new CoreLogReflowConfig()));
        RemoteConfig.getInstance().update("{\"start_core_log\":1}");
        assertEquals(0, manager.registerReflow(new CoreLogReflowConfig()));
        assertEquals(4, manager.registerReflow(new CoreLogReflowConfig()));
        assertEquals(0, manager.registerReflow(new GmsbfReflowConfig()));
        // After a successful register the manager is started and a CONNECTIVITY_ACTION receiver is
        // registered.
        assertTrue(manager.started);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION)));

        // Removing one reflow keeps the "tx_loc_reflow" thread while Gmsbf remains. Removing all
        // stops the manager, quits the thread and unregisters the receiver.
        manager.unregisterReflow("CoreLog");
        assertEquals(Collections.singleton("Gmsbf"), manager.reflows.keySet());
        assertTrue(HandlerThreads.get("tx_loc_reflow") != null);
        manager.unregisterReflow("All");
        assertTrue(manager.reflows.isEmpty());
        assertFalse(manager.started);
        assertNull(HandlerThreads.get("tx_loc_reflow"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void coreLogLinesReachTheUploadServerForcedAndByTimer() throws Exception {
        ReflowManager manager = ReflowManager.getInstance();
        manager.registerReflow(new CoreLogReflowConfig());
        manager.writeData("CoreLog", "one");
        manager.writeData("CoreLog", "two");
        manager.forceUpload("CoreLog", Reflow.UploadTrigger.BUFFER, 0);
        await(() -> server.uploads.size() == 1);
        String text = decode(server.uploads.get(0).body);
        assertTrue(text, text.startsWith("LOC_CORE," ) && text.endsWith("\none\ntwo\n"));
        assertEquals("/atta?type=1&multi=1", server.uploads.get(0).target);

        manager.writeData("CoreLog", "three");
        // Advancing the main looper 20 minutes fires the flush timer, which uploads "three" with
        // no forced call.
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        await(() -> server.uploads.size() == 2);
        assertTrue(decode(server.uploads.get(1).body).endsWith("\nthree\n"));

        // Blocks the reflow thread so the write and the unregister queue up behind it. After
        // release, unregistering still sends the pending line as the third upload.
        CountDownLatch busy = new CountDownLatch(1);
        new Handler(HandlerThreads.get("tx_loc_reflow").getLooper()).post(() -> {
            try { busy.await(); } catch (InterruptedException ignored) { }
        });
        manager.writeData("CoreLog", "last line before stop");
        manager.unregisterReflow("CoreLog");
        busy.countDown();
        await(() -> server.uploads.size() == 3);
        assertTrue(decode(server.uploads.get(2).body).endsWith("\nlast line before stop\n"));
    }

    @Test
    public void uploadStatisticsAreCountedReportedAndReset() throws Exception {
        CoreLogReflowConfig config = new CoreLogReflowConfig();
        // Counters are split by file or buffer (file given or null), success or failure, and Wi-Fi
        // or not. The expected results are one 10-byte file success on Wi-Fi, one 5-byte buffer
        // failure, and two 7-byte mobile buffer successes totalling 2 and 14.
        MonitorUploadTask.recordUpload(config, new File("f"), new byte[10], true);
        MonitorUploadTask.recordUpload(config, null, new byte[5], false);
        network(ConnectivityManager.TYPE_MOBILE);
        MonitorUploadTask.recordUpload(config, null, new byte[7], true);
        MonitorUploadTask.recordUpload(config, null, new byte[7], true);
        // The data partition is given 40 free blocks, so internalFree is 40 times the block size.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 40);
        new MonitorUploadTask(config, "test").run();
        ReflowConfig.ReflowListener stats = config.callback;
        assertEquals(Arrays.asList(1L, 10L, 1L, 5L, 2L, 14L),
                Arrays.asList(stats.fileSucWfCount, stats.fileSucWfSize, stats.buffFailWfCount, stats.buffFailWfSize, stats.buffSucNwfCount, stats.buffSucNwfSize));
        assertEquals(0L, stats.fileFailNwfCount);
        assertEquals("free space of the data partition", 40L * ShadowStatFs.BLOCK_SIZE, stats.internalFree);
        // After run() has reported, a new collection starts from zero: the first 16
        // comma-separated fields are all 0.
        assertEquals("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0", new MonitorUploadTask(config, "test").collectMonitorData(config).toString().substring(0, 31));
    }

    @Test
    public void cleanDirByExpirySizeCountAndKeptPattern() throws Exception {
        File dir = Files.createTempDirectory("clean").toFile();
        long now = System.currentTimeMillis();
        File expired = file(dir, "old.log", 10, now - 20_000);
        File empty = file(dir, "empty.log", 0, now);
        File kept = file(dir, "Gmsbf.cur", 500, now - 5000);
        File oldest = file(dir, "a.log", 60, now - 3000);
        File middle = file(dir, "b.log", 60, now - 2000);
        File newest = file(dir, "c.log", 60, now - 1000);
        // The first pass removes the file older than 10 s, the empty file and the oldest .log. The
        // file matching the keep pattern survives even though it is the largest.
        ReflowUtil.cleanDirSafely(dir.getPath(), 10_000, 100, 10, Collections.singletonList("Gmsbf\\.cur"));
        assertFalse(expired.exists() || empty.exists() || oldest.exists());
        assertTrue(kept.exists() && middle.exists() && newest.exists());
        // With no keep list and a count of 1, only the newest file is left, and the file kept
        // earlier goes too.
        ReflowUtil.cleanDirSafely(dir.getPath(), 10_000, 1000, 1, null);
        assertTrue(newest.exists());
        assertFalse(kept.exists() || middle.exists());
        // An uncompilable regex makes the call delete nothing, even with a count of 0.
        ReflowUtil.cleanDirSafely(dir.getPath(), 10_000, 1000, 0, Collections.singletonList("("));
        assertTrue("a bad pattern deletes nothing", newest.exists());
    }

    @Test
    public void mobileTrafficLimitPerDay() {
        CoreLogReflowConfig config = new CoreLogReflowConfig();
        // Off mobile data, even 20,000,000 bytes is not limited.
        assertFalse("not on mobile", ReflowUtil.isExceedMobileTraffic(config, 20_000_000L));
        network(ConnectivityManager.TYPE_MOBILE);
        // 11,000,000 bytes is accepted and counted, and after that even one more byte is over the
        // day's limit.
        assertFalse(ReflowUtil.isExceedMobileTraffic(config, 11_000_000L));
        assertTrue(ReflowUtil.isExceedMobileTraffic(config, 1));
        // Moving the stored day start back 86,400,000 ms, one day, makes the next check begin a
        // new day at zero.
        long yesterday = (Long) SpUtil.get(ReflowUtil.getPrefs(), "CoreLog_today_mobile_buffer_time", 0L) - 86_400_000L;
        SpUtil.put(ReflowUtil.getPrefs(), "CoreLog_today_mobile_buffer_time", yesterday);
        assertFalse("a new day starts from zero", ReflowUtil.isExceedMobileTraffic(config, 1));
    }

    @Test
    public void reportLines() {
        // The report line takes the adcode, package, locale, session and user from the host, plus
        // SystemUtil's manufacturer_model, and leaves several fields empty.
        assertEquals(",,110105," + common.SystemUtil.getDeviceInfo() + ",com.example.host,,,zh_CN,zh_CN,s1,user1",
                ReflowUtil.buildReportLine(host, host));
        assertEquals("dev1,app1,official,cn,maker,model,110105,8G,arm64,15,zh_CN,zh,carrier,2.1,1080x2400,b42,wifi,x,end",
                ReflowUtil.buildReportString(host, "end"));
        // The session key joins the prefix, the adcode and the app version with underscores.
        assertEquals("k_110105_" + common.SystemUtil.getAppVersion(), ReflowUtil.buildSessionKey("k"));
        // The limit -1 keeps trailing empty fields, so the count of 12 holds even when the last
        // fields are blank.
        String[] header = LocationLogger.getReportHeader().split(",", -1);
        assertEquals(12, header.length);
        assertEquals(Arrays.asList("app1", "HostApp", "2.1", SessionUtil.getSessionId()),
                Arrays.asList(header[3], header[4], header[6], header[8]));
        String[] device = LocationLogger.getDeviceInfo().split(",", -1);
        assertEquals(Arrays.asList("7.6.1", "HostApp", "35", "wifi", "", ""),
                Arrays.asList(device[1], device[2], device[4], device[5], device[6], device[7]));
        // The core log header is "LOC_CORE", then the report header's first field, then two empty
        // fields before the app id.
        assertTrue(new CoreLogReflowConfig().buildHeader().startsWith("LOC_CORE," + header[0] + ",,,app1,"));
    }

    @Test
    public void sdkLogReachesTheListener() throws Exception {
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        LocationLogger.setLogListener((level, log) -> lines.add(level + ":" + log));
        LocationLogger.printLog("hello");
        // The expected line is level 4, then the "txLoc" tag, an 8-digit date, a 6-digit time with
        // milliseconds, and two numbers before the message.
        assertTrue(lines.get(0), lines.get(0).matches("4:txLoc,\\d{8}-\\d{6}:\\d{3},\\d+,\\d+,hello"));
        PermissionInfo info = new PermissionInfo();
        info.mask = PermissionInfo.FINE | PermissionInfo.BACKGROUND;
        // The flags line arrives later, hence the await, and each flag prints as 0 or 1 from the
        // mask.
        LocationLogger.printPermissionFlags("test", info);
        await(() -> lines.size() == 2);
        assertTrue(lines.get(1), lines.get(1).endsWith(",permissionFlag,fine=1,coarse=0,background=1"));
        LocationLogger.setLogListener(null);
    }

    /** Small limits: once {mobile 50, other 100}, a day {50, 100}, 30 days 1000. */
    static class SmallConfig extends GmsbfReflowConfig {
        /**
         * A test can change month to lower the 30-day cap midway.
         */
        long month = 1000;
        @Override public long[] getSizeLimits() { return new long[]{50, 100}; }
        @Override public long[] getQuotaLimits() { return new long[]{50, 100}; }
        @Override public long getMonthMaxSize() { return month; }
        /**
         * MobileAndWifi lets the limits test go on uploading after switching to mobile data.
         */
        @Override public NetworkType getNetworkType() { return NetworkType.MobileAndWifi; }
    }

    @Test
    public void localDirUploadLimits() throws Exception {
        SmallConfig config = new SmallConfig();
        File dir = new File(config.getDirPath());
        dir.mkdirs();
        long now = System.currentTimeMillis();
        file(dir, "Gmsbf.cur", 40, now);
        File[] files = {file(dir, "1.log", 40, now - 3000), file(dir, "2.log", 40, now - 2000), file(dir, "3.log", 40, now - 1000)};
        // Newest files go first: 3.log and 2.log make 80 bytes, and adding 1.log would pass the
        // once limit of 100, so it stays.
        new UploadLocalDirTask(config, false, "test").run();
        assertEquals("once: two of three, newest first", 2, server.uploads.size());
        assertFalse(files[2].exists() || files[1].exists());
        new UploadLocalDirTask(config, false, "test").run();
        assertEquals("a day: 80 sent, 40 more is over 100", 2, server.uploads.size());
        network(ConnectivityManager.TYPE_MOBILE);
        config.month = 100;
        new UploadLocalDirTask(config, false, "test").run();
        assertEquals("30 days: 80 sent, 40 more is over 100", 2, server.uploads.size());
        // A forced run sends 1.log in spite of the limits and leaves the .cur file in place.
        new UploadLocalDirTask(config, true, "test").run();
        assertEquals("forced", 3, server.uploads.size());
        assertFalse(files[0].exists());
        assertTrue("the file being written stays", new File(dir, "Gmsbf.cur").exists());
    }

    @Test
    public void localDirUploadDeniedOrFailed() throws Exception {
        GmsbfReflowConfig config = new GmsbfReflowConfig();
        File dir = new File(config.getDirPath());
        dir.mkdirs();
        File older = file(dir, "1.log", 40, System.currentTimeMillis() - 2000);
        File newer = file(dir, "2.log", 40, System.currentTimeMillis() - 1000);
        // The default GmsbfReflowConfig does not upload on mobile data, and -1 means no network,
        // so even forced runs send nothing here.
        network(ConnectivityManager.TYPE_MOBILE);
        new UploadLocalDirTask(config, true, "test").run();
        network(-1);
        new UploadLocalDirTask(config, true, "test").run();
        assertTrue("not on mobile data for a Wi-Fi config, not without network", server.uploads.isEmpty());
        network(ConnectivityManager.TYPE_WIFI);
        // With the server failing, both files stay and the failure is counted in fileFailWfCount.
        server.fail(true);
        new UploadLocalDirTask(config, false, "test").run();
        assertTrue(older.exists() && newer.exists());
        assertEquals(1L, new MonitorUploadTask(config, "test").collectMonitorData(config).fileFailWfCount);
    }
}
