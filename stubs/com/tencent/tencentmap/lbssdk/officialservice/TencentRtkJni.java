/*
 * Stand-in for the native RTK engine (a native engine is not rebuilt here). It computes no position:
 * it keeps what it is given (the start parameters, the log folder, each named value such as "loc",
 * "measurement", "ntrip" and "nav") so a run can read it, and plays the engine's credential requests
 * through the SDK's ListenerManager, with the CORS key and password it was started with.
 */
package com.tencent.tencentmap.lbssdk.officialservice;

import common.AuthEvent;
import common.Base64Util;
import common.ListenerManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TencentRtkJni {
    public static final Map<String, byte[]> values = new ConcurrentHashMap<>();
    public static volatile List<Object> startParameters;
    public static volatile String logDir;
    public static volatile boolean running;

    public static void startLog(String dir) {
        logDir = dir;
    }

    /** 1 when every parameter is given and the numbers are positive, 0 otherwise. */
    public static int startRtk(String key, String pass, String deviceType, String deviceId, int outputRate, int locMode,
                               int ephMode, String corsUrl, int corsPort, String rtcmFormat) {
        for (String text : new String[]{key, pass, deviceType, deviceId, corsUrl, rtcmFormat}) {
            if (text == null || text.isEmpty()) {
                return 0;
            }
        }
        if (outputRate <= 0 || locMode <= 0 || ephMode < 0 || corsPort <= 0) {
            return 0;
        }
        startParameters = Arrays.asList(key, pass, deviceType, deviceId, outputRate, locMode, ephMode, corsUrl, corsPort, rtcmFormat);
        running = true;
        return 1;
    }

    public static void stopRtk() {
        running = false;
    }

    public static void setGlobalConfigStringValue(byte[] name, byte[] value) {
        values.put(new String(name, StandardCharsets.UTF_8), value);
    }

    /** The engine asks for data with its CORS credentials: 1002 NTRIP for a GGA, 1003 navigation data for a system. */
    public static void requestAuth(int code, String param) {
        String auth = Base64Util.encode((startParameters.get(0) + ":" + startParameters.get(1)).getBytes(StandardCharsets.UTF_8));
        ListenerManager.getInstance().post(new AuthEvent(code, auth, param));
    }
}
