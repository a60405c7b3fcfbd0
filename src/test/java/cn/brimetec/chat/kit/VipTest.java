package cn.brimetec.chat.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.brimetec.chat.kit.vip.BatchVipActivity;
import cn.brimetec.chat.kit.vip.VipActivity;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

import com.airbnb.lottie.LottieAnimationView;
import com.alipay.sdk.app.PayTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import loopback.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VipTest {
    private AppServer server;

    @Before
    public void startAppServer() throws Exception {
        List<String[]> users = new ArrayList<>();
        List<UserInfo> contacts = new ArrayList<>();
        // i runs from 0 to 51 inclusive, giving 52 users: u0, the signed-in payer, and u1..u51,
        // which is one more than the batch limit that batchOverFiftyIsRefused relies on.
        for (int i = 0; i <= 51; i++) {
            users.add(new String[]{"u" + i, "name" + i, "Nick" + i});
            contacts.add(new UserInfo("u" + i, "name" + i, "Nick" + i));
        }
        ChatManager.Instance().connect(RuntimeEnvironment.getApplication(), "u0", contacts);
        server = new AppServer(users);
        // Must follow the constructor: the server binds a free port when it starts, so its URL is
        // only known then.
        AppConstants.appServer = server.url();
    }

    @After
    public void stopAppServer() {
        // Frees the port so that the next test's server starts clean; stop(0) does not wait for
        // exchanges still running.
        server.stop();
    }

    @Test
    public void vipPaymentPaths() {
        // setup() takes the activity through create, start and resume, so its views exist and its
        // start-up checks have already run.
        VipActivity activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        RadioGroup payType = activity.findViewById(R.id.payTypeGroup);
        activity.findViewById(R.id.btnSubmit).performClick();
        // No await here: the missing-choice check toasts synchronously inside the click.
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());

        payType.check(R.id.rbAlipay);
        activity.findViewById(R.id.btnSubmit).performClick();
        await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("out_trade_no=1&payer=u0&users=u0&total_amount=38.00", server.orders.get(0));
        // A failed payment leaves the screen open for another try.
        assertFalse(activity.isFinishing());

        // This click posts a second order (number 2, not checked), and this time payment status
        // 9000 succeeds.
        PayTask.answerNextForTest("9000", "");
        activity.findViewById(R.id.btnSubmit).performClick();
        await(() -> "支付成功，感谢您的支持！".equals(ShadowToast.getTextOfLatestToast()));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // On success, a Lottie animation is added as the top child of the window's decor view.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof LottieAnimationView);
        // The close happens on a delay, so the main looper's clock is run 5 s ahead before the
        // check.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vipDirectOfflineAndBatchLink() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, VipActivity shows network_unavailable as soon as it is set up,
        // yet the batch link and the direct path below still work.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        VipActivity activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        assertEquals(activity.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.tvBatch).performClick();
        assertEquals(BatchVipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ((RadioGroup) activity.findViewById(R.id.payTypeGroup)).check(R.id.rbDirect);
        activity.findViewById(R.id.btnSubmit).performClick();
        // The direct path needs neither the order server nor a payment: its success toast is
        // already there right after the click, with no await.
        assertEquals("支付成功，感谢您的支持！", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void batchCheckCountsKnownUsersAndPays() {
        BatchVipActivity activity = Robolectric.buildActivity(BatchVipActivity.class).setup().get();
        EditText uids = activity.findViewById(R.id.etUids);
        // Both buttons check their input before any server call: first an empty field, then pay
        // before a check.
        activity.findViewById(R.id.btnCheck).performClick();
        assertEquals("请输入用户uid或昵称，逗号分隔", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnPay).performClick();
        assertEquals("请先检测用户并确保有有效用户", ShadowToast.getTextOfLatestToast());

        // Three tokens: u1 matches by uid, Nick2 by display name (user u2), and nobody matches no
        // one, so the count is 2 and the total is 2 × 38 = 76.00.
        uids.setText("u1,Nick2,nobody");
        activity.findViewById(R.id.btnCheck).performClick();
        TextView count = activity.findViewById(R.id.tvUserCount);
        await(() -> count.getText().toString().equals("有效用户数量: 2"));
        assertEquals("总金额: 76.00元", ((TextView) activity.findViewById(R.id.tvTotalAmount)).getText().toString());

        activity.findViewById(R.id.btnPay).performClick();
        // This uses the default unpaid answer, and the stub's memo appears in the failure toast.
        // The order lists the resolved uids u1,u2, not the nickname.
        await(() -> "支付失败：no payment service: unpaid".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("out_trade_no=1&payer=u0&users=u1,u2&total_amount=76.00", server.orders.get(0));
        // Status 6001 gives the cancel toast. Each answerNextForTest covers just one payV2 call,
        // so the next payment needs its own.
        PayTask.answerNextForTest("6001", "");
        activity.findViewById(R.id.btnPay).performClick();
        await(() -> "已取消支付".equals(ShadowToast.getTextOfLatestToast()));
        PayTask.answerNextForTest("9000", "");
        activity.findViewById(R.id.btnPay).performClick();
        await(() -> "支付成功，感谢您的支持！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void batchOverFiftyIsRefused() {
        BatchVipActivity activity = Robolectric.buildActivity(BatchVipActivity.class).setup().get();
        StringBuilder all = new StringBuilder("u1");
        // u1..u51 makes 51 uids, one over the 50 that the activity accepts.
        for (int i = 2; i <= 51; i++) all.append(",u").append(i);
        ((EditText) activity.findViewById(R.id.etUids)).setText(all);
        activity.findViewById(R.id.btnCheck).performClick();
        await(() -> "单次批量操作不能超过50人，请减少数量".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.btnPay).performClick();
        assertEquals("请先检测用户并确保有有效用户", ShadowToast.getTextOfLatestToast());
        // Neither the refused check nor the blocked pay reached an order endpoint.
        assertTrue(server.orders.isEmpty());
    }

    /**
     * Polls until the condition holds. Each turn runs the main looper's queued tasks, where
     * background results land, then yields so that worker threads and the server thread can
     * progress. It fails after 10 s of wall time.
     */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
    }
}
