/*
 * Drives the native RTK positioning engine. init creates a handler on the given looper and, in RTK
 * location modes, posts a start message and registers for auth events. Start, stop, fix and
 * measurement messages run on that handler, which formats fixes and GNSS measurements as text and
 * feeds them to the engine only while it is started. Auth events trigger NTRIP and navigation-data
 * requests on the thread pool, and their replies are also pushed into the engine.
 */
package app.location.reflow;

import android.location.GnssMeasurementsEvent;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.tencent.tencentmap.lbssdk.officialservice.RegTxGposListener;
import com.tencent.tencentmap.lbssdk.officialservice.TencentRtkJni;
import com.tencent.tencentmap.lbssdk.officialservice.TxGposListener;

import common.AppContext;
import common.AuthEvent;
import common.BaseTask;
import common.Base64Util;
import common.CipherProvider;
import common.DeviceUtil;
import common.Event;
import common.EventListener;
import common.GnssFormatter;
import common.GnssStat;
import common.GnssStatParser;
import common.HandlerUtil;
import common.KeyCipher;
import common.ListenerManager;
import common.LogUtil;
import common.RandomUtil;
import common.SdkInfo;
import common.SpUtil;
import common.ThreadPool;
import common.ZipUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

public class RtkProvider {

    /**
     * Fetched in the constructor and again lazily in requestNtrip if it is still null.
     */
    public KeyCipher cipher = null;
    /**
     * Created by init on the caller's looper and null until then, so startRtk cannot schedule its
     * delayed retry before init has run.
     */
    public MessageHandler handler;
    public TxGposListener gposListener;

    /**
     * Static, so the start state is shared by every RtkProvider; it is set only after the engine
     * reports success and is cleared by stopRtk.
     */
    public static boolean started = false;

    public static String defKey = "LocationSDKDefKey";
    public static String defPass = "LocationSDKDefPass";

    public String deviceId = "LocationSDKDefId";
    public String deviceType = "LocationSDKDefType";

    /**
     * Stays 0 until learned; checkBeidouSupport sets 1 or -1 and persists it, and init reloads the
     * stored value.
     */
    public static int beidouSupport = 0;
    public static int outputRate = 10;
    public static int locMode = 21;
    public static int ephMode = 0;
    public static boolean allowNtrip = true;
    public static String corsUrl = "https://corssdk.map.qq.com";
    public static int corsPort = 8002;
    public static String rtcmFormat = "RTCM32";

    /**
     * Wall-clock time of the last start attempt; its initial 0 means the first start is never
     * throttled.
     */
    public long lastStartTime = 0;

    public RtkProvider() {
        this.cipher = CipherProvider.getInstance().getCipher(ReflowInfo.LogType.CORSSDK);
    }

    /**
     * Maps a device code onto the engine mode: 21 or 22 give 21, 31 gives 22, and anything else
     * gives 20 and returns without logging, which makes init skip RTK entirely.
     */
    public static void setLocMode(int device) {
        if (device == 21 || device == 22) {
            locMode = 21;
        } else if (device == 31) {
            locMode = 22;
        } else {
            locMode = 20;
            return;
        }
        if (LogUtil.isDebugOn()) {
            LogUtil.debugLog("RTK", "setLocMode:" + device + "," + locMode);
        }
    }


    public String formatMeasurements(GnssMeasurementsEvent event) {
        return GnssFormatter.formatMeasurements(event);
    }


    /**
     * Builds one "Fix" line with the provider tag, position, altitude, speed, accuracy, bearing,
     * current wall-clock ms and fix time; Locale.ENGLISH keeps the decimal point a dot under any
     * device locale.
     */
    public String formatFix(Location location) {
        return String.format(Locale.ENGLISH, "Fix,%s,%f,%f,%f,%f,%f,%f,%d,%d\n",
                "gps", location.getLatitude(), location.getLongitude(),
                location.getAltitude(), location.getSpeed(),
                location.getAccuracy(), location.getBearing(),
                System.currentTimeMillis(),
                location.getTime());
    }

    public void sendMessage(int what, int arg1, int arg2, Object obj) {
        HandlerUtil.sendMessage(handler, what, arg1, arg2, obj);
    }

