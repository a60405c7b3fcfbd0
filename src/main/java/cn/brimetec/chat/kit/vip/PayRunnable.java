/*
 * Runs the Alipay payment for a single VIP order off the main thread. payV2 blocks until the
 * payment flow ends, then the result map is posted to VipActivity.handleAlipayResult on the UI
 * thread.
 */
package cn.brimetec.chat.kit.vip;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

class PayRunnable implements Runnable {
    final VipOrderCallback callback;
    final String payInfo;

    PayRunnable(VipOrderCallback callback, String payInfo) {
        this.callback = callback;
        this.payInfo = payInfo;
    }

    @Override
    public void run() {
        Map<String, String> payResult = new PayTask(callback.activity).payV2(payInfo, true);
        callback.activity.runOnUiThread(() -> callback.activity.handleAlipayResult(payResult));
    }
}
