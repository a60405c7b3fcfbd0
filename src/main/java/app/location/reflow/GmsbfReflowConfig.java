/*
 * Supplies the fixed settings and record encoding for the Gmsbf reflow stream. The stream is
 * enabled only by the remote enable_gnss_reflow flag, while upload permission is left to the base
 * class. encodeData builds the same four-byte length prefix plus payload as the CoreLog stream,
 * but writes no size line to LogBuffer.
 */
package app.location.reflow;

import common.ByteUtils;
import common.DataEncoder;
import common.EmptyArrays;
import common.EmptyChecks;
import common.RemoteConfig;

public class GmsbfReflowConfig extends ReflowConfig {
    public GmsbfReflowConfig() {
    }

    @Override
    public boolean isLogEnabled() {
        return RemoteConfig.getInstance().getBoolean("enable_gnss_reflow");
    }

    @Override
    public boolean isUploadEnabled() {
        return super.isUploadEnabled();
    }

    @Override
    public String getName() {
        return "Gmsbf";
    }

    @Override
    public long getExpireTime() {
        return 259200000L;
    }

    @Override
    public long getMaxFileSize() {
        return 524288000L;
    }

    @Override
    public long getMaxTotalSize() {
        // Unlike CoreLog, the total size here and the lower bounds of both limit pairs are 0;
        // 10485760 is 10 × 1024 × 1024 and 314572800 is 300 × 1024 × 1024.
        return 0L;
    }

    @Override
    public long getMinUploadSize() {
        return 614400L;
    }

    @Override
    public long[] getSizeLimits() {
        return new long[]{0L, 10485760L};
    }

    @Override
    public long[] getQuotaLimits() {
        return new long[]{0L, 314572800L};
    }

    @Override
    public long getFlushInterval() {
        return 300000L;
    }

    @Override
    public int getBufferSize() {
        return 51200;
    }

    @Override
    public int getRetryCount() {
        return 6;
    }

    @Override
    public NetworkType getNetworkType() {
        return NetworkType.Wifi;
    }

    @Override
    public ReflowMode getMode() {
        return ReflowMode.OffLine;
    }

    @Override
    public String getUploadUrl() {
        return "https://upload.example/atta?type=5&multi=1&merge=1";
    }

    @Override
    public String getDelimiter() {
        // GmsbfReflowManager.writeLog puts this string in place of every newline in a record.
        return "&#";
    }

    @Override
    public String getLogHeaderPrefix() {
        // Example: with a report header of H the prefix is a,H,7.6.1.official_1.
        return "a," + LocationLogger.getReportHeader() + "," + "7.6.1" + ".official_1";
    }

    @Override
    public byte[] encodeData(byte[] data) {
        DataEncoder encoder = ReflowEnvironment.getInstance().getEncoder();
        // A null encoder, empty input or empty encoder output all yield the shared empty array;
        // otherwise an encoded length of n gives an array of n + 4 bytes.
        if(encoder != null && !EmptyChecks.isEmptyArray(data)) {
            byte[] encoded = encoder.encode(data, true);
            if(EmptyChecks.isEmptyArray(encoded)) {
                return EmptyArrays.BYTES;
            } else {
                int encodedLen = encoded.length;
                // 4-byte length prefix followed by the encoded payload
                byte[] header = ByteUtils.intToBytes(encodedLen);
                byte[] merged = new byte[4 + encodedLen];
                System.arraycopy(header, 0, merged, 0, 4);
                System.arraycopy(encoded, 0, merged, 4, encoded.length);
                return merged;
            }
        } else {
            return EmptyArrays.BYTES;
        }
    }
}
