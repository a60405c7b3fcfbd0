/*
 * Handles the reply to a batch VIP order. On failure it shows the error code on the UI thread. On
 * success it runs the blocking Alipay payV2 call on a new thread and hands the result map to
 * BatchVipActivity.handlePayResult on the UI thread.
 */
package cn.brimetec.chat.kit.vip;

import android.widget.Toast;

import cn.wildfirechat.remote.GeneralCallback2;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

class BatchOrderCallback implements GeneralCallback2 {
    final BatchVipActivity activity;

    BatchOrderCallback(BatchVipActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFail(int errorCode) {
        // Posting through runOnUiThread lets the toast show whichever thread delivers the failure.
        activity.runOnUiThread(() -> Toast.makeText(activity,
            "拉起订单失败（错误码：" + errorCode + "）", Toast.LENGTH_LONG).show());
    }

    @Override
    public void onSuccess(String payInfo) {
        new Thread(() -> {
            Map<String, String> payResult = new PayTask(activity).payV2(payInfo, true);
            activity.runOnUiThread(() -> activity.handlePayResult(payResult));
        }).start();
    }
}
