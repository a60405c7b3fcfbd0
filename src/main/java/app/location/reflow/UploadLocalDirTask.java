/*
 * Uploads files from the configured reflow directory within traffic limits that depend on the
 * network. runInnerSync first checks that the current network is allowed. It then sets limits
 * through updateMaxUploadSize and compares past traffic, read from a mobile and a non-mobile
 * TrafficRecorder, with the daily and monthly limits. Files that pass the name filters are sorted
 * newest first and sent one at a time through UploadFileTask, stopping at the first file that
 * would pass a limit or the first failed upload. Each successful upload's encrypted length goes to
 * the recorder for the network in use, and both recorders are saved at the end.
 */
package app.location.reflow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import common.BaseTask;
import common.CryptoUtil;
import common.DataUtil;
import common.FileUtil;
import common.LogUtil;
import common.TrafficRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 上报本地目录文件任务
 */
public class UploadLocalDirTask extends BaseTask {

    @NonNull
    public final ReflowConfig config;
    /**
     * When true, all three limits become Long.MAX_VALUE; the network-type check in runInnerSync
     * still applies.
     */
    public final boolean forceUpload;
    public final String logTag;
    /**
     * Byte limits for one run, one day and one month. updateMaxUploadSize sets them, and each
     * check in runInnerSync reads them only after that call.
     */
    public long onceMaxSize;
    public long dayMaxSize;
    public long monthMaxSize;

    public UploadLocalDirTask(@NonNull ReflowConfig config, boolean forceUpload, String logTag) {
        this.config = config;
        this.forceUpload = forceUpload;
        this.logTag = logTag;
    }

    @Override
    public void run() {
        try {
            runInnerSync();
        } catch (Throwable e) {
            if (LogUtil.isEnabled()) {
                LogUtil.print(logTag, "UploadLocalDirTask: runInnerSync error.", e);
            }
        }
    }

    /**
     * A null argument means the current state is queried here. Limit arrays are indexed 0 for
     * mobile and 1 for any other connected state, and the monthly limit is shared by both. With no
     * network every limit is 0, so any non-empty file exceeds it.
     */
    public final void updateMaxUploadSize(@Nullable NetworkUtil.NetworkState network) {
        if (forceUpload) {
            monthMaxSize = Long.MAX_VALUE;
            dayMaxSize = Long.MAX_VALUE;
            onceMaxSize = Long.MAX_VALUE;
        } else {
            if (network == null) {
                network = NetworkUtil.getNetworkState();
            }
            if (network == NetworkUtil.NetworkState.NETWORK_NONE) {
                monthMaxSize = 0;
                dayMaxSize = 0;
                onceMaxSize = 0;
            } else {
                int type = network == NetworkUtil.NetworkState.NETWORK_MOBILE ? 0 : 1;
                onceMaxSize = config.getSizeLimits()[type];
                dayMaxSize = config.getQuotaLimits()[type];
                monthMaxSize = config.getMonthMaxSize();
            }
        }
        if (LogUtil.isEnabled()) {
            LogUtil.print(logTag, "UploadLocalDirTask: updateMaxUploadSize: forceUpload=" + forceUpload + ", netStatus=" +
                    (network == null ? "null" : network) + ", maxUploadSize[Once, 1Day, 1Month]=[" + onceMaxSize + ", " + dayMaxSize + ", " + monthMaxSize + "]");
        }
    }

    public final void runInnerSync() {
        NetworkUtil.NetworkState networkStatus = NetworkUtil.getNetworkState();
        // Upload is refused when there is no network, or when the config asks for Wi-Fi and the
        // device is on mobile; every other state goes ahead.
        boolean isDenyUpload = networkStatus == NetworkUtil.NetworkState.NETWORK_NONE
                || (config.getNetworkType() == ReflowConfig.NetworkType.Wifi && networkStatus == NetworkUtil.NetworkState.NETWORK_MOBILE);

        // 是否拒绝上传
        if (LogUtil.isEnabled()) {
            LogUtil.print(logTag, "UploadLocalDirTask: runInnerSync: isDenyUpload=" + isDenyUpload
                    + ", uploadFileNetType=" + config.getNetworkType()
                    + ", networkStatus=" + networkStatus);
        }

        if (isDenyUpload) {
            return;
        }

        File dir = new File(config.getDirPath());
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }

        // This one timestamp is used for every recorder read, add and save in the run; the logged
        // cost covers only listFiles.
        long curTime = System.currentTimeMillis();
        File[] files = dir.listFiles();

        if (LogUtil.isEnabled()) {
            LogUtil.print(logTag, "UploadLocalDirTask: runInnerSync: listFiles() length=" + (files == null ? "null" : files.length)
                    + ", curT=" + curTime + ", cost=" + (System.currentTimeMillis() - curTime) + "ms");
        }

        if (DataUtil.isEmpty(files)) {
            return;
        }

        updateMaxUploadSize(networkStatus);

        // 流量记录（_0 移动网络，_1 其他网络）
        TrafficRecorder mobileRecorder = new TrafficRecorder(ReflowUtil.getPrefs(), ReflowUtil.buildPrefKey(config, "_30_days_f_traffic") + "_0");
        // Two recorders are needed because the daily check uses only the current network's
        // traffic, while the monthly check adds both together.
        TrafficRecorder otherRecorder = new TrafficRecorder(ReflowUtil.getPrefs(), ReflowUtil.buildPrefKey(config, "_30_days_f_traffic") + "_1");

        TrafficRecorder recorder = (networkStatus == NetworkUtil.NetworkState.NETWORK_MOBILE) ? mobileRecorder : otherRecorder;

