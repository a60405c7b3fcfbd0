package com.tencent.map.geolocation;

/** Receives the SDK's running log. */
public interface TencentLocationLogListener {
    void onSDKRunningLogChanged(int level, String log);
}
