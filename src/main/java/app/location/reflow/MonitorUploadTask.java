/*
 * Keeps upload statistics in shared preferences, then reports them and resets them. recordUpload
 * adds one to a count and the payload length to a byte total for the matching source (file or
 * buffer), outcome and Wi-Fi state. run reads all sixteen counters, the reflow directory's entry
 * count and size, and free disk space into a ReflowListener, passes it to config.report, and then
 * sets every counter to zero. Every key is built by buildStatKey from the config's key prefix, so
 * reading, recording and resetting stay on the same keys.
 */
package app.location.reflow;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import common.BaseTask;
import common.DataUtil;
import common.LogUtil;
import common.SpUtil;

import java.io.File;

/**
 * 监控指标上报任务
 */
public class MonitorUploadTask extends BaseTask {

    /**
     * Provides the key prefix for the statistics, the directory to measure and the report sink.
     */
    public final ReflowConfig config;
    public final String logTag;

    public MonitorUploadTask(ReflowConfig config, String logTag) {
        this.config = config;
        this.logTag = logTag;
    }

    @Override
    public void run() {
        try {
            ReflowConfig.ReflowListener reflowListener = collectMonitorData(config);
            config.report(reflowListener);
        } catch (Throwable e) {
            if (LogUtil.isEnabled()) {
                LogUtil.print(logTag, "MonitorUploadTask: getMonitorFileData error.", e);
            }
        }

        // This call is outside the try block, so the counters are cleared even when collecting or
        // reporting threw.
        resetStats(config);
    }

    public final ReflowConfig.ReflowListener collectMonitorData(ReflowConfig config) {
        ReflowConfig.ReflowListener reflowListener = new ReflowConfig.ReflowListener();
        String countPrefix = config.getKeyPrefix() + "_Count_";
        // Argument order is prefix, isFile, isSuccess, isWifi; the eight calls cover every
        // combination. The casts hold because recordUpload and resetStats only store Long values.
        reflowListener.fileSucWfCount = (Long) getStat(countPrefix, true, true, true, 0L);
        reflowListener.fileSucNwfCount = (Long) getStat(countPrefix, true, true, false, 0L);
        reflowListener.fileFailWfCount = (Long) getStat(countPrefix, true, false, true, 0L);
        reflowListener.fileFailNwfCount = (Long) getStat(countPrefix, true, false, false, 0L);
        reflowListener.buffSucWfCount = (Long) getStat(countPrefix, false, true, true, 0L);
        reflowListener.buffSucNwfCount = (Long) getStat(countPrefix, false, true, false, 0L);
        reflowListener.buffFailWfCount = (Long) getStat(countPrefix, false, false, true, 0L);
        reflowListener.buffFailNwfCount = (Long) getStat(countPrefix, false, false, false, 0L);

        String sumPrefix = config.getKeyPrefix() + "_SumSize_";
        reflowListener.fileSucWfSize = (Long) getStat(sumPrefix, true, true, true, 0L);
        reflowListener.fileSucNwfSize = (Long) getStat(sumPrefix, true, true, false, 0L);
        reflowListener.fileFailWfSize = (Long) getStat(sumPrefix, true, false, true, 0L);
        reflowListener.fileFailNwfSize = (Long) getStat(sumPrefix, true, false, false, 0L);
        reflowListener.buffSucWfSize = (Long) getStat(sumPrefix, false, true, true, 0L);
        reflowListener.buffSucNwfSize = (Long) getStat(sumPrefix, false, true, false, 0L);
        reflowListener.buffFailWfSize = (Long) getStat(sumPrefix, false, false, true, 0L);
        reflowListener.buffFailNwfSize = (Long) getStat(sumPrefix, false, false, false, 0L);

        // fileCount counts every entry, subdirectories included, while fileTotalSize adds only
        // non-directory lengths.
        File file = new File(config.getDirPath());
        if (file.exists() && file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (!DataUtil.isEmpty(listFiles)) {
                reflowListener.fileCount = listFiles.length;
                for (File f : listFiles) {
                    if (!f.isDirectory()) {
                        reflowListener.fileTotalSize += f.length();
                    }
                }
            }
        }

        // Both stay zero when the matching StatFs call throws; external also stays zero when no
        // external storage is mounted.
        reflowListener.internalFree = 0L;
        reflowListener.externalFree = 0L;
        try {
            boolean hasSDCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (hasSDCard) {
                reflowListener.externalFree = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath()).getAvailableBytes();
            }
        } catch (Throwable e) {
            if (LogUtil.isEnabled()) {
                LogUtil.print(logTag, "MonitorUploadTask: getDiskSpaceRemainExternal error.", e);
            }
        }

