/*
 * Formats diagnostic log lines and comma-separated header and device rows for location reporting.
 * printLog sends a prefixed, timestamped line to an optional static listener and the raw message
 * to the core log, and swallows any exception. printPermissionFlags runs a permission check on the
 * thread pool and passes the result through printLog. getReportHeader and getDeviceInfo read host,
 * app, session, device and network values and join them with commas, keeping empty fields as fixed
 * placeholders.
 */
package app.location.reflow;

import android.os.Build;

import com.tencent.map.geolocation.TencentLocationLogListener;

import common.BaseTask;
import common.CoreLog;
import common.DateUtil;
import common.DeviceUtil;
import common.PermissionInfo;
import common.PermissionUtil;
import common.ThreadPool;

import java.util.Date;

public class LocationLogger {

    /**
     * Shared by every caller; setLogListener replaces it and printLog reads it, and null turns off
     * listener output.
     */
    public static TencentLocationLogListener logListener;

    public static void setLogListener(TencentLocationLogListener listener) {
        logListener = listener;
    }

    public static void printLog(String message) {
        try {
            // The field is read once into a local, so a listener cleared by another thread between
            // the null check and the call cannot cause a NullPointerException.
            TencentLocationLogListener listener = logListener;
            if (listener != null) {
                // Comma-separated layout: "txLoc", local time to milliseconds, process id, thread
                // id, then the message.
                String line = "txLoc" + "," +
                        DateUtil.formatter("yyyyMMdd-HHmmss:SSS").format(new Date()) + "," +
                        android.os.Process.myPid() + "," +
                        Thread.currentThread().getId() + "," +
                        message;
                listener.onSDKRunningLogChanged(4, line);
            }

            // This does not depend on the listener: the core log gets the bare message, without
            // the prefix fields, even when no listener is set.
            if (CoreLog.isCoreEnabled()) {
                CoreLog.logCore("CORE", message);
            }
        } catch (Throwable e) {
            if (CoreLog.isErrorEnabled()) {
                CoreLog.logError("coreLogUtil", "error:", e);
            }
        }
    }

    public static void printPermissionFlags(final String tag, final PermissionInfo info) {
        // The check runs on a pool thread, so the caller does not wait for it; info.mask is read
        // when the task runs.
        ThreadPool.execute(new BaseTask() {

            @Override
            public void run() {
                try {
                    if (CoreLog.isInfoEnabled()) {
                        String flag = PermissionUtil.getChecker().check(info.mask);
                        LocationLogger.printLog("permissionFlag," + flag);
                    }
                } catch (Throwable e) {
                    if (CoreLog.isErrorEnabled()) {
                        CoreLog.logError(tag, "printPermissionFlag error", e);
                    }
                }
            }
        });
    }

    public static boolean hasLogListener() {
        return logListener != null;
    }

    public static String getReportHeader() {
        ReflowHost reflowHost = ReflowManager.getInstance().getHost();
        ReflowHost.AppInfo appInfo = reflowHost.getAppInfo();

        String sessionId = SessionUtil.getSessionId();
        String logStart = DateUtil.formatter("yyyyMMdd-HHmmss").format(new Date());
        String appId = appInfo.getAppId();
        String appName = appInfo.getAppName();
        String localIp = NetInfo.getLocalIp();
        String appVersion = appInfo.getAppVersion();
        String macAddress = NetInfo.getMacAddress();

        // Trace of the finished row: "start,,,appId,appName,ip,version,,session,,mac," splits into
        // twelve fields, with 2, 3, 8, 10 and 12 empty, matching the numbered notes below; 200 is
        // only the initial capacity.
        StringBuilder builder = new StringBuilder(200);
        //  1,2,3
        builder.append(logStart);
        builder.append(",,,");
        // 4,5,6,7
        builder.append(appId);
        builder.append(',');
        builder.append(appName);
        builder.append(',');
        builder.append(localIp);
        builder.append(',');
        builder.append(appVersion);
        builder.append(',');
        // 8,9
        builder.append(",");
        builder.append(sessionId);
        builder.append(',');
        // 10,11,12
        builder.append(',');
        builder.append(macAddress);
        builder.append(',');

        return builder.toString();
    }

    public static String getDeviceInfo(){
        ReflowHost reflowHost = ReflowManager.getInstance().getHost();
        ReflowHost.SdkInfo sdkInfo = reflowHost.getSdkInfo();
        ReflowHost.AppInfo appInfo = reflowHost.getAppInfo();

        String deviceId = DeviceUtil.getDeviceId();
        String osName = DeviceUtil.getOsName();
        String sdkVersion = sdkInfo.getSdkVersion();
        // Row layout: device id, SDK version, app name, brand_osName, API level, network
        // description, then two commas that leave two empty fields at the end.
        return new StringBuilder()
                .append(deviceId)
                .append(",")
                .append(sdkVersion)
                .append(",")
                .append(appInfo.getAppName())
                .append(",")
                .append(Build.BRAND).append("_").append(osName)
                .append(",")
                .append(Build.VERSION.SDK_INT)
                .append(",")
                .append(NetworkUtil.describe())
                .append(",")
                .append(",")
                .toString();
    }
}