    public void init(TxGposListener gposListener, Looper looper) {
        this.handler = new MessageHandler(looper);
        this.gposListener = gposListener;
        // A stored 1 makes checkBeidouSupport skip its satellite count after a restart.
        beidouSupport = (Integer) SpUtil.get(SpUtil.getPrefs("LocationSDK"), "is_support_beidou", 0);

        // Only modes 21 and 22 start the engine; in mode 20 the handler stays idle and no auth
        // events are received.
        if (locMode == 21 || locMode == 22) {
            // 6010: start rtk
            HandlerUtil.sendEmpty(handler, 6010);
            ListenerManager.getInstance().register(eventListener);
        } else {
            if (LogUtil.isInfoEnabled()) {
                LogUtil.info("TxRtkProvider", "not rtk mode");
            }
        }
    }

    public void requestNavData(String auth, String ephSystem) {
        if (auth == null || ephSystem == null || auth.isEmpty() || ephSystem.isEmpty()) {
            if (LogUtil.isDebugOn()) {
                LogUtil.debugLog("RTK", "param not valid, auth:" + mask(auth) + ", ephSystem:" + ephSystem);
            }
            return;
        }
        final String NAV_URL = "https://corssdk.map.qq.com/ephdata";
        final HashMap<String, String> headers = new HashMap<>();
        // Unlike requestNtrip, the auth value is sent as given with encryptType 3 and an empty
        // body.
        headers.put("Authorization", "Basic " + auth);
        headers.put("encryptType", "3");
        headers.put("ephSystem", ephSystem);

        if (LogUtil.isDebugOn()) {
            LogUtil.debugLog("RTK", "requestNav, ephSystem:" + ephSystem);
        }
        ThreadPool.execute(new BaseTask() {
            @Override
            public void run() {
                HttpClient.post(NAV_URL, new byte[0], headers, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        // The reply is only unzipped, not decrypted; a null result is dropped
                        // without logging.
                        bytes = ZipUtil.unzip(bytes);
                        if (bytes == null) {
                            return;
                        }
                        if (LogUtil.isDebugOn()) {
                            LogUtil.debugLog("RTK", "requestNav succ, size:" + bytes.length);
                        }
                        TencentRtkJni.setGlobalConfigStringValue("nav".getBytes(StandardCharsets.UTF_8), bytes);
                    }

                    @Override
                    public void onFailure(String desc) {
                        if (LogUtil.isDebugOn()) {
                            LogUtil.debugLog("RTK", "requestNav fail, " + desc);
                        }
                    }
                });
            }
        });
    }

    public void requestNtrip(String auth, String gga) {
        // The allowNtrip switch is checked before validation, so a disabled request returns even
        // when its parameters are bad.
        if (!allowNtrip) {
            if (LogUtil.isInfoEnabled()) {
                LogUtil.info("TxRtkProvider", "not allow ntrip");
            }
            return;
        }
        if (LogUtil.isInfoEnabled()) {
            LogUtil.info("TxRtkProvider", "requestNtripAsync " + mask(auth) + " " + gga);
        }

        if (auth == null || gga == null || auth.isEmpty() || gga.isEmpty()) {
            if (LogUtil.isDebugOn()) {
                LogUtil.debugLog("RTK", "param not valid, auth:" + mask(auth) + ", gga:" + gga);
            }
            return;
        }
        // auth arrives Base64-encoded, and the cipher encrypts the decoded bytes rather than the
        // text.
        byte[] decode = Base64Util.decode(auth);
        if (decode == null) {
            if (LogUtil.isDebugOn()) {
                LogUtil.debugLog("RTK", "base64 decode fail");
            }
            return;
        }
        if (cipher == null) {
            cipher = CipherProvider.getInstance().getCipher(ReflowInfo.LogType.CORSSDK);
        }
        // random key, also used to decrypt the ntrip response
        final byte[] key = RandomUtil.randomBytes(16);
        byte[] enc = cipher.encrypt(decode, key);
        // A null or empty result ends the request here, so the header below always carries the
        // encrypted form.
        if (enc == null || enc.length == 0) {
            if (LogUtil.isDebugOn()) {
                LogUtil.debugLog("RTK", "rsa enc fail");
            }
            return;
        }
        auth = Base64Util.encode(enc);
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + auth);
        headers.put("encryptType", "4");
        headers.put("coordType", String.valueOf(corsPort));
        // These fields hold their placeholders until startRtk gets past its throttle check, which
        // sets them before calling the engine.
        headers.put("deviceId", deviceId);
        headers.put("deviceType", deviceType);

        if (LogUtil.isDebugOn()) {
            LogUtil.debugLog("RTK", "requestNtrip, gga:" + gga);
        }

        ThreadPool.execute(new NtripTask(this, gga, headers, key));
    }


    public void stopRtk() {
        if (handler != null) {
            // Any pending or delayed start is cancelled first, so a retry queued by startRtk
            // cannot restart the engine after this stop.
            HandlerUtil.cancel(handler, 6010);
        }
        if (!started) {
            if (LogUtil.isInfoEnabled()) {
                LogUtil.info("TxRtkProvider", "already close");
            }
            return;
        }
        TencentRtkJni.stopRtk();
        if (LogUtil.isDebugOn()) {
            LogUtil.debugLog("RTK", "stopRTK");
        }
        started = false;

    }

    public final int getLocMode() {
        return locMode;
    }

    public void unregisterListeners() {
        // 6009: stop rtk
        HandlerUtil.sendEmpty(handler, 6009);
        // After this, auth events no longer trigger NTRIP or navigation requests.
        ListenerManager.getInstance().unregister(eventListener);
    }

    /**
     * Created with the instance and registered in init. It reacts only to auth events, whose param
     * is the GGA sentence for code 1002 and the ephemeris system for code 1003.
     */
    public EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (event.getType() != AuthEvent.TYPE) {
                return;
            }
            AuthEvent authEvent = (AuthEvent) event;
            // 1002: ntrip request, 1003: navigation data request
            if (authEvent.getCode() == 1002) {
                requestNtrip(authEvent.getAuth(), authEvent.getParam());
            } else if (authEvent.getCode() == 1003) {
                requestNavData(authEvent.getAuth(), authEvent.getParam());
            }
        }
    };

    public final void startRtk() {
        if (started) {
            if (LogUtil.isInfoEnabled()) {
                LogUtil.info("TxRtkProvider", "already start");
            }
            return;
        }
        // Limits starts to one per 5 s. With 2000 ms since the last attempt, the start is
        // re-posted with a 4000 ms delay, landing 6000 ms after that attempt and so outside the
        // window.
        long timeFromStart = System.currentTimeMillis() - lastStartTime;
        if (timeFromStart < 5000) {
            if (handler != null) {
                HandlerUtil.sendDelayed(handler, 6010, 6000 - timeFromStart);
                if (LogUtil.isInfoEnabled()) {
                    LogUtil.info("TxRtkProvider", "timeFromStart:" + timeFromStart + ",startDelay");
                }
            }
            return;
        }
        // The time is recorded before the engine call, so a failed start also counts toward the
        // throttle.
        lastStartTime = System.currentTimeMillis();
        // Underscores are stripped from the user id before the app id and channel are appended
        // with "_"; user id "ab_c", app id "42" and channel "x" give "abc_42_x".
        String uniID = AccountStore.of(AppContext.get()).getAccount().getUserId().replaceAll("_", "");
        if (LogUtil.isInfoEnabled()) {
            LogUtil.info("TxRtkProvider", "getUserId, " + uniID);
        }
        uniID += "_" + AccountStore.of(AppContext.get()).getAccount().getAppId() + "_" + SdkInfo.channel;
        String type = DeviceUtil.getDeviceType();
        this.deviceType = type.isEmpty() ? this.deviceType : type;
        this.deviceId = uniID;

        if (LogUtil.isInfoEnabled()) {
            LogUtil.info("TxRtkProvider", "setDeviceInfo, UniID:" + deviceId + ", DeviceType:" + deviceType);
        }
        int locMode = getLocMode();
        TencentRtkJni.startLog(LogUtil.getLogDir());

        int ret = TencentRtkJni.startRtk(defKey, defPass, deviceType, deviceId, outputRate, locMode, ephMode, corsUrl, corsPort, rtcmFormat);
        // Only a return of 1 counts as success; any other value leaves started false, so a later
        // start message tries again.
        if (ret == 1) {
            if (LogUtil.isDebugOn()) {
                LogUtil.debugLog("RTK", String.format(Locale.ENGLISH, "startRtk succ,%s,%s,%s,%s,%d,%d,%d,%s,%s,%s",
                        defKey, mask(defPass), deviceType, deviceId, outputRate, locMode, ephMode, corsUrl, corsPort, rtcmFormat));
            }
            started = true;
        } else {
            if (LogUtil.isDebugOn()) {
                LogUtil.debugLog("RTK", "startRtk fail," + ret);
            }
        }
    }

    public static String getCorsUrl() {
        return corsUrl;
    }

    public static String getRtcmFormat() {
        return rtcmFormat;
    }

    public static boolean isStarted() {
        return started;
    }

    public static boolean isSupportedSource(TxLocation location) {
        String source = getGnssSource(location);
        // getGnssSource never returns null, and an unknown source is simply unsupported.
        return source.equals("beidou") || source.equals("rtk") || source.equals("single");
    }


    public static int getBeidouSupport() {
        return beidouSupport;
    }

    /**
     * Returns "" for a null location, a missing extras bundle, or a missing or empty "gnss_source"
     * entry.
     */
    public static String getGnssSource(TxLocation location) {
        if (location == null) {
            if (LogUtil.isDebugOn()) {
                LogUtil.debugLog("RTK", "location is null");
            }
            return "";
        }
        BaseBundle extra = location.getExtra();
        if (extra != null) {
            String source = extra.getString("gnss_source");
            if (source != null && !source.isEmpty()) {
                return source;
            }
        }
        return "";
    }

    public static void checkBeidouSupport(Object gnssStatus) {
        // The value 1 is final: once a BeiDou satellite has been seen, the status is no longer
        // parsed.
        if (beidouSupport == 1) {
            return;
        }
        GnssStat gnssStat = GnssStatParser.parse(gnssStatus);
        int count = gnssStat.countBeidou();
        // One BeiDou satellite marks support. With none, the value becomes -1 only once countTotal
        // reaches 12, so a count of 5 leaves it unchanged, and a -1 can later turn into 1.
        if (count >= 1) {
            beidouSupport = 1;
            SpUtil.put(SpUtil.getPrefs("LocationSDK"), "is_support_beidou", 1);
        } else {
            count = gnssStat.countTotal();
            if (count >= 12) {
                beidouSupport = -1;
                SpUtil.put(SpUtil.getPrefs("LocationSDK"), "is_support_beidou", -1);
            }
        }
    }

    // keeps credentials out of the logs
    private static String mask(String secret) {
        // Null and empty values pass through unchanged so the log still shows their absence;
        // anything else becomes "***".
        return secret == null || secret.isEmpty() ? secret : "***";
    }

    /**
     * An inner class, so each message acts on the enclosing provider's listener, state and engine
     * calls.
     */
    public class MessageHandler extends Handler {

        public MessageHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Any throwable from a message, such as a bad cast of msg.obj, is logged here instead
            // of escaping the handler and ending the looper thread.
            try {
                handleRtkMessage(msg);
            } catch (Throwable throwable) {
                if (LogUtil.isInfoEnabled()) {
                    LogUtil.error("TxRtkProvider", "rtkMsg", throwable);
                }
            }
        }

        public final void handleRtkMessage(Message msg) {
            switch (msg.what) {
                case 6010: {
                    if (gposListener != null) {
                        // The listener is registered on every start message, including delayed
                        // retries, before the start itself.
                        RegTxGposListener.registTxGposListener(gposListener);
                    }
                    startRtk();
                    break;
                }
                case 6002: {
                    Location location = (Location) msg.obj;
                    String content = formatFix(location);
                    if (LogUtil.isInfoEnabled()) {
                        LogUtil.info("TxRtkProvider", "setGnssLoc:" + content);
                    }
                    // The fix is formatted and logged even while the engine is stopped, but it is
                    // passed to the engine only after a successful start.
                    if (isStarted()) {
                        TencentRtkJni.setGlobalConfigStringValue("loc".getBytes(StandardCharsets.UTF_8), content.getBytes(StandardCharsets.UTF_8));
                    }
                    break;
                }

                case 6001: {
                    GnssMeasurementsEvent event = (GnssMeasurementsEvent) msg.obj;
                    String content = formatMeasurements(event);
                    if (LogUtil.isInfoEnabled()) {
                        LogUtil.info("TxRtkProvider", "setMeasureMent size:" + event.getMeasurements().size() + ",lenth:"
                                + content.length());
                    }
                    if (isStarted()) {
                        TencentRtkJni.setGlobalConfigStringValue("measurement".getBytes(StandardCharsets.UTF_8), content.getBytes(StandardCharsets.UTF_8));
                    }
                    break;
                }

                case 6009: {
                    stopRtk();
                    break;
                }

            }
        }
    }
}
