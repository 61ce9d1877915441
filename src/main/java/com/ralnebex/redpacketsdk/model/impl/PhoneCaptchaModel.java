/*
 * Runs the bank-card binding steps. "card/bind" and "card/verify" each send the BankInfo as the
 * body and return the reply's "smsToken" to a single listener. updateSetting posts a flag without
 * a callback.
 */
package com.ralnebex.redpacketsdk.model.impl;

import com.ralnebex.redpacketsdk.bean.BankInfo;

/**
 * 绑定银行卡：发送短信验证码，校验验证码
 */
public class PhoneCaptchaModel extends BaseModel {

    public interface PhoneCaptchaListener {
        void onBindCardSuccess(String smsToken);

        void onBindCardError(String errorCode, String errorMessage);

        void onCardVerifySuccess(String smsToken);

        void onCardVerifyError(String errorCode, String errorMessage);
    }

    private PhoneCaptchaListener mListener;

    public void setListener(PhoneCaptchaListener listener) {
        mListener = listener;
    }

    public void bindBankCard(BankInfo info) {
        request("card/bind", body(info), result -> mListener.onBindCardSuccess(result.getString("smsToken")),
                (code, msg) -> mListener.onBindCardError(code, msg));
    }

    public void bindCardVerify(BankInfo info) {
        request("card/verify", body(info), result -> mListener.onCardVerifySuccess(result.getString("smsToken")),
                (code, msg) -> mListener.onCardVerifyError(code, msg));
    }

    /**
     * 告知服务器客户端此后发送支付密码的摘要
     */
    public void updateSetting() {
        // No callback is passed to post, so the caller is never told the outcome.
        post("setting/update", body(null, "sha256", true));
    }
}
