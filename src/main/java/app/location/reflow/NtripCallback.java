/*
 * Handles the reply to an NTRIP request posted by NtripTask. A body longer than 128 bytes is
 * Base64-decoded, AES-decrypted with the task's random key, unzipped and handed to the native RTK
 * engine under the "ntrip" key. Shorter bodies and transport failures are only logged.
 */
package app.location.reflow;

import com.tencent.tencentmap.lbssdk.officialservice.TencentRtkJni;

import common.AesUtil;
import common.Base64Util;
import common.LogUtil;
import common.ZipUtil;

import java.nio.charset.StandardCharsets;

public class NtripCallback implements HttpClient.HttpCallback {

    public final NtripTask task;

    public NtripCallback(NtripTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(byte[] bytes) {
        if (LogUtil.isDebugOn()) {
            LogUtil.debugLog("RTK", "ntrip recv, size: " + bytes.length);
        }
        // Bodies of 128 bytes or fewer are treated as a plain-text error reply; a 100-byte body,
        // for example, is logged and nothing reaches the engine.
        if (bytes.length > 128) {
            byte[] raw = Base64Util.decode(new String(bytes));
            // The 16-byte key generated in requestNtrip is passed as both arguments, so the reply
            // only decodes with the task that sent it.
            raw = AesUtil.decrypt(raw, task.key, task.key);
            if (raw == null || raw.length == 0) {
                if (LogUtil.isDebugOn()) {
                    LogUtil.debugLog("RTK", "aes decode fail");
                }
                return;
            }
            raw = ZipUtil.unzip(raw);
            if (raw == null || raw.length == 0) {
                if (LogUtil.isDebugOn()) {
                    LogUtil.debugLog("RTK", "unzip fail");
                }
                return;
            }

            if (LogUtil.isInfoEnabled()) {
                LogUtil.info("TxRtkProvider", "ntrip decode succ, size:" + raw.length);
            }

            TencentRtkJni.setGlobalConfigStringValue("ntrip".getBytes(StandardCharsets.UTF_8), raw);
        } else {
            if (LogUtil.isDebugOn()) {
                LogUtil.debugLog("RTK", "ntrip error, " + new String(bytes));
            }
        }
    }

    @Override
    public void onFailure(String desc) {
        if (LogUtil.isDebugOn()) {
            LogUtil.debugLog("RTK", "requestNtrip failed ,desc=" + desc);
        }
    }

}
