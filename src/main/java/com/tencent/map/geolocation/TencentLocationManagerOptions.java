package com.tencent.map.geolocation;

/** Options the SDK's user sets before starting location. */
public class TencentLocationManagerOptions {
    /** Turns the core log reflow on, whatever the location server says. */
    public static boolean startCoreLog = false;
}
