/*
 * Helpers for reflow reporting: comma-joined report lines from a ReflowHost's HostInfo and
 * ReportInfo, preference keys prefixed with a ReflowConfig name, a per-UTC-day mobile upload
 * counter kept in preferences, and a two-step directory trim. The trim first deletes expired or
 * empty files, then, if the remaining files still exceed a byte or count cap, keeps only the
 * newest of them. Files whose names fully match a given regex skip the cap step but not expiry.
 */
package app.location.reflow;

import android.content.SharedPreferences;

import common.FileUtil;
import common.Logger;
import common.SpUtil;
import common.StringUtil;
import common.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 业务回流工具类
 */

public class ReflowUtil {
    /**
     * getPrefs returns this handle when it is non-null; volatile so a value set on one thread is
     * seen by others.
     */
    public static volatile SharedPreferences prefs;

    /**
     * 一天中已过的毫秒数(UTC)加上8小时偏移
     *
     * @param m 毫秒
     * @return 一天中已过的毫秒数加8小时
     */
    public static long getDayMillis(long m) {
        // Remainder within a UTC day (86400000 ms) plus 8 hours (28800000 ms). Example: m = 2 days
        // + 1 h gives 3600000 + 28800000 = 32400000, so m minus this is the UTC day start minus 8
        // hours.
        return m % 86400000L + 28800000L;
    }

    /**
     * 获取sp句柄
     */
    public static SharedPreferences getPrefs() {
        SharedPreferences result;
        // The looked-up store is not saved into prefs, so while the field stays null every call
        // repeats the lookup.
        if (prefs == null) {
            result = SpUtil.getPrefs("LocationSDK_Reflow");
        } else {
            result = prefs;
        }

        return result;
    }

    /**
     * Joins 11 comma-separated fields: positions 1, 2, 6 and 7 are always empty and the locale
     * appears twice. Only the package name and user id are replaced by an empty string; other null
     * values are appended as the text null.
     */
    public static String buildReportLine(ReflowHost.HostInfo info, ReflowHost.ReportInfo send) {
        String regionCode = send.getRegionCode();
        String locale = send.getLocale();
        String localeCopy = send.getLocale();
        String sessionId = info.getSessionId();
        StringBuilder builder = new StringBuilder();
        String userId = info.getUserId();
        String packageName = send.getPackageName();
        String empty = "";
        if (StringUtil.isEmpty(packageName)) {
            packageName = empty;
        }

        if (StringUtil.isEmpty(userId)) {
            userId = empty;
        }

        return builder.append(empty).append(',').append(empty).append(',').append(regionCode).append(',').append(SystemUtil.getDeviceInfo()).append(',').append(packageName).append(',').append(empty).append(',').append(empty).append(',').append(locale).append(',').append(localeCopy).append(',').append(sessionId).append(',').append(userId).toString();
    }

    public static String buildReportString(ReflowHost host, String suffix) {
        ReflowHost.HostInfo hostInfo = host.getHostInfo();
        ReflowHost.ReportInfo reportInfo = host.getReportInfo();
        // 19 comma-separated fields: four from HostInfo, fourteen from ReportInfo, then the
        // suffix. Values are joined without escaping.
        return hostInfo.getDeviceId() + "," + hostInfo.getAppId() + "," + hostInfo.getChannel() + "," + hostInfo.getRegion() + "," + reportInfo.getManufacturer() + "," + reportInfo.getDeviceModel() + "," + reportInfo.getRegionCode() + "," + reportInfo.getMemInfo() + "," + reportInfo.getCpuInfo() + "," + reportInfo.getOsVersion() + "," + reportInfo.getLocale() + "," + reportInfo.getLanguage() + "," + reportInfo.getCarrier() + "," + reportInfo.getAppVersion() + "," + reportInfo.getScreenSize() + "," + reportInfo.getBuildId() + "," + reportInfo.getNetworkType() + "," + reportInfo.getExtra() + "," + suffix;
    }

    /**
     * 构建SP存储Key
     * @param config 配置参数
     * @param suffix Key后缀
     * @return 配置名加后缀
     */
    public static String buildPrefKey(ReflowConfig config, String suffix) {
        // No separator is inserted: name A with suffix _today_mobile_buffer_time gives
        // A_today_mobile_buffer_time.
        return config.getName() + suffix;
    }

    /**
     * 生成session返回
     * @param sessionKey
     * @return
     */
    public static String buildSessionKey(String sessionKey) {
        // With no host yet the region code is empty and device info takes its place. Example: key
        // k, region R, app version V gives k_R_V.
        ReflowHost host = ReflowManager.getInstance().getHost();
        String regionCode = host == null ? "" : host.getReportInfo().getRegionCode();
        return sessionKey + "_" + (StringUtil.isEmpty(regionCode) ? SystemUtil.getDeviceInfo() : regionCode) + "_" + SystemUtil.getAppVersion();
    }

