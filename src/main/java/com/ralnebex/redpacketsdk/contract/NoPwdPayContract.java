/*
 * Covers paying without a password. The presenter requests one of two kinds of order by packet id
 * and pay type, or verifies a bill reference. The view gets, for each call, a success carrying an
 * order string or a response map with a bill reference, an int status, or an error code and
 * message.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

import java.util.Map;

public interface NoPwdPayContract {

    interface View {
        void onAliPayOrderSuccess(String order, String billRef);

        void onAliPayOrderError(String errorCode, String errorMessage);

        void onWxPayOrderSuccess(Map<String, String> responseMap, String billRef);

        void onWxPayOrderError(String errorCode, String errorMessage);

        void onVerifyPayOrderSuccess(int status);

        void onVerifyPayOrderError(String errorCode, String errorMessage);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        void getAliPayOrderInfo(String redPacketId, String payType);

        void getWxPayOrderInfo(String redPacketId, String payType);

        void verifyPayOrder(String billRef);
    }
}
