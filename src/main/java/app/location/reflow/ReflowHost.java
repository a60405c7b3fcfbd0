/*
 * The interface the host app implements to give the reflow its Context and four groups of facts
 * about the host, the device, the app and the SDK. Each group is a nested interface of getters.
 */
package app.location.reflow;

import android.content.Context;

/** What the SDK's caller hands the reflow: its context and the facts about the app and device. */
public interface ReflowHost {
    Context getContext();

    HostInfo getHostInfo();

    ReportInfo getReportInfo();

    AppInfo getAppInfo();

    SdkInfo getSdkInfo();

    /**
     * HostInfo adds no members of its own; everything it has comes from ReflowInfo.
     */
    interface HostInfo extends ReflowInfo {
    }

    /**
     * All device and locale facts are returned as plain strings.
     */
    interface ReportInfo {
        String getRegionCode();

        String getLocale();

        String getPackageName();

        String getManufacturer();

        String getDeviceModel();

        String getMemInfo();

        String getCpuInfo();

        String getOsVersion();

        String getLanguage();

        String getCarrier();

        String getAppVersion();

        String getScreenSize();

        String getBuildId();

        String getNetworkType();

        String getExtra();
    }

    interface AppInfo {
        String getAppId();

        String getAppName();

        String getAppVersion();
    }

    interface SdkInfo {
        String getSdkVersion();
    }
}
