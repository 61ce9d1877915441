/*
 * Runs a two-step bank card payment. applyPay sends the card, the amount and the pwd-processed
 * password, then stores the returned billRef. verifyPay sends that billRef together with the
 * captcha. Because the billRef lives in this instance, applyPay must succeed before verifyPay, and
 * any later apply replaces it. Packet sending and status requests come from PacketSendModel.
 */
package com.ralnebex.redpacketsdk.model.impl;

import com.ralnebex.redpacketsdk.bean.BankInfo;
import com.ralnebex.redpacketsdk.bean.PayInfo;

/**
 * 银行卡支付（下单得 billRef，短信验证码确认得订单号），发红包、转账，短信验证，红包状态
 */
public class PwdPayModel extends PacketSendModel<PwdPayModel.PwdPayCallback> {

    public interface PwdPayCallback extends SendListener {
        void onApplySuccess(String billRef);

        void onApplyError(String errorCode, String errorMsg);

        void onVerifySuccess(String orderId);

        void onVerifyError(String errorCode, String errorMsg);
    }

    /**
     * 最近一次下单的 billRef，verifyPay 用它确认支付
     */
    private String mBillRef;

    public void setCallback(PwdPayCallback callback) {
        mListener = callback;
    }

    public void applyPay(BankInfo bankInfo, String pwd) {
        request("pay/apply", body(null, "bankCardId", bankInfo.bankCardId, "amount", bankInfo.amount, "payPwd", pwd(pwd)), result -> {
            // Stored before the callback runs, so a verifyPay started from onApplySuccess already
            // sees it.
            mBillRef = result.getString("billRef");
            mListener.onApplySuccess(mBillRef);
        }, (code, msg) -> mListener.onApplyError(code, msg));
    }

    public void verifyPay(PayInfo payInfo, String code, String pwd) {
        request("pay/verify", body(null, "billRef", mBillRef, "bankCardId", payInfo.bankCardId, "captcha", code, "payPwd", pwd(pwd)),
                result -> mListener.onVerifySuccess(result.getString("orderId")), (errorCode, msg) -> mListener.onVerifyError(errorCode, msg));
    }

    public void updateSetting() {
        post("setting/update", body(null, "sha256", true));
    }
}