    /**
     * 安全地处理文件目录:防止程序崩溃不受影响
     *
     * @param filePath   文件路径
     * @param secDelete  文件删除时间,毫秒
     * @param totalSize  总共最多文件大小
     * @param totalCount 符合第一个条件最多文件个数
     * @param reg        匹配此正则表达式的文件不会因超出大小或个数而被删除
     */
    public static void cleanDirSafely(String filePath, long secDelete, long totalSize, int totalCount, List<String> reg) {
        // Any Throwable from the cleanup is swallowed and logged only when logging is enabled, so
        // it never reaches the caller.
        try {
            cleanDirStrategy(filePath, secDelete, totalSize, totalCount, reg);
        } catch (Throwable e) {
            if (Logger.isEnabled()) {
                Logger.error("ReflowUtil", "cleanDirStrategy() error.", e);
            }
        }

    }

    /**
     * 移动流量限制判断: 判断移动网络下是否达到当日上传流量的限制
     *
     * @param config       配置参数
     * @param currentBytes 流量
     * @return true表示已超出当日移动流量限制
     */
    public static boolean isExceedMobileTraffic(ReflowConfig config, long currentBytes) {
        boolean ret;
        NetworkUtil.NetworkState netState = NetworkUtil.getNetworkState();
        long timeNow = System.currentTimeMillis();
        // The day stamp stays the same for every call within one UTC day and changes at 00:00 UTC.
        long timeToday = timeNow - getDayMillis(timeNow);
        String timeKey = buildPrefKey(config, "_today_mobile_buffer_time");
        String costKey = buildPrefKey(config, "_today_mobile_buffer_cost");
        long costToday = 0L;
        long spTime = (Long) SpUtil.get(getPrefs(), timeKey, 0L);
        long spCost = (Long) SpUtil.get(getPrefs(), costKey, 0L);
        // 只有同一天记录的流量才计入
        if (spTime == timeToday) {
            costToday = spCost;
        }

        // Only mobile traffic is metered, and the check uses the total already recorded without
        // currentBytes. So one call can push past the limit, and only the next call reports it.
        // Example: limit 100, recorded 90, current 50 stores 140 and returns false; the next
        // mobile call that day returns true.
        if (netState == NetworkUtil.NetworkState.NETWORK_MOBILE) {
            if (costToday > config.getMobileTrafficLimit()) {
                ret = true;
            } else {
                // Writing today's stamp restarts the count on a new day, because a stale stamp
                // made costToday 0.
                SpUtil.put(getPrefs(), timeKey, timeToday);
                SpUtil.put(getPrefs(), costKey, costToday + currentBytes);
                ret = false;
            }
        } else {
            ret = false;
        }

        if (Logger.isEnabled()) {
            Logger.debug("ReflowUtil", "judgeExceedMobileTrafficToday:" + ret + ", " + config.getName() + ", netStatus=" + netState + ", curTimeMs=" + timeNow + ", timeToday=" + timeToday + ", costToday=" + costToday + ", spTime=" + spTime + ", spCost=" + spCost);
        }

        return ret;
    }

