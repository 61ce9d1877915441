/*
 * Fetches pay info from "payinfo" before a recharge and hands the converted PayInfo, or the error,
 * to a single callback that must be set first.
 */
package com.ralnebex.redpacketsdk.model.impl;

import com.ralnebex.redpacketsdk.bean.PayInfo;

/**
 * 充值前拉取支付信息（银行卡及其限额）
 */
public class RechargeModel extends BaseModel {

    public interface RechargeCallback {
        void onRechargeSuccess(PayInfo payInfo);

        void onRechargeError(String errorCode, String errorMsg);
    }

    private RechargeCallback mCallback;

    public void setCallback(RechargeCallback callback) {
        mCallback = callback;
    }

    public void fetchRechargeInfo() {
        // Makes the same request as InvokeNativePayModel.getPayInfo. Only the callback differs.
        request("payinfo", body(null), result -> mCallback.onRechargeSuccess(payInfo(result)),
                (code, msg) -> mCallback.onRechargeError(code, msg));
    }
}
