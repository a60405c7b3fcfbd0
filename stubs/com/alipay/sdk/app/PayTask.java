/*
 * Stand-in for the payment SDK's PayTask (a billing service is not rebuilt here): no payment is made,
 * so every payment answers unpaid. Only a test's own call to answerNextForTest changes the next answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> nextAnswer;

    public PayTask(Activity activity) {
    }

    public static synchronized void answerNextForTest(String resultStatus, String memo) {
        nextAnswer = answer(resultStatus, memo);
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        synchronized (PayTask.class) {
            Map<String, String> result = nextAnswer != null ? nextAnswer : answer("4000", "no payment service: unpaid");
            nextAnswer = null;
            return result;
        }
    }

    private static Map<String, String> answer(String resultStatus, String memo) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("memo", memo);
        return result;
    }
}
