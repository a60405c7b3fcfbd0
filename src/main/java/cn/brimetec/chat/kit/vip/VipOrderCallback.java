package cn.brimetec.chat.kit.vip;

import android.widget.Toast;

import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.q3_2;

class VipOrderCallback implements q3_2 {
    final VipActivity activity;

    VipOrderCallback(VipActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int errorCode) {
        Toast.makeText(ChatManager.Instance().B3(), "拉起订单错误", Toast.LENGTH_LONG).show();
    }
    @Override
    public void onSuccess(String paymentInfo) {
        new Thread(new PayRunnable(this, paymentInfo)).start();
    }
}
