/*
 * Relays AliPay and WxPay order requests and order verification between a view and NoPwdPayModel.
 * Each request is forwarded to the model, and each listener callback from it goes to the matching
 * view method. An AliPay response is reduced to its "order" and "billRef" entries; a WxPay
 * response is passed whole along with "billRef". verifyPayOrder takes a billRef, the same key that
 * each order response carries.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import com.ralnebex.redpacketsdk.model.impl.NoPwdPayModel;
import com.ralnebex.redpacketsdk.contract.NoPwdPayContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;

import java.util.Map;

/**
 * 支付宝/微信免密支付
 *
 */
public class NoPwdPayPresenter extends BasePresenter<NoPwdPayContract.View> implements
        NoPwdPayModel.NoPwdPayListener, NoPwdPayContract.Presenter<NoPwdPayContract.View> {

    private NoPwdPayModel mNoPwdPayModel;

    public NoPwdPayPresenter() {
        mNoPwdPayModel = new NoPwdPayModel();
        mNoPwdPayModel.setListener(this);
    }

    @Override
    public void getAliPayOrderInfo(String redPacketId, String payType) {
        mNoPwdPayModel.getAliPayOrderInfo(redPacketId, payType);
    }

    @Override
    public void getWxPayOrderInfo(String redPacketId, String payType) {
        mNoPwdPayModel.getWxPayOrderInfo(redPacketId, payType);
    }

    @Override
    public void verifyPayOrder(String billRef) {
        mNoPwdPayModel.verifyPayOrder(billRef);
    }

    @Override
    public void onAliPayOrderSuccess(Map<String, String> responseMap) {
        // Map.get gives null for a missing key, so the view then receives null.
        String order = responseMap.get("order");
        String billRef = responseMap.get("billRef");
        mView.onAliPayOrderSuccess(order, billRef);
    }

    @Override
    public void onAliPayOrderError(String errorCode, String errorMessage) {
        mView.onAliPayOrderError(errorCode, errorMessage);
    }

    @Override
    public void onWxPayOrderSuccess(Map<String, String> responseMap) {
        String billRef = responseMap.get("billRef");
        // The whole map goes to the view, with billRef pulled out as well.
        mView.onWxPayOrderSuccess(responseMap, billRef);
    }

    @Override
    public void onWxPayOrderError(String errorCode, String errorMessage) {
        mView.onWxPayOrderError(errorCode, errorMessage);
    }

    @Override
    public void onVerifyPaySuccess(int status) {
        mView.onVerifyPayOrderSuccess(status);
    }

    @Override
    public void onVerifyPayError(String errorCode, String errorMessage) {
        mView.onVerifyPayOrderError(errorCode, errorMessage);
    }

    @Override
    public void detach(boolean isFinish) {
        super.detach(isFinish);
        // The model is released after the base detach runs.
        mNoPwdPayModel.release();
    }
}
