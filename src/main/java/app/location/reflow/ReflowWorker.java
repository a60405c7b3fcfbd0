package app.location.reflow;

import android.os.Handler;
import android.os.Looper;

import common.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Runs one reflow on the looper it is started on. Records are buffered up to getBufferSize and
 * flushed every getFlushInterval; each flush is the header line and the records, framed by
 * encodeData. On-line mode uploads it; off-line mode appends it to the current file in the folder,
 * which is closed at getMaxFileSize or before files are uploaded.
 */
public class ReflowWorker implements Reflow {
    private static final int MAX_FILE_COUNT = 100;

    public final ReflowConfig config;
    private final String logTag;
    private final StringBuilder buffer = new StringBuilder();
    private Handler handler;
    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            send(UploadTrigger.TIMER);
            handler.postDelayed(this, config.getFlushInterval());
        }
    };

    public ReflowWorker(ReflowConfig config) {
        this.config = config;
        this.logTag = "Reflow" + config.getName();
    }

    public void start(Looper looper) {
        handler = new Handler(looper);
        handler.postDelayed(timer, config.getFlushInterval());
    }

    /** Stops the timer; queued writes run, then what is buffered is flushed and the statistics reported. */
    public void stop() {
        handler.removeCallbacks(timer);
        handler.post(() -> {
            flush();
            new MonitorUploadTask(config, logTag).run();
        });
    }

    @Override
    public void write(String data) {
        handler.post(() -> {
            buffer.append(data).append('\n');
            if (buffer.length() >= config.getBufferSize()) {
                flush();
            }
        });
    }

    @Override
    public void upload(UploadTrigger trigger, long delay) {
        handler.postDelayed(() -> send(trigger), delay);
    }

    @Override
    public void onNetworkChanged(NetworkUtil.NetworkState state) {
        if (state != NetworkUtil.NetworkState.NETWORK_NONE) {
            upload(UploadTrigger.NETWORK, 0);
        }
    }

    private void send(UploadTrigger trigger) {
        flush();
        if (config.getMode() == ReflowConfig.ReflowMode.OffLine && config.isUploadEnabled()) {
            closeCurrentFile();
            long maxTotal = config.getMaxTotalSize() > 0 ? config.getMaxTotalSize() : Long.MAX_VALUE;
            ReflowUtil.cleanDirSafely(config.getDirPath(), config.getExpireTime(), maxTotal, MAX_FILE_COUNT,
                    Collections.singletonList(config.getFileRegex()));
            new UploadLocalDirTask(config, trigger == UploadTrigger.BUFFER, logTag).run();
        }
    }

    /** On-line, the buffer goes out now when the network and the mobile limit allow, else it is dropped. */
    private void flush() {
        if (buffer.length() == 0) {
            return;
        }
        byte[] framed = config.encodeData((config.buildHeader() + "\n" + buffer).getBytes(StandardCharsets.UTF_8));
        buffer.setLength(0);
        if (config.getMode() == ReflowConfig.ReflowMode.OffLine) {
            File current = new File(config.getDirPath(), config.getName() + ".cur");
            current.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(current, true)) {
                out.write(framed);
            } catch (Exception e) {
                if (LogUtil.isEnabled()) {
                    LogUtil.print(logTag, "ReflowWorker: write file error.", e);
                }
            }
            if (current.length() >= config.getMaxFileSize()) {
                closeCurrentFile();
            }
            return;
        }
        NetworkUtil.NetworkState state = NetworkUtil.getNetworkState();
        boolean allowed = config.isUploadEnabled() && state != NetworkUtil.NetworkState.NETWORK_NONE
                && !(state == NetworkUtil.NetworkState.NETWORK_MOBILE && config.getNetworkType() == ReflowConfig.NetworkType.Wifi)
                && !ReflowUtil.isExceedMobileTraffic(config, framed.length);
        if (allowed) {
            new UploadFileTask(config, null, framed, logTag).upload();
        } else if (LogUtil.isEnabled()) {
            LogUtil.print(logTag, "ReflowWorker: buffer dropped, netStatus=" + state);
        }
    }

    private void closeCurrentFile() {
        File current = new File(config.getDirPath(), config.getName() + ".cur");
        if (current.length() > 0) {
            current.renameTo(new File(config.getDirPath(), config.getName() + "_" + System.currentTimeMillis() + ".log"));
        }
    }
}