        try {
            // Measured on the data directory, whether or not external storage is mounted.
            reflowListener.internalFree = new StatFs(Environment.getDataDirectory().getAbsolutePath()).getAvailableBytes();
        } catch (Throwable e) {
            if (LogUtil.isEnabled()) {
                LogUtil.print(logTag, "MonitorUploadTask: getDiskSpaceRemainInternal error.", e);
            }
        }
        return reflowListener;
    }

    public static Object getStat(String prefix, boolean isFile, boolean isSuccess, boolean isWifi, Object defaultValue) {
        String key = buildStatKey(prefix, isFile, isSuccess, isWifi);
        // Returns the stored value, or defaultValue when the key is absent.
        return SpUtil.get(ReflowUtil.getPrefs(), key, defaultValue);
    }

    /**
     * A null reflowFile counts the payload as a buffer. Wi-Fi state is read at the time of
     * recording. Example: a successful 512-byte file upload on Wi-Fi adds 1 to
     * "<prefix>_Count_suc_wf_file" and 512 to "<prefix>_SumSize_suc_wf_file".
     */
    public static void recordUpload(ReflowConfig config, @Nullable File reflowFile, @NonNull final byte[] reflowBytes, boolean isSuccess) {
        boolean isFile = reflowFile != null;
        boolean isWifi = NetworkUtil.getNetworkState() == NetworkUtil.NetworkState.NETWORK_WIFI;
        SharedPreferences prefs = ReflowUtil.getPrefs();
        String countPrefix = config.getKeyPrefix() + "_Count_";
        String countKey = buildStatKey(countPrefix, isFile, isSuccess, isWifi);
        long countCurrent = (Long) SpUtil.get(prefs, countKey, 0L);
        SpUtil.put(prefs, countKey, countCurrent + 1);

        String sizePrefix = config.getKeyPrefix() + "_SumSize_";
        String sizeKey = buildStatKey(sizePrefix, isFile, isSuccess, isWifi);
        long sizeCurrent = (Long) SpUtil.get(prefs, sizeKey, 0L);
        // The size added is the length of the bytes the caller passes, not the file's length on
        // disk.
        SpUtil.put(prefs, sizeKey, sizeCurrent + reflowBytes.length);
    }

    public static void putStat(String prefix, boolean isFile, boolean isSuccess, boolean isWifi, Object arg) {
        String key = buildStatKey(prefix, isFile, isSuccess, isWifi);
        SpUtil.put(ReflowUtil.getPrefs(), key, arg);
    }

    /**
     * The key parts go outcome, network, source, which is not the argument order. Example: prefix
     * "P_Count_", isFile false, isSuccess true, isWifi false gives "P_Count_suc_nwf_buff".
     */
    public static String buildStatKey(String statPrefix, boolean isFile, boolean isSuccess, boolean isWifi) {
        return statPrefix + (isSuccess ? "suc" : "fail") + "_" + (isWifi ? "wf" : "nwf") + "_" + (isFile ? "file" : "buff");
    }

    /**
     * Writes 0L (a Long, not an int) to all sixteen keys, so the Long casts in collectMonitorData
     * and recordUpload keep working after a reset.
     */
    public static void resetStats(ReflowConfig config) {
        String countPrefix = config.getKeyPrefix() + "_Count_";
        putStat(countPrefix, true, true, true, 0L);
        putStat(countPrefix, true, true, false, 0L);
        putStat(countPrefix, true, false, true, 0L);
        putStat(countPrefix, true, false, false, 0L);
        putStat(countPrefix, false, true, true, 0L);
        putStat(countPrefix, false, true, false, 0L);
        putStat(countPrefix, false, false, true, 0L);
        putStat(countPrefix, false, false, false, 0L);

        String sizePrefix = config.getKeyPrefix() + "_SumSize_";
        putStat(sizePrefix, true, true, true, 0L);
        putStat(sizePrefix, true, true, false, 0L);
        putStat(sizePrefix, true, false, true, 0L);
        putStat(sizePrefix, true, false, false, 0L);
        putStat(sizePrefix, false, true, true, 0L);
        putStat(sizePrefix, false, true, false, 0L);
        putStat(sizePrefix, false, false, true, 0L);
        putStat(sizePrefix, false, false, false, 0L);
    }
}
