/*
 * Links order creation to payment for the single VIP purchase. A failure shows a long toast
 * through the application context. A successful order's payment string goes to PayRunnable on a
 * new thread, which reads the activity field to pay and deliver the result.
 */
package cn.brimetec.chat.kit.vip;

import android.widget.Toast;

import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.GeneralCallback2;

class VipOrderCallback implements GeneralCallback2 {
    final VipActivity activity;

    VipOrderCallback(VipActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFail(int errorCode) {
        Toast.makeText(ChatManager.Instance().getApplicationContext(), "拉起订单错误", Toast.LENGTH_LONG).show();
    }
    @Override
    public void onSuccess(String paymentInfo) {
        new Thread(new PayRunnable(this, paymentInfo)).start();
    }
}
