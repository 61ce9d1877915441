package com.ralnebex.redpacketsdk.model.impl;

import com.ralnebex.redpacketsdk.bean.BankInfo;
import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;

/**
 * 银行卡支付（下单得 billRef，短信验证码确认得订单号），发红包、转账，短信验证，红包状态
 */
public class PwdPayModel extends BaseModel {

    public interface PwdPayCallback {
        void onApplySuccess(String billRef);

        void onApplyError(String errorCode, String errorMsg);

        void onVerifySuccess(String orderId);

        void onVerifyError(String errorCode, String errorMsg);

        void onSendPacketSuccess(String redPacketId);

        void onSendPacketError(String errorCode, String errorMsg);

        void onTransferSuccess(String redPacketId);

        void onTransferError(String errorCode, String errorMsg);

        void onSendSmsSuccess(String userName, String phoneNo);

        void onSendSmsError(String errorCode, String errorMgs);

        void onGenerateIdSuccess(String redPacketId);

        void onGenerateIdError(String errorCode, String errorMgs);

        void onGenerateTransferIdSuccess(String redPacketId);

        void onGenerateTransferIdError(String errorCode, String errorMgs);

        void onStatusSuccess(RedPacketInfo redPacketInfo);

        void onStatusError(String errorCode, String errorMgs);
    }

    private PwdPayCallback mCallback;
    /**
     * 最近一次下单的 billRef，verifyPay 用它确认支付
     */
    private String mBillRef;

    public void setCallback(PwdPayCallback callback) {
        mCallback = callback;
    }

    public void applyPay(BankInfo bankInfo, String pwd) {
        request("pay/apply", body(null, "bankCardId", bankInfo.bankCardId, "amount", bankInfo.amount, "payPwd", pwd(pwd)), result -> {
            mBillRef = result.getString("billRef");
            mCallback.onApplySuccess(mBillRef);
        }, (code, msg) -> mCallback.onApplyError(code, msg));
    }

    public void verifyPay(PayInfo payInfo, String code, String pwd) {
        request("pay/verify", body(null, "billRef", mBillRef, "bankCardId", payInfo.bankCardId, "captcha", code, "payPwd", pwd(pwd)),
                result -> mCallback.onVerifySuccess(result.getString("orderId")), (errorCode, msg) -> mCallback.onVerifyError(errorCode, msg));
    }

    public void generateRedPacketId() {
        request("packet/id", body(null), result -> mCallback.onGenerateIdSuccess(result.getString("ID")),
                (code, msg) -> mCallback.onGenerateIdError(code, msg));
    }

    public void generateTransferId() {
        request("packet/id", body(null), result -> mCallback.onGenerateTransferIdSuccess(result.getString("ID")),
                (code, msg) -> mCallback.onGenerateTransferIdError(code, msg));
    }

    public void sendRedPacket(RedPacketInfo redPacketInfo) {
        request("packet/send", packetBody(redPacketInfo), result -> mCallback.onSendPacketSuccess(result.getString("ID")),
                (code, msg) -> mCallback.onSendPacketError(code, msg));
    }

    public void sendTransferPacket(RedPacketInfo redPacketInfo) {
        request("transfer/send", packetBody(redPacketInfo), result -> mCallback.onTransferSuccess(result.getString("ID")),
                (code, msg) -> mCallback.onTransferError(code, msg));
    }

    public void checkRedPacketStatus(String redPacketId) {
        request("packet/status", body(null, "ID", redPacketId), result -> mCallback.onStatusSuccess(fill(new RedPacketInfo(), result)),
                (code, msg) -> mCallback.onStatusError(code, msg));
    }

    public void sendSms() {
        request("sms", body(null), result -> mCallback.onSendSmsSuccess(result.getString("userName"), result.getString("phoneNo")),
                (code, msg) -> mCallback.onSendSmsError(code, msg));
    }

    public void updateSetting() {
        post("setting/update", body(null, "sha256", true));
    }
}
