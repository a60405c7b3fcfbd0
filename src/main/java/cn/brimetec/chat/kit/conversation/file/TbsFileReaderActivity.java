/*
 * Previews a chat file message with the Tencent TBS document reader, drawn inside the activity's
 * tbsContainer. start packs the Message into the intent, and initData reads it back, keeps its
 * FileMessageContent and sets the title. previewFile then either goes on at once or, while the TBS
 * engine is not loaded, polls it through retryPreview up to three times, two seconds apart.
 * continuePreview opens a local copy if one exists and otherwise downloads it, and
 * DownloadCallback hands the file back to displayFile. displayFile checks the file and calls
 * openFileReader with an ActionCallback, whose events end in handleCallback; onDestroy cancels
 * pending retries and closes the reader.
 */
package cn.brimetec.chat.kit.conversation.file;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.brimetec.chat.kit.AppConstants;
import cn.brimetec.chat.kit.BaseActivity;
import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.kit.utils.FileUtils;
import cn.wildfirechat.message.FileMessageContent;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.remote.ChatManager;

import com.tencent.tbs.reader.ITbsReaderCallback;
import com.tencent.tbs.reader.TbsFileInterfaceImpl;

import java.io.File;

/**
 * 腾讯浏览服务活动类
 */
public class TbsFileReaderActivity extends BaseActivity{
    /**
     * Set by initData from the intent extra; continuePreview and downloadFile read its id, its
     * conversation type and its content from here.
     */
    private Message message;
    /**
     * The same object as message.content once initData has passed the instanceof check; it
     * supplies the display name and the remote URL.
     */
    private FileMessageContent fileMessage;
    /**
     * The view that openFileReader draws the document into.
     */
    private FrameLayout tbsContainer;
    /**
     * Measured after a configuration change so that the reader can be told its new size.
     */
    private ViewGroup rootView;
    /**
     * Holds only the delayed checks posted by retryPreview, so clearing it in onDestroy removes
     * every pending retry at once.
     */
    private final Handler retryHandler = new Handler();

    public static void start(Context context, Message message) {
        Log.d("TBS", "=== 准备启动TbsFileReaderActivity ===");
        Log.d("TBS", "Context: " + context.getClass().getSimpleName());
        Log.d("TBS", "Message: " + (message != null ? "存在" : "null"));
        if (message != null) {
            // Only runs when message is non-null, and it reads message.content directly.
            Log.d("TBS", "消息类型: " + message.content.getClass().getSimpleName());
            if (message.content instanceof FileMessageContent) {
                Log.d("TBS", "文件名: " + ((FileMessageContent) message.content).getName());
            }
        }
        
        // The key "message" must match the key initData reads back with getParcelableExtra, or
        // initData gets null and closes the activity.
        Intent intent = new Intent(context, TbsFileReaderActivity.class);
        intent.putExtra("message", message);
        
        Log.d("TBS", "Intent创建完成，准备启动Activity");
        context.startActivity(intent);
        Log.d("TBS", "startActivity调用完成");
    }

    @Override
    protected int getContentViewId() {
        // The layout must contain the rootView and tbsContainer ids that bindViews looks up.
        return R.layout.activity_tbs_file_reader;
    }

    @Override
    protected void bindViews() {
        Log.d("TBS", "=== bindViews 开始 ===");
        super.bindViews();
        
        // A missing view is only logged here: onConfigurationChanged checks rootView for null, but
        // tbsContainer goes to openFileReader as it is.
        rootView = findViewById(R.id.rootView);
        Log.d("TBS", "rootView found: " + (rootView != null));
        
        tbsContainer = findViewById(R.id.tbsContainer);
        Log.d("TBS", "tbsContainer found: " + (tbsContainer != null));
        
        Log.d("TBS", "=== bindViews 结束 ===");
    }

