/*
 * Places wallet orders and checks their payment state through the "order" and "order/verify"
 * endpoints, and reports each outcome to a single listener. The two order methods differ only in
 * the "wallet" value and in which listener pair they call. The map built by toMap is passed
 * straight on. Set the listener before calling any of them.
 */
package com.ralnebex.redpacketsdk.model.impl;

import java.util.Map;

/**
 * 支付宝/微信下单，查询订单支付状态
 */
public class NoPwdPayModel extends BaseModel {

    public interface NoPwdPayListener {
        void onAliPayOrderSuccess(Map<String, String> responseMap);

        void onAliPayOrderError(String errorCode, String errorMessage);

        void onWxPayOrderSuccess(Map<String, String> responseMap);

        void onWxPayOrderError(String errorCode, String errorMessage);

        void onVerifyPaySuccess(int status);

        void onVerifyPayError(String errorCode, String errorMessage);
    }

    private NoPwdPayListener mListener;

    public void setListener(NoPwdPayListener listener) {
        mListener = listener;
    }

    /**
     * @param amount  支付金额（订单按金额下单）
     * @param payType 调用方的支付类型，随订单发出
     */
    public void getAliPayOrderInfo(String amount, String payType) {
        // Both wallets send the same amount and payType to the same endpoint. Only "wallet"
        // separates AliPay from WxPay.
        request("order", body(null, "amount", amount, "payType", payType, "wallet", "AliPay"),
                result -> mListener.onAliPayOrderSuccess(toMap(result)), (code, msg) -> mListener.onAliPayOrderError(code, msg));
    }

    public void getWxPayOrderInfo(String amount, String payType) {
        request("order", body(null, "amount", amount, "payType", payType, "wallet", "WxPay"),
                result -> mListener.onWxPayOrderSuccess(toMap(result)), (code, msg) -> mListener.onWxPayOrderError(code, msg));
    }

    /**
     * 订单状态：0 未支付，1 已支付
     */
    public void verifyPayOrder(String billRef) {
        // The reply's "status" field is read as an int and passed on unchanged.
        request("order/verify", body(null, "billRef", billRef), result -> mListener.onVerifyPaySuccess(result.getInt("status")),
                (code, msg) -> mListener.onVerifyPayError(code, msg));
    }
}
