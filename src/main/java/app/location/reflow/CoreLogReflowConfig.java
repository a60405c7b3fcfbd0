/*
 * Supplies the fixed settings for the reflow stream named CoreLog, plus two hooks that shape its
 * data. buildHeader composes the header text and stores device and permission details in the
 * buffer headers. encodeData turns a raw record into a length-prefixed encoded block. The stream
 * is enabled when either the remote start_core_log flag or the static option is on, and upload is
 * always allowed.
 */
package app.location.reflow;

import com.tencent.map.geolocation.TencentLocationManagerOptions;

import common.AppContext;
import common.BufferHeaders;
import common.ByteUtils;
import common.DataEncoder;
import common.EmptyArrays;
import common.EmptyChecks;
import common.LogBuffer;
import common.PermissionInfo;
import common.ReflowLog;
import common.RemoteConfig;

public class CoreLogReflowConfig extends ReflowConfig {
    public CoreLogReflowConfig() {
    }

    @Override
    public boolean isLogEnabled() {
        return RemoteConfig.getInstance().getBoolean("start_core_log") || TencentLocationManagerOptions.startCoreLog;
    }

    @Override
    public boolean isUploadEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return "CoreLog";
    }

    @Override
    public long getExpireTime() {
        return 864000000L;
    }

    @Override
    public long getMaxFileSize() {
        // 52428800 is 50 × 1024 × 1024, half of the 104857600 (100 × 1024 × 1024) total size.
        // 102400 (100 × 1024) is both the minimum upload size and the first entry of
        // getSizeLimits.
        return 52428800L;
    }

    @Override
    public long getMaxTotalSize() {
        return 104857600L;
    }

    @Override
    public long getMinUploadSize() {
        return 102400L;
    }

    @Override
    public long[] getSizeLimits() {
        return new long[]{102400L, 104857600L};
    }

    @Override
    public long[] getQuotaLimits() {
        // 10485760 is 10 × 1024 × 1024 and 524288000 is 500 × 1024 × 1024.
        return new long[]{10485760L, 524288000L};
    }

    @Override
    public long getFlushInterval() {
        return 1200000L;
    }

    @Override
    public int getBufferSize() {
        return 51200;
    }

    @Override
    public int getRetryCount() {
        return 5;
    }

    @Override
    public NetworkType getNetworkType() {
        return NetworkType.MobileAndWifi;
    }

    @Override
    public ReflowMode getMode() {
        return ReflowMode.OnLine;
    }

    @Override
    public String getUploadUrl() {
        return "https://upload.example/atta?type=1&multi=1";
    }

    @Override
    public String getDelimiter() {
        return "$";
    }

    @Override
    public String getLogHeaderPrefix() {
        return super.getLogHeaderPrefix();
    }

    @Override
    public String buildHeader() {
        // The fixed tag plus the shared report header is written to LogBuffer and also returned,
        // so the buffered header and the caller's value are the same text.
        String header = "LOC_CORE," + LocationLogger.getReportHeader();

        // A failure in any of the three writes is logged and swallowed, and the header is still
        // returned; writes made before the failing one stay in place.
        try {
            LogBuffer.writeHeader("CoreLogHeader", header);
            BufferHeaders.getInstance().put("SYSTEM", LocationLogger.getDeviceInfo());
            BufferHeaders.getInstance().put("PERMISSION", PermissionInfo.getInstance().describe(AppContext.get()));
        } catch (Throwable e) {
            if(ReflowLog.isEnabled()) {
                ReflowLog.error("ReflowCoreLogConfig", "insertBufferHeaderEveryTime error.", e);
            }
        }

        return header;
    }

    @Override
    public byte[] encodeData(byte[] data) {
        DataEncoder encoder = ReflowEnvironment.getInstance().getEncoder();
        // A missing encoder, null or empty input, or empty encoder output all yield the shared
        // empty array, never null.
        if(encoder != null && !EmptyChecks.isEmptyArray(data)) {
            byte[] encoded = encoder.encode(data, true);
            if(EmptyChecks.isEmptyArray(encoded)) {
                return EmptyArrays.BYTES;
            } else {
                int encodedLen = encoded.length;
                // 4-byte length prefix followed by the encoded payload
                byte[] header = ByteUtils.intToBytes(encodedLen);
                // Example: a 300-byte encoded block gives a 304-byte result whose first four bytes
                // hold 300 as produced by ByteUtils.intToBytes; the copy takes four bytes from
                // that call's result.
                byte[] merged = new byte[4 + encodedLen];
                System.arraycopy(header, 0, merged, 0, 4);
                System.arraycopy(encoded, 0, merged, 4, encoded.length);
                // Logs the input length and the prefixed length, e.g. [1000,304] for 1000 input
                // bytes that encode to 300.
                LogBuffer.write("CBUF", "CoreLog,[src,enc]=[" + data.length + "," + merged.length + "]");
                return merged;
            }
        } else {
            return EmptyArrays.BYTES;
        }
    }
}
