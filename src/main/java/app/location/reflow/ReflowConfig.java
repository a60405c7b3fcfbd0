package app.location.reflow;

import common.AppContext;
import common.LogBuffer;
import common.ReflowLog;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** The settings of one reflow; a subclass names it and sets its sizes, times, network and mode. */
public abstract class ReflowConfig {
    public enum NetworkType { Wifi, MobileAndWifi }

    /** OnLine uploads the buffer; OffLine writes it to files in getDirPath and uploads those. */
    public enum ReflowMode { OnLine, OffLine }

    /** The statistics last reported for this reflow since it was registered; null before. */
    public ReflowListener callback;

    public abstract boolean isLogEnabled();

    public abstract String getName();

    /** Files older than this (ms) are deleted. */
    public abstract long getExpireTime();

    public abstract long getMaxFileSize();

    /** The folder's size limit; 0 for none. */
    public abstract long getMaxTotalSize();

    public abstract long getMinUploadSize();

    /** Bytes one upload run may send, {mobile, other}. */
    public abstract long[] getSizeLimits();

    /** Bytes a day may send, {mobile, other}. */
    public abstract long[] getQuotaLimits();

    public abstract long getFlushInterval();

    public abstract int getBufferSize();

    public abstract int getRetryCount();

    public abstract NetworkType getNetworkType();

    public abstract ReflowMode getMode();

    public abstract String getUploadUrl();

    /** Stands for line breaks inside one record. */
    public abstract String getDelimiter();

    /** Frames data for upload. */
    public abstract byte[] encodeData(byte[] data);

    public boolean isUploadEnabled() {
        return true;
    }

    public String getLogHeaderPrefix() {
        return getName() + "," + LocationLogger.getReportHeader();
    }

    /** The first line of each upload. */
    public String buildHeader() {
        return getLogHeaderPrefix();
    }

    public String getKeyPrefix() {
        return "Reflow_" + getName();
    }

    public String getDirPath() {
        return new File(AppContext.get().getFilesDir(), "reflow_" + getName()).getPath();
    }

    /** The file being written, which is neither uploaded nor cleaned away. */
    public String getFileRegex() {
        return getName() + "\\.cur";
    }

    /** Other files never to upload. */
    public List<String> getIgnoreRegexes() {
        return Collections.emptyList();
    }

    /** Whether files are encrypted before upload, beyond encodeData. */
    public boolean isEncrypt() {
        return false;
    }

    /** Bytes of buffer uploads a day may send on mobile data. */
    public long getMobileTrafficLimit() {
        return getQuotaLimits()[0];
    }

    /** Bytes 30 days may send, over all networks. */
    public long getMonthMaxSize() {
        return 30 * getQuotaLimits()[1];
    }

    /** Reports upload statistics: kept as callback and written to the SDK log. */
    public void report(ReflowListener statistics) {
        callback = statistics;
        LogBuffer.write("Monitor", getName() + "," + statistics);
        if (ReflowLog.isEnabled()) {
            ReflowLog.debug("ReflowMonitor", getName() + "," + statistics);
        }
    }

    /** Upload statistics: counts and sizes by file/buffer, success/failure, Wi-Fi/other, and the folder and disks. */
    public static class ReflowListener {
        public long fileSucWfCount, fileSucNwfCount, fileFailWfCount, fileFailNwfCount;
        public long buffSucWfCount, buffSucNwfCount, buffFailWfCount, buffFailNwfCount;
        public long fileSucWfSize, fileSucNwfSize, fileFailWfSize, fileFailNwfSize;
        public long buffSucWfSize, buffSucNwfSize, buffFailWfSize, buffFailNwfSize;
        public long fileCount, fileTotalSize, internalFree, externalFree;

        @Override
        public String toString() {
            return fileSucWfCount + "," + fileSucNwfCount + "," + fileFailWfCount + "," + fileFailNwfCount + ","
                    + buffSucWfCount + "," + buffSucNwfCount + "," + buffFailWfCount + "," + buffFailNwfCount + ","
                    + fileSucWfSize + "," + fileSucNwfSize + "," + fileFailWfSize + "," + fileFailNwfSize + ","
                    + buffSucWfSize + "," + buffSucNwfSize + "," + buffFailWfSize + "," + buffFailNwfSize + ","
                    + fileCount + "," + fileTotalSize + "," + internalFree + "," + externalFree;
        }
    }
}
