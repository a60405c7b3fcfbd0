package app.location.reflow;

import androidx.annotation.Nullable;

import common.BaseTask;
import common.FileUtil;
import common.LogUtil;

import java.io.File;

/** Uploads one file's bytes (or, without a file, a buffer's) to the reflow's URL, retrying on failure. */
public class UploadFileTask extends BaseTask {
    public final ReflowConfig config;
    @Nullable
    public final File file;
    public final byte[] bytes;
    public final String logTag;

    public UploadFileTask(ReflowConfig config, @Nullable File file, byte[] bytes, String logTag) {
        this.config = config;
        this.file = file;
        this.bytes = bytes;
        this.logTag = logTag;
    }

    @Override
    public void run() {
        upload();
    }

    /** Tries once and up to getRetryCount more times; the result is recorded and a sent file deleted. */
    public boolean upload() {
        boolean[] sent = {false};
        for (int attempt = 0; attempt <= config.getRetryCount() && !sent[0]; attempt++) {
            HttpClient.post(config.getUploadUrl(), bytes, null, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(byte[] reply) {
                    sent[0] = true;
                }

                @Override
                public void onFailure(String desc) {
                    if (LogUtil.isEnabled()) {
                        LogUtil.print(logTag, "UploadFileTask: upload failed, " + desc);
                    }
                }
            });
        }
        MonitorUploadTask.recordUpload(config, file, bytes, sent[0]);
        if (sent[0] && file != null) {
            FileUtil.delete(file);
        }
        return sent[0];
    }
}
