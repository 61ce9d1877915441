/*
 * Adds the send screen's extra requests to PacketSendModel: pay info, statistics and the AliPay
 * path. The AliPay path places an order, fetches and uploads auth info when the order is
 * unauthorized, then verifies by trade number. Each reply is unpacked into named fields for the
 * listener. Statistics are posted without a callback.
 */
package com.ralnebex.redpacketsdk.model.impl;

import com.ralnebex.redpacketsdk.bean.PayInfo;

/**
 * 发红包、转账：支付信息、红包编号、发送、状态、短信验证、统计；支付宝下单、授权、支付校验
 */
public class SendPacketModel extends PacketSendModel<SendPacketModel.SendPacketListener> {

    public interface SendPacketListener extends SendListener {
        void onPayInfoSuccess(PayInfo payInfo);

        void onPayInfoError(String code, String message);

        void onOrderInfoSuccess(String tradeNo, String orderHeader);

        void onOrderInfoError(String errorCode, String errorMessage);

        void onAuthInfoSuccess(String authInfo);

        void onAuthInfoError(String errorCode, String errorMessage);

        void onUploadAuthSuccess();

        void onUploadAuthError(String errorCode, String errorMessage);

        void onVerifyAliPaySuccess(int payAmount);

        void onVerifyAliPayError(String errorCode, String errorMessage);
    }

    /**
     * Stores into the inherited mListener, so one listener receives both these callbacks and the
     * shared send callbacks.
     */
    public void setListener(SendPacketListener listener) {
        mListener = listener;
    }

    public void getPayInfo() {
        request("payinfo", body(null), result -> mListener.onPayInfoSuccess(payInfo(result)),
                (code, msg) -> mListener.onPayInfoError(code, msg));
    }

    public void sendStatistics() {
        post("statistics", body(null));
    }

    /**
     * 支付宝下单，未授权时为 60201
     */
    public void prepareOrder(String payAmount) {
        // A failed reply reaches onOrderInfoError with its code unchanged, so the listener handles
        // the unauthorized case.
        request("alipay/order", body(null, "amount", payAmount),
                result -> mListener.onOrderInfoSuccess(result.getString("tradeNo"), result.getString("orderHeader")),
                (code, msg) -> mListener.onOrderInfoError(code, msg));
    }

    public void requestAuthInfo() {
        request("alipay/auth", body(null), result -> mListener.onAuthInfoSuccess(result.getString("authInfo")),
                (code, msg) -> mListener.onAuthInfoError(code, msg));
    }

    public void uploadAuth(String authCode, String userId) {
        request("alipay/auth/upload", body(null, "authCode", authCode, "userId", userId), result -> mListener.onUploadAuthSuccess(),
                (code, msg) -> mListener.onUploadAuthError(code, msg));
    }

    /**
     * 支付宝订单已支付时回调支付金额（分）
     */
    public void verifyAliPay(String tradeNo) {
        // The trade number goes out under "billRef", and the reply's int "payAmount" is passed on.
        request("alipay/verify", body(null, "billRef", tradeNo), result -> mListener.onVerifyAliPaySuccess(result.getInt("payAmount")),
                (code, msg) -> mListener.onVerifyAliPayError(code, msg));
    }
}
