/*
 * Declares getters for device, app, session, user, region, channel and timestamp values, plus the
 * LogType kinds. Loading the interface runs checkConstants, which reads three Constants fields and
 * always yields true.
 */
package app.location.reflow;

import common.Constants;

public interface ReflowInfo {

    String getDeviceId();

    String getAppId();

    String getSessionId();

    String getUserId();

    String getRegion();

    String getChannel();

    long getTimestamp();


    enum LogType {
        CORELOG, PRELOCREQ, FORMALLOCREQ, MONTIOR, CORSSDK
    }

    public static final boolean initialized = checkConstants();

    /**
     * 读取常量
     *
     * @return 恒为true
     */
    @SuppressWarnings("ConstantConditions")
    static boolean checkConstants() {
        boolean ret = true;
        String appName = Constants.appName;
        String appKey = Constants.appKey;
        String appSecret = Constants.appSecret;
        return ret;
    }
}
