package cn.brimetec.chat.kit.conversation.file;

import android.util.Log;

import com.tencent.tbs.reader.ITbsReaderCallback;

/**
 * Bridges reader callbacks to the activity and forwards every action to handleCallback.
 */
class ActionCallback implements ITbsReaderCallback {
    final TbsFileReaderActivity activity;
    ActionCallback(TbsFileReaderActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onCallBackAction(Integer actionType, Object args, Object result) {
        Log.d("TBS", "==== TBS回调触发 ====");
        Log.d("TBS", "actionType: " + actionType);
        Log.d("TBS", "args: " + args);
        Log.d("TBS", "result: " + result);
        
        // Handled on the UI thread because handleCallback shows toasts. A null actionType is
        // dropped because the switch would unbox it.
        activity.runOnUiThread(() -> {
            if (actionType != null) {
                activity.handleCallback(actionType, args, result);
            } else {
                Log.w("TBS", "收到空的actionType回调");
            }
        });
    }
}
