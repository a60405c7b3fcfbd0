/*
 * Drives the single VIP purchase screen. initViews binds the views, starts a spinning logo and a
 * pulsing badge that both loop forever, links to the batch screen and wires the submit button. The
 * Alipay option creates an order through VipService; VipOrderCallback then starts PayRunnable on a
 * worker thread, which calls handleAlipayResult back on the UI thread. The direct option goes
 * straight to showSuccessAnimation, which lays an overlay over the window for five seconds and
 * then finishes the activity. onDestroy cancels the looping animators.
 */
package cn.brimetec.chat.kit.vip;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.brimetec.chat.kit.BaseActivity;
import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.kit.service.VipService;
import cn.wildfirechat.remote.ChatManager;

import com.airbnb.lottie.LottieAnimationView;

import java.math.BigDecimal;
import java.util.Map;

public class VipActivity extends BaseActivity {

    // 声明控件
    private RadioGroup payTypeGroup;
    private TextView tvBadge , tvBatch;
    private Button btnSubmit;
    private ImageView ivLogo;
    private ObjectAnimator anim;
    private AnimatorSet badgeAnim;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("VipActivity", "onCreate called");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        Log.d("VipActivity", "contentLayout called");
        return R.layout.activity_vip;
    }

    @Override
    protected int getTitleBarId() {
        return 0;
    }

    @Override
    protected void initViews() {
        Log.d("VipActivity", "afterViews called");
        // 初始化控件
        ivLogo = findViewById(R.id.ivLogo);
        tvBadge = findViewById(R.id.tvBadge);
        payTypeGroup = findViewById(R.id.payTypeGroup);
        btnSubmit = findViewById(R.id.btnSubmit);
        tvBatch = findViewById(R.id.tvBatch);
        // This only shows a tip; the rest of the screen is still set up and the buttons still
        // work.
        if (!isConnected()) {
            showTip(R.string.network_unavailable, false);
        }

        tvBatch.setOnClickListener(v -> {
            startActivity(new Intent(this, BatchVipActivity.class));
        });
        // 启动动画
        startAnimations();
        // 设置支付按钮点击事件
        setupPayButton();

    }

    /**
     * 开启动画效果
     */
    private void startAnimations() {
        // Logo旋转动画
        anim = ObjectAnimator.ofFloat(ivLogo, "rotation", 0f, 360f);
        // Each full 0 to 360 degree turn takes 2000 ms and repeats forever with linear timing, so
        // the speed stays constant and does not pause where a turn wraps around.
        anim.setDuration(2000);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.start();

        // VIP徽章缩放动画
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(tvBadge, "scaleX", 0.9f, 1.1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(tvBadge, "scaleY", 0.9f, 1.1f);

        scaleX.setDuration(1000);
        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        // REVERSE makes each 1000 ms run alternate between 0.9 to 1.1 and back, a two-second
        // pulse; playing both axes together keeps the scaling uniform.
        scaleX.setRepeatMode(ObjectAnimator.REVERSE);

        scaleY.setDuration(1000);
        scaleY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleY.setRepeatMode(ObjectAnimator.REVERSE);

        badgeAnim = new AnimatorSet();
        badgeAnim.playTogether(scaleX, scaleY);
        badgeAnim.start();
    }

    private void setupPayButton() {
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 直接根据选中的单选按钮处理支付
                int selectedId = payTypeGroup.getCheckedRadioButtonId();
                // rbAlipay creates an order, while rbDirect shows the success animation without
                // any order or payment request. With nothing checked the id is -1, which falls
                // through to the prompt.
                if (selectedId == R.id.rbAlipay) {
                    requestVip();
                } else if (selectedId == R.id.rbDirect) {
                    showSuccessAnimation();
                } else {
                    Toast.makeText(VipActivity.this, "请选择支付方式", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 显示成功动画
     */
    private void showSuccessAnimation() {
        // 使用Lottie动画
        LottieAnimationView animView = new LottieAnimationView(this);

        try {
            // If loading throws IllegalArgumentException, the catch shows a toast and finishes
            // without any overlay.
            animView.setAnimation(R.raw.pay_success);
            animView.playAnimation();
        } catch (IllegalArgumentException e) {
            Log.e("VipActivity", "Lottie动画资源不存在: " + e.getMessage());
            // 如果动画资源不存在，直接显示成功提示
            Toast.makeText(this, "支付成功，但动画加载失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 设置动画视图为全屏
        animView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 获取根视图并添加动画视图
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().getRootView();
        rootView.addView(animView);

        // 显示成功提示
        Toast.makeText(this, "支付成功，感谢您的支持！", Toast.LENGTH_SHORT).show();

        // 5秒后移除动画视图并返回上一页
        animView.postDelayed(() -> {
            rootView.removeView(animView);
            finish();
            overridePendingTransition(R.anim.activity_enter,R.anim.activity_exit);
        }, 5000);
    }

    private void requestVip() {
        String payerUid = ChatManager.Instance().getUserId();
        // Orders one VIP at a fixed 38 for the current user; VipOrderCallback keeps this activity
        // so the payment result can reach handleAlipayResult.
        VipService.getInstance().createOrder(payerUid, new BigDecimal("38"), new VipOrderCallback(this));
    }

    /**
     * 处理支付宝支付结果
     */
    final void handleAlipayResult(Map<String, String> payResult) {
        String resultStatus = payResult.get("resultStatus");
        if ("9000".equals(resultStatus)) {
            showSuccessAnimation();
        } else {
            Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 确认Activity销毁时的清理工作
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // badgeAnim is assigned together with anim in startAnimations, so the anim null check also
        // covers it. Both animators repeat forever until they are cancelled here.
        if (ivLogo != null) {
            ivLogo.clearAnimation();
        }
        if (anim != null) {
            anim.cancel();
            badgeAnim.cancel();
        }
    }
}
