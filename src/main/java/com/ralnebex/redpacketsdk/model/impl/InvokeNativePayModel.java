/*
 * Requests "payinfo" with an empty body and passes either the converted PayInfo or the error code
 * and message to a single listener.
 */
package com.ralnebex.redpacketsdk.model.impl;

import com.ralnebex.redpacketsdk.bean.PayInfo;

/**
 * 拉取支付信息：零钱、限额、银行卡、支付宝/微信
 */
public class InvokeNativePayModel extends BaseModel {

    public interface InvokeNativePayListener {
        void onPayInfoSuccess(PayInfo payInfo);

        void onPayInfoError(String errorCode, String errorMessage);
    }

    private InvokeNativePayListener mListener;

    public void setListener(InvokeNativePayListener listener) {
        mListener = listener;
    }

    /**
     * Both callbacks call mListener directly, so setListener must be called before this.
     */
    public void getPayInfo() {
        request("payinfo", body(null), result -> mListener.onPayInfoSuccess(payInfo(result)),
                (code, msg) -> mListener.onPayInfoError(code, msg));
    }
}