    /**
     * Does nothing for a missing path or a non-directory; subdirectories are neither scanned nor
     * deleted.
     */
    public static void cleanDirStrategy(String filePath, long secDelete, long totalSize, int totalCount, List<String> reg) {
        File dir = new File(filePath);
        if (dir.exists() && dir.isDirectory()) {
            List<String> regList;
            if (reg == null) {
                regList = Collections.emptyList();
            } else {
                regList = reg;
            }

            if (Logger.isEnabled()) {
                Logger.debug("ReflowUtil", "cleanDirStrategy: " + filePath + ", " + secDelete + "ms, " + totalSize + ", " + totalCount + ", " + regList);
            }

            File[] files = dir.listFiles();
            if (Logger.isEnabled()) {
                Logger.debug("ReflowUtil", "cleanDirStrategy: listFiles() length=" + (files == null ? "null" : files.length));
            }

            if (StringUtil.isEmpty(files)) {
                return;
            }

            List<Pattern> patterns = new ArrayList<>();

            String regex;
            // Every regex is compiled up front; an invalid one throws here, which cleanDirSafely
            // catches.
            for (Iterator<String> regIterator = regList.iterator(); regIterator.hasNext(); patterns.add(Pattern.compile(regex))) {
                regex = regIterator.next();
            }

            long curT = System.currentTimeMillis();
            List<File> remainFiles = new ArrayList<>();
            long remainFileLen = 0L;
            long delFileCount = 0L;
            long delFileLen = 0L;

            fileLoop:
            for (File file : files) {
                if (file != null && file.exists() && !file.isDirectory()) {
                    String fileName = file.getName();
                    long fileLen = file.length();
                    long lastModified = file.lastModified();
                    // The absolute difference treats future timestamps like old ones: with
                    // secDelete 60000, a file dated 90000 ms ahead counts as expired.
                    boolean expired = Math.abs(curT - lastModified) > secDelete;
                    // Expired or zero-length files are deleted before any regex is tried, so a
                    // matching name does not save them.
                    if (!expired && fileLen != 0L) {
                        Iterator<Pattern> is = patterns.iterator();

                        Pattern pattern;
                        // Tries each pattern against the whole name. If none matches, the file
                        // becomes a cap candidate. A match leaves it out of remainFiles, so it
                        // neither counts toward the caps nor is deleted by them.
                        do {
                            if (!is.hasNext()) {
                                remainFiles.add(file);
                                remainFileLen += fileLen;
                                continue fileLoop;
                            }

                            pattern = is.next();
                        } while (!pattern.matcher(fileName).matches());

                        if (Logger.isEnabled()) {
                            Logger.debug("ReflowUtil", "cleanDirStrategy: ignore fileName by regex:" + fileName + ", " + pattern.pattern());
                        }
                    } else {
                        // Tallied before deleting, so a failed delete is still counted.
                        delFileLen += fileLen;
                        ++delFileCount;
                        boolean deleteFlag = FileUtil.delete(file);
                        if (Logger.isEnabled()) {
                            Logger.debug("ReflowUtil", "cleanDirStrategy: delete file: expired=" + expired + ", fileLen=" + fileLen + ", curT=" + curT + ", lastModified=" + lastModified + ", deleteFlag=" + deleteFlag + ", fileNam=" + fileName);
                        }
                    }
                }
            }

            if (Logger.isEnabled()) {
                Logger.debug("ReflowUtil", "cleanDirStrategy: step1 : remainFileCount=" + remainFiles.size() + ", remainFileLen=" + remainFileLen + ", delFileCount=" + delFileCount + ", delFileLen=" + delFileLen);
            }

            long deletedFileCount = 0L;
            long deletedFileLen = 0L;
            // Triggers only when a cap is strictly exceeded. Example: totalCount 3 with five small
            // files keeps the three newest and deletes two.
            if (remainFileLen > totalSize || remainFiles.size() > totalCount) {
                // 按修改时间从新到旧排序
                Collections.sort(remainFiles, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        // A larger lastModified sorts first. The sign comes from the long
                        // difference, with no cast to int.
                        long diff = a.lastModified() - b.lastModified();
                        return diff > 0L ? -1 : (diff < 0L ? 1 : 0);
                    }
                });
                int tmpIdx = 0;

                long size;
                // Keeps a newest-first prefix until its size reaches totalSize or its count reaches
                // totalCount, so the file that crosses totalSize is kept. Example: totalSize 100
                // with files of 60, 60 and 60 keeps two (120) and deletes one.
                for (size = 0L; tmpIdx < remainFiles.size() && size < totalSize && tmpIdx < totalCount; ++tmpIdx) {
                    size += remainFiles.get(tmpIdx).length();
                }

                if (Logger.isEnabled()) {
                    Logger.debug("ReflowUtil", "cleanDirStrategy: tmpIdx=" + tmpIdx + ", size=" + remainFiles.size());
                }

                tmpIdx = Math.min(Math.max(tmpIdx, 0), remainFiles.size());
                // Copied so that removeAll on remainFiles does not modify the list backing a
                // subList view.
                List<File> deleteFiles = new ArrayList<>(remainFiles.subList(tmpIdx, remainFiles.size()));
                remainFiles.removeAll(deleteFiles);
                deletedFileCount = deleteFiles.size();
                // Uses lengths measured in step 1: three 60-byte files with totalSize 100 keep
                // 120, so 180 - 120 = 60 counts as deleted.
                deletedFileLen = remainFileLen - size;
                StringBuilder builder = new
                        StringBuilder("cleanDirStrategy: delete files exceed dirSize " + deleteFiles.size() + "-[" + tmpIdx + "," + remainFiles.size() + ") :");

                // Delete results only feed the log text, which is built only while logging is
                // enabled.
                for (int idx = 0; idx < deleteFiles.size(); ++idx) {
                    File deleteFile = deleteFiles.get(idx);
                    boolean flag = FileUtil.delete(deleteFile);
                    if (Logger.isEnabled()) {
                        builder.append(idx == 0 ? "" : ";");
                        builder.append(deleteFile.getName());
                        builder.append(",");
                        builder.append(deleteFile.lastModified());
                        builder.append(",");
                        builder.append(flag);
                    }
                }

                if (Logger.isEnabled()) {
                    Logger.debug("ReflowUtil", builder.toString());
                }
                // The kept prefix's size replaces the step 1 total for the step 2 log.
                remainFileLen = size;
            }

            if (Logger.isEnabled()) {
                Logger.debug("ReflowUtil", "cleanDirStrategy: step2 : remainFileCount=" + remainFiles.size() + ", remainFileLen=" + remainFileLen + ", delFileCount=" + deletedFileCount + ", delFileLen=" + deletedFileLen);
            }

        }
    }
}
