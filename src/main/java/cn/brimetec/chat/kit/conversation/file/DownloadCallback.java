/*
 * Relays the outcome of a file download to TbsFileReaderActivity on its UI thread: a downloaded
 * file goes to displayFile, a failure shows a toast and closes the activity, and progress updates
 * are ignored.
 */
package cn.brimetec.chat.kit.conversation.file;

import android.widget.Toast;

import cn.brimetec.chat.kit.utils.FileUtils;

import java.io.File;

class DownloadCallback implements FileUtils.DownloadListener {
    final TbsFileReaderActivity activity;
    DownloadCallback(TbsFileReaderActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onSuccess(File file) {
        activity.runOnUiThread(() -> activity.displayFile(file));
    }
    @Override
    public void onProgress(int progress) {
    }
    @Override
    public void onFailure() {
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, "文件下载失败", Toast.LENGTH_SHORT).show();
            activity.finish();
        });
    }
}