        // 检查流量信息
        long lastMonthVal = mobileRecorder.getMonthCost(curTime) + otherRecorder.getMonthCost(curTime);
        long lastDayVal = recorder.getDayCost(curTime);

        // These checks use strictly greater, so traffic exactly at a limit passes here; the
        // per-file checks below include the next file's size.
        boolean exceedMmax = lastMonthVal > monthMaxSize;
        boolean exceedDmax = lastDayVal > dayMaxSize;

        if (LogUtil.isEnabled()) {
            LogUtil.print(logTag, "UploadLocalDirTask: runInnerSync: lastCost[1Day, 1Month]=[" + lastDayVal + ", " + lastMonthVal + "]"
                    + ", exceedUpload[1Day, 1Month]=[" + exceedDmax + ", " + exceedMmax + "]");
        }

        if (exceedMmax || exceedDmax) {
            return;
        }

        List<File> okFiles = new ArrayList<File>();
        List<Pattern> ignorePatterns = new ArrayList<Pattern>();
        // The configured file regex is added as an ignore pattern, so names that fully match it
        // are skipped, just like names matching any ignore regex.
        ignorePatterns.add(Pattern.compile(config.getFileRegex()));
        for (String ignoreRegex : config.getIgnoreRegexes()) {
            ignorePatterns.add(Pattern.compile(ignoreRegex));
        }

        for (File file : files) {
            if (file == null || !file.exists() || file.isDirectory()) {
                continue;
            }
            // 文件名或文件合法性判断
            String name = file.getName();
            boolean ignore = false;
            for (Pattern pattern : ignorePatterns) {
                if (pattern.matcher(name).matches()) {
                    ignore = true;
                    if (LogUtil.isEnabled()) {
                        LogUtil.print(logTag, "UploadLocalDirTask: runInnerSync: ignore fileName by regex:" + name + ", " + pattern.pattern());
                    }
                    break;
                }
            }

            if (!ignore) {
                okFiles.add(file);
            }
        }

        // 按修改时间从新到旧排序
        if (okFiles.size() > 1) {
            // Newest first: a later lastModified on o1 returns -1. Returning the sign avoids
            // casting the long difference to int, which could overflow.
            Collections.sort(okFiles, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    long compare = o1.lastModified() - o2.lastModified();
                    return compare > 0 ? -1 : (compare < 0 ? 1 : 0);
                }
            });
        }

        long totalUploadPre = 0;
        for (int i = 0; i < okFiles.size(); i++) {
            File file = okFiles.get(i);
            // Limits and traffic are measured on these bytes, after encryption when it is on, not
            // on the file length.
            byte[] encBytes = FileUtil.readBytes(file);
            if (config.isEncrypt()) {
                encBytes = CryptoUtil.encrypt(encBytes);
            }
            if (LogUtil.isEnabled()) {
                LogUtil.print(logTag, "UploadLocalDirTask: runInnerSync: fileName=" + file.getName() + ", fileLength=" + file.length() + ", encBytesLen=" + encBytes.length);
            }
            // A file whose content is empty is deleted and skipped, and no traffic is counted for
            // it.
            if (DataUtil.isEmpty(encBytes)) {
                FileUtil.delete(file);
                continue;
            }

            // The network is read again for each file, so limits and the recorder follow a change
            // during the run; if the connection drops, the limits become 0 and the next check
            // stops the loop.
            networkStatus = NetworkUtil.getNetworkState();
            updateMaxUploadSize(networkStatus);
            TrafficRecorder currentRecorder = (networkStatus == NetworkUtil.NetworkState.NETWORK_MOBILE) ? mobileRecorder : otherRecorder;

            long lastDay = currentRecorder.getDayCost(curTime);
            long lastMonth = mobileRecorder.getMonthCost(curTime) + otherRecorder.getMonthCost(curTime);

            // Example: onceMaxSize 1000, 700 bytes already sent and a 400-byte file gives 1100 >
            // 1000. The loop breaks rather than skips, so smaller, older files wait for a later
            // run.
            boolean exceedMax = encBytes.length + totalUploadPre > onceMaxSize;
            boolean exceedDM = encBytes.length + lastDay > dayMaxSize;
            boolean exceedMM = encBytes.length + lastMonth > monthMaxSize;

            if (LogUtil.isEnabled()) {
                LogUtil.print(logTag, "UploadLocalDirTask: runInnerSync: exceedUpload[Once, 1Day, 1Month]=[" + exceedMax + ", " + exceedDM + ", " + exceedMM
                        + "], curUploadPre[Once, 1Day, 1Month]=[" + totalUploadPre + ", " + lastDay + ", " + lastMonth
                        + "], lenEncBytes=" + encBytes.length
                        + ", fileName=" + file.getName()
                        + ",networkStatus=" + networkStatus);
            }
            if (exceedMax || exceedDM || exceedMM) {
                break;
            }

            UploadFileTask uploadTask = new UploadFileTask(config, file, encBytes, logTag);
            // On failure nothing is added to the totals and the remaining files are left for a
            // later run.
            boolean uploadResult = uploadTask.upload();
            if (!uploadResult) {
                if (LogUtil.isEnabled()) {
                    LogUtil.print(logTag, "UploadLocalDirTask: runInnerSync: uploadFailed, break it.");
                }
                break;
            } else {
                totalUploadPre += encBytes.length;
                currentRecorder.add(curTime, encBytes.length);
            }
        }

        // Both recorders are saved even when nothing was uploaded or the loop stopped early.
        mobileRecorder.save(curTime);
        otherRecorder.save(curTime);
    }
}