    @Override
    protected void beforeViews() {
        super.beforeViews();
        Log.d("TBS", "=== beforeViews 开始 ===");
        
        // Any exception thrown while reading the intent or checking the engine is shown in a toast
        // and closes the activity.
        try {
            initData();
            Log.d("TBS", "initData 完成");
            
            initTbsReaderView();
            Log.d("TBS", "initTbsReaderView 完成");
        } catch (Exception e) {
            Log.e("TBS", "beforeViews异常: " + e.getMessage(), e);
            e.printStackTrace();
            Toast.makeText(this, "Activity初始化失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
        Log.d("TBS", "=== beforeViews 结束 ===");
    }

    @Override
    protected void afterViews() {
        Log.d("TBS", "=== afterViews 开始 ===");
        
        // Errors here only raise a toast and the activity stays open, unlike the failures caught
        // in beforeViews.
        try {
            Log.d("TBS", "Activity初始化完成，开始预览文件");
            previewFile();
        } catch (Exception e) {
            Log.e("TBS", "afterViews异常: " + e.getMessage(), e);
            e.printStackTrace();
            Toast.makeText(this, "文件预览初始化失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        
        Log.d("TBS", "=== afterViews 结束 ===");
    }

    private void initData() {
        Log.d("TBS", "初始化数据...");
        
        message = getIntent().getParcelableExtra("message");
        Log.d("TBS", "获取到的message: " + (message != null ? "存在" : "null"));
        
        // A missing extra or a non-file content calls finish. The return only leaves this method,
        // so beforeViews still goes on to initTbsReaderView afterwards.
        if (message == null || !(message.content instanceof FileMessageContent)) {
            Log.e("TBS", "文件信息无效 - message: " + message + ", content类型: " + (message != null ? message.content.getClass().getSimpleName() : "null"));
            Toast.makeText(this, "文件信息无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        fileMessage = (FileMessageContent) message.content;
        Log.d("TBS", "文件名: " + fileMessage.getName());
        Log.d("TBS", "文件大小: " + fileMessage.getSize());
        Log.d("TBS", "本地路径: " + fileMessage.localPath);
        Log.d("TBS", "远程URL: " + fileMessage.remoteUrl);
        
        setTitle(fileMessage.getName());
        Log.d("TBS", "设置标题完成");
    }

    /**
     * Only checks whether the engine is loaded and logs the result. The actual wait for a late
     * engine happens later, in previewFile through retryPreview.
     */
    private void initTbsReaderView() {
        try {
            Log.d("TBS", "初始化TBS Reader容器...");
            
            // 检查TBS引擎是否已加载
            if (!TbsFileInterfaceImpl.isEngineLoaded()) {
                Log.w("TBS", "TBS引擎未加载，将在afterViews中重试");
                return;
            }
            
            Log.d("TBS", "TBS引擎已加载");
        } catch (Exception e) {
            Log.e("TBS", "初始化TBS预览异常: " + e.getMessage(), e);
        }
    }

    public static boolean isSupportedFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        
        String fileExt;
        try {
            // The extension is everything after the last dot, lower-cased: "Report.DOCX" gives
            // "docx" and "a.tar.gz" gives "gz". A name with no dot, such as "README", yields the
            // whole name "readme", because lastIndexOf returns -1.
            fileExt = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        } catch (Exception e) {
            return false;
        }
        
        // 检查TBS是否支持该格式
        try {
            // A false answer from TBS is returned as it is; the fixed list below is used only when
            // canOpenFileExt throws.
            return TbsFileInterfaceImpl.canOpenFileExt(fileExt);
        } catch (Exception e) {
            Log.e("TBS", "检查文件格式支持异常: " + e.getMessage(), e);
            // 如果API调用失败，使用默认支持的格式列表
            String[] supportedFormats = {
                "doc", "docx", "rtf", 
                "xls", "xlsx", "xlsm", "csv", 
                "ppt", "pptx", 
                "pdf", "txt", 
                "epub", "chm"
            };
            for (String format : supportedFormats) {
                if (format.equalsIgnoreCase(fileExt)) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Called from afterViews. It checks the engine state once and hands off to continuePreview,
     * either now or through the retry chain.
     */
    private void previewFile() {
        Log.d("TBS", "==== previewFile 开始 ====");
        
        // 检查TBS是否已初始化
        boolean engineLoaded = TbsFileInterfaceImpl.isEngineLoaded();
        Log.d("TBS", "TBS Engine是否已加载: " + engineLoaded);
        
        if (!engineLoaded) {
            Log.w("TBS", "TBS引擎未加载，可能正在初始化中...");
            Toast.makeText(this, "文档服务正在初始化，请稍候...", Toast.LENGTH_SHORT).show();
            // 等待初始化完成后重试
            retryPreview(1);
            return;
        }
        
        Log.d("TBS", "TBS引擎已加载，继续预览流程");
        continuePreview();
    }
    
    private void retryPreview(int attemptCount) {
        // Timeline: retryPreview(1) checks at about 2 s, (2) at 4 s and (3) at 6 s. Each failed
        // check shows "n/3" and schedules the next one, and retryPreview(4) gives up with a toast
        // and finish, so at most three delayed checks run.
        if (attemptCount > 3) {
            Log.e("TBS", "重试3次后仍未初始化成功");
            Toast.makeText(this, "文档服务初始化失败，请重启应用", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
        Log.d("TBS", "第" + attemptCount + "次重试预览，2000ms后执行");
        
        // retryHandler binds to the looper of the UI thread that creates the activity, so
        // continuePreview and the toasts run there too. onDestroy drops a pending retry.
        retryHandler.postDelayed(() -> {
            // The engine is checked again inside the posted runnable, so each attempt sees the
            // state as it is two seconds after scheduling.
            boolean engineLoaded = TbsFileInterfaceImpl.isEngineLoaded();
            Log.d("TBS", "重试检查 - TBS Engine是否已加载: " + engineLoaded);
            
            if (engineLoaded) {
                Log.d("TBS", "TBS引擎已加载，开始预览");
                continuePreview();
            } else {
                Log.w("TBS", "第" + attemptCount + "次重试失败，继续等待...");
                Toast.makeText(TbsFileReaderActivity.this, 
                    "文档服务初始化中(" + attemptCount + "/3)...", 
                    Toast.LENGTH_SHORT).show();
                retryPreview(attemptCount + 1);
            }
        }, 2000);
    }
    
    /**
     * Also reached from a delayed retry, so message is checked again here. An existing local file
     * is opened directly; otherwise a target path is chosen and the file is downloaded.
     */
    private void continuePreview() {
        Log.d("TBS", "继续预览流程...");
        Log.d("TBS", "当前message状态: " + (message != null ? "存在" : "null"));
        if (message != null) {
            Log.d("TBS", "message.content: " + (message.content != null ? message.content.getClass().getSimpleName() : "null"));
        }
        
        Log.d("TBS", "获取文件信息...");
        if (message == null) {
            Log.e("TBS", "message为null，无法继续预览");
            Toast.makeText(this, "消息对象异常，无法预览文件", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        File localFile = FileUtils.getLocalFile(message);
        Log.d("TBS", "本地文件路径: " + (localFile != null ? localFile.getAbsolutePath() : "null"));
        Log.d("TBS", "文件是否存在: " + (localFile != null && localFile.exists()));
        
        if (localFile != null && localFile.exists()) {
            // The message is marked as played only on this local-file branch; the download branch
            // does not call it.
            ChatManager.Instance().setMediaMessagePlayed(message.messageId);
            Log.d("TBS", "文件存在，开始预览...");
            displayFile(localFile);
            Log.d("TBS", "==== previewFile 结束 ====");
        } else {
            Log.d("TBS", "文件不存在，开始下载...");
            File file = localFile;
            if (file == null) {
                // Without a local path, the target is downloadDir plus the last segment of the
                // message's name, so "docs/plan.xlsx" becomes "plan.xlsx". Empty, "." and ".." are
                // rejected because they do not name a file inside that directory.
                String name = fileMessage.getName() == null ? null : new File(fileMessage.getName()).getName();
                if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
                    Toast.makeText(this, "文件信息无效", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                file = new File(AppConstants.downloadDir, name);
            }
            downloadFile(file);
        }
    }

    /**
     * Called from continuePreview and from DownloadCallback.onSuccess, which can reach it because
     * it is package-private. Each failed check below only shows a toast and returns, leaving the
     * activity open with an empty container.
     */
    final void displayFile(File file) {
        Log.d("TBS", "==== displayFile 开始 ====");
        Log.d("TBS", "准备预览文件: " + file.getAbsolutePath());
        Log.d("TBS", "文件大小: " + file.length() + " bytes");
        Log.d("TBS", "文件可读: " + file.canRead());
        
        // 检查文件是否存在
        if (!file.exists()) {
            Toast.makeText(this, "文件不存在: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            return;
        }
        
        // 检查文件大小
        if (file.length() == 0) {
            Toast.makeText(this, "文件为空: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            return;
        }
        
        // 检查文件权限
        if (!file.canRead()) {
            Toast.makeText(this, "文件无法读取: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            return;
        }
        
        // 获取文件扩展名
        String fileName = file.getName();
        String fileExt = "";
        // A name without a dot leaves fileExt empty, and that empty string still goes to
        // canOpenFileExt; "Notes.TXT" gives "txt".
        if (fileName.contains(".")) {
            fileExt = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        }
        Log.d("TBS", "文件扩展名: " + fileExt);
        
        // 检查TBS是否支持该文件类型
        boolean canOpen = TbsFileInterfaceImpl.canOpenFileExt(fileExt);
        
        if (!canOpen) {
            Toast.makeText(this, "不支持的文件格式: " + fileName + " (." + fileExt + ")", Toast.LENGTH_LONG).show();
            return;
        }
        
        // The reader receives the keys filePath, fileExt and tempPath; the app's cache directory
        // is used as tempPath.
        Bundle bundle = new Bundle();
        bundle.putString("filePath", file.getAbsolutePath());
        bundle.putString("fileExt", fileExt);
        bundle.putString("tempPath", this.getCacheDir().getAbsolutePath());
        
        Log.d("TBS", "Bundle参数:");
        Log.d("TBS", "filePath: " + file.getAbsolutePath());
        Log.d("TBS", "fileExt: " + fileExt);
        Log.d("TBS", "tempPath: " + this.getCacheDir().getAbsolutePath());

        try {
            ITbsReaderCallback callback = new ActionCallback(this);
            Log.d("TBS", "创建回调完成，准备调用openFileReader...");
            
            // tbsContainer hosts the reader view. The callback holds this activity and passes
            // reader events to handleCallback on the UI thread.
            int result = TbsFileInterfaceImpl.getInstance().openFileReader(this, bundle, callback, tbsContainer);
            Log.d("TBS", "openFileReader调用完成，返回结果: " + result);
            
            // Zero means the open call succeeded; any other code is turned into text by
            // getErrorMessage and shown to the user.
            if (result != 0) {
                // result不为0表示打开失败
                String errorMsg = getErrorMessage(result);
                Toast.makeText(this, "文件预览失败: " + errorMsg, Toast.LENGTH_LONG).show();
                showToast("TBS预览失败: " + errorMsg);
            } else {
                Log.d("TBS", "文件预览启动成功");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "TBS API调用失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            showToast("TBS SDK调用异常: " + e.getMessage());
        }

    }

    private void showServiceUnavailable() {
        showToast("TBS预览服务暂时不可用，请稍后重试");
    }

    /**
     * Turns the return codes from openFileReader into messages; a code outside -1 to -5 is shown
     * with its number.
     */
    private String getErrorMessage(int result) {
        switch (result) {
            case -1:
                return "初始化失败或文件路径无效";
            case -2:
                return "不支持的文件格式";
            case -3:
                return "文件不存在或无法访问";
            case -4:
                return "内存不足";
            case -5:
                return "网络错误";
            default:
                return "未知错误，错误码: " + result;
        }
    }

    private void downloadFile(File file) {
        String url;
        // Secret chats get their URL from FileUtils.getMediaUrl; every other conversation uses the
        // message's remoteUrl as stored.
        if (message.conversation.type == Conversation.ConversationType.SecretChat) {
            url = FileUtils.getMediaUrl(message);
        } else {
            url = fileMessage.remoteUrl;
        }
        // A null or empty URL closes the activity, since there is nothing to fetch.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, "文件下载地址无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Toast.makeText(this, "文件下载中，请稍候...", Toast.LENGTH_SHORT).show();
        // The target File is split into its directory and its name for the download. The outcome
        // arrives in DownloadCallback, which either calls displayFile or finishes the activity.
        FileUtils.download(url, file.getParent(), file.getName(), new DownloadCallback(this));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(null != rootView) {
            // The size is read in a one-shot global layout listener, because the view may not yet
            // be laid out for the new configuration when this method runs. The listener removes
            // itself first, so later layouts do not send the size again.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = rootView.getWidth();
                    int height = rootView.getHeight();
                    try {
                        // Reports the size of rootView, not of tbsContainer, to the reader.
                        TbsFileInterfaceImpl.getInstance().onSizeChanged(width, height );
                        Log.d("TBS", "屏幕旋转，尺寸变化: " + width + "x" + height);
                    } catch (Exception e) {
                        Log.e("TBS", "处理屏幕旋转异常: " + e.getMessage(), e);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d("TBS", "=== TbsFileReaderActivity onCreate 开始 ===");
        // A failure in the base onCreate is caught, shown in a toast and closes the activity
        // instead of propagating.
        try {
            super.onCreate(savedInstanceState);
            Log.d("TBS", "super.onCreate 完成");
        } catch (Exception e) {
            Log.e("TBS", "onCreate异常: " + e.getMessage(), e);
            e.printStackTrace();
            Toast.makeText(this, "Activity初始化失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Log.d("TBS", "=== TbsFileReaderActivity onCreate 结束 ===");
    }

    @Override
    protected void onDestroy() {
        Log.d("TBS", "=== TbsFileReaderActivity onDestroy 开始 ===");
        super.onDestroy();
        // Passing null removes all pending callbacks and messages, so no posted check can call
        // continuePreview or finish after the activity is destroyed.
        retryHandler.removeCallbacksAndMessages(null);
        try {
            // Closes the reader that displayFile opened; an exception here is only logged, so
            // destruction still completes.
            TbsFileInterfaceImpl.getInstance().closeFileReader();
            Log.d("TBS", "已关闭文档阅读器");
        } catch (Exception e) {
            Log.e("TBS", "关闭文档阅读器异常: " + e.getMessage(), e);
        }
        Log.d("TBS", "=== TbsFileReaderActivity onDestroy 结束 ===");
    }
    
    @Override
    protected void onPause() {
        Log.d("TBS", "=== TbsFileReaderActivity onPause ===");
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        Log.d("TBS", "=== TbsFileReaderActivity onResume ===");
        super.onResume();
    }
    
    private void showToast(final String message) {
        // Posts to the UI thread so it can be called from any thread; when already on the UI
        // thread, runOnUiThread runs it immediately.
        runOnUiThread(() -> Toast.makeText(TbsFileReaderActivity.this, message, Toast.LENGTH_LONG).show());
    }
    
    /**
     * 处理TBS回调
     */
    final void handleCallback(Integer actionType, Object args, Object result) {
        Log.d("TBS", "处理TBS回调: " + actionType);
        
        // Only the listed action codes get their own handling; any other code falls through to a
        // single log line with all three values.
        switch (actionType) {
            case 12:
                Log.d("TBS", "文档打开完成");
                break;
            case 1101:
                Log.e("TBS", "文档打开错误: " + args);
                // args goes into the toast text as it is.
                Toast.makeText(TbsFileReaderActivity.this, "文档打开失败: " + args, Toast.LENGTH_LONG).show();
                break;
            case 5071:
                Log.d("TBS", "文档开始打开");
                break;
            case 7000:
                Log.d("TBS", "文档开始关闭");
                break;
            case 7002:
                // For this code args is cast to Integer. A value of 0 is logged as success, and
                // any other value is also shown to the user in a toast.
                int resultCode = (Integer) args;
                if (resultCode == 0) {
                    Log.d("TBS", "TBS异步初始化成功");
                } else {
                    Log.e("TBS", "TBS异步初始化失败，错误码: " + resultCode);
                    Toast.makeText(TbsFileReaderActivity.this, "TBS初始化失败: " + resultCode, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                Log.d("TBS", "其他TBS回调: actionType=" + actionType + ", args=" + args + ", result=" + result);
                break;
        }
    }
}
