/*
 * One object implements the host callback and all four info interfaces, so each get...Info method
 * returns this and every query answers a fixed value. The tests build their expected strings from
 * these constants. Examples are device "dev1", app "app1", session "s1", adcode "110105" and SDK
 * version "7.6.1", so changing one here means changing the matching assertions in ReflowTest and
 * GmsbfTest.
 */
package app.location.reflow;

import android.content.Context;

/** The SDK's caller, as the example and the tests play it: its context and fixed facts about the app. */
public class ExampleHost implements ReflowHost, ReflowHost.HostInfo, ReflowHost.ReportInfo, ReflowHost.AppInfo, ReflowHost.SdkInfo {
    private final Context context;

    public ExampleHost(Context context) {
        this.context = context;
    }

    @Override public Context getContext() { return context; }
    /**
     * Because every info getter returns this, the SDK sees the same values whichever interface it
     * queries.
     */
    @Override public HostInfo getHostInfo() { return this; }
    @Override public ReportInfo getReportInfo() { return this; }
    @Override public AppInfo getAppInfo() { return this; }
    @Override public SdkInfo getSdkInfo() { return this; }
    @Override public String getDeviceId() { return "dev1"; }
    @Override public String getAppId() { return "app1"; }
    @Override public String getSessionId() { return "s1"; }
    @Override public String getUserId() { return "user1"; }
    @Override public String getRegion() { return "cn"; }
    @Override public String getChannel() { return "official"; }
    @Override public long getTimestamp() { return 1700000000000L; }
    /**
     * This adcode starts with "11", which is the prefix the GNSS tests allow for recording.
     */
    @Override public String getRegionCode() { return "110105"; }
    @Override public String getLocale() { return "zh_CN"; }
    @Override public String getPackageName() { return "com.example.host"; }
    @Override public String getManufacturer() { return "maker"; }
    @Override public String getDeviceModel() { return "model"; }
    @Override public String getMemInfo() { return "8G"; }
    @Override public String getCpuInfo() { return "arm64"; }
    @Override public String getOsVersion() { return "15"; }
    @Override public String getLanguage() { return "zh"; }
    @Override public String getCarrier() { return "carrier"; }
    @Override public String getAppVersion() { return "2.1"; }
    @Override public String getScreenSize() { return "1080x2400"; }
    @Override public String getBuildId() { return "b42"; }
    @Override public String getNetworkType() { return "wifi"; }
    @Override public String getExtra() { return "x"; }
    @Override public String getAppName() { return "HostApp"; }
    /**
     * This value shows up at the end of the GNSS upload's first line, which GmsbfTest expects to
     * end with ",7.6.1.official_1".
     */
    @Override public String getSdkVersion() { return "7.6.1"; }
}
