// Stand-in for Alipay's app payment SDK (com.alipay.sdk.app.PayTask), a billing service that is not
// to be had here: no payment goes through, and each call answers as the SDK answers an unpaid order.
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * resultStatus 4000: the order string is missing; 6001: the payment was not completed.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        boolean noOrder = TextUtils.isEmpty(orderInfo);
        result.put("resultStatus", noOrder ? "4000" : "6001");
        result.put("result", "");
        result.put("memo", noOrder ? "订单信息错误" : "支付宝不可用，未完成支付");
        return result;
    }
}
