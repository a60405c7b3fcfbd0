/*
 * Runs a two-step batch VIP purchase. checkUsers sends the comma-separated uid or nickname input
 * to VipService for verification and stores the returned users. payForUsers then turns that stored
 * list into a comma-joined uid string and a total amount for a batch order, whose payment result
 * comes back through handlePayResult. The users field links the two buttons: it is null until a
 * check succeeds, and it is reset to null on a failed check or when too many users come back,
 * which blocks payment.
 */
package cn.brimetec.chat.kit.vip;

import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.brimetec.chat.kit.BaseActivity;
import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.kit.net.ResultCallback;
import cn.brimetec.chat.kit.service.VipService;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BatchVipActivity extends BaseActivity {

    private EditText etUids;
    private TextView tvUserCount, tvTotalAmount, tvResult;
    private Button btnCheck, btnPay;
    private List<UserInfo> users;
    /**
     * This is the most verified users one batch may hold; a larger check result clears users, so
     * payment refuses it.
     */
    private static final int MAX_BATCH_SIZE = 50;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_batch_vip; }

    @Override
    protected void initViews() {
        etUids = findViewById(R.id.etUids);
        tvUserCount = findViewById(R.id.tvUserCount);
        tvTotalAmount = findViewById(R.id.tvTotalAmount);
        btnCheck = findViewById(R.id.btnCheck);
        btnPay = findViewById(R.id.btnPay);
        tvResult = findViewById(R.id.tvResult);

        btnCheck.setOnClickListener(v -> checkUsers());
        btnPay.setOnClickListener(v -> payForUsers());
    }

    private void checkUsers() {
        String uidsStr = etUids.getText().toString().trim();
        // Empty or whitespace-only input stops here, before any request is made.
        if (TextUtils.isEmpty(uidsStr)) {
            Toast.makeText(this, "请输入用户uid或昵称，逗号分隔", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both callbacks change views directly, so they must be delivered on the main thread.
        VipService.getInstance().verifyUsers(uidsStr, new ResultCallback<List<UserInfo>>() {


            @Override
            public void onFailure(int code, String message) {
                // Clearing users here means an earlier successful check can no longer be paid
                // after a later failed one.
                users = null;
                tvResult.setText("校验失败: " + message + "（错误码：" + code + "）");
                tvUserCount.setText("用户数量: 0");
                tvTotalAmount.setText("总金额: 0.00元");
            }

            @Override
            public void onSuccess(List<UserInfo> resultList) {
                users = resultList;
                int count = users.size();
                tvUserCount.setText("有效用户数量: " + count);
                // The total is a fixed unit price of 38 times the user count, rounded to two
                // decimals; for example, 3 users give 114, shown as "114.00".
                BigDecimal price = new BigDecimal("38");
                BigDecimal total = price.multiply(new BigDecimal(count));
                tvTotalAmount.setText("总金额: " + total.setScale(2, BigDecimal.ROUND_HALF_UP) + "元");

                StringBuilder sb = new StringBuilder();
                sb.append("有效用户：\n");
                for (UserInfo info : users) {
                    sb.append("用户ID:").append(info.name)
                            .append("用户uid:").append(info.uid)
                            .append("用户名:").append(info.displayName)
                            .append("\n");
                }
                tvResult.setText(sb.toString());

                // 超过50人限制
                if (count > MAX_BATCH_SIZE) {
                    // The list and total stay on screen, but clearing users makes payForUsers
                    // reject the batch; for example, 51 users show 1938.00 yet cannot be paid.
                    Toast.makeText(BatchVipActivity.this, "单次批量操作不能超过50人，请减少数量", Toast.LENGTH_SHORT).show();
                    users = null;
                }
            }
        });
    }



    /**
     * Called on the UI thread by BatchOrderCallback. A null map gives a generic failure toast,
     * "9000" is treated as success and "6001" as cancellation. Any other status is a failure, with
     * the memo appended when it is not empty.
     */
    final void handlePayResult(Map<String, String> payResult) {
        if (payResult == null) {
            Toast.makeText(this, "支付结果获取失败", Toast.LENGTH_SHORT).show();
            return;
        }

        String resultStatus = payResult.get("resultStatus");
        String memo = payResult.get("memo");

        if ("9000".equals(resultStatus)) {
            Toast.makeText(this, "支付成功，感谢您的支持！", Toast.LENGTH_LONG).show();
        } else if ("6001".equals(resultStatus)) {
            Toast.makeText(this, "已取消支付", Toast.LENGTH_SHORT).show();
        } else {
            String errorMsg = TextUtils.isEmpty(memo) ? "支付失败" : "支付失败：" + memo;
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }


    private void payForUsers() {
        // Null users means no check has succeeded yet, or the last one failed or went over the
        // limit.
        if (users == null || users.isEmpty()) {
            Toast.makeText(this, "请先检测用户并确保有有效用户", Toast.LENGTH_SHORT).show();
            return;
        }
        // 拼接uid列表
        List<String> uids = new ArrayList<>();
        // The order uses the verified uids, not the raw input, so nicknames entered earlier are
        // sent as uids; for example, users a, b and c become "a,b,c".
        for (UserInfo info : users) uids.add(info.uid);
        String uidsStr = TextUtils.join(",", uids);
        // 计算总金额
        BigDecimal unitPrice = new BigDecimal("38");
        // The amount is recomputed with the same 38-per-user rule as the displayed total, so the
        // two agree.
        BigDecimal totalAmount = unitPrice.multiply(new BigDecimal(users.size()));
        // The payer is the logged-in user, who need not be one of the target users.
        String payerUid = ChatManager.Instance().getUserId();

        // 创建批量订单，成功后拉起支付宝支付
        VipService.getInstance().createBatchOrder(payerUid, uidsStr, totalAmount, new BatchOrderCallback(this));
    }
}
