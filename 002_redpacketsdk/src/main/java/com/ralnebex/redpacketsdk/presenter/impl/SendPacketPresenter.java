package com.ralnebex.redpacketsdk.presenter.impl;

import android.text.TextUtils;

import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.model.impl.SendPacketModel;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.SendPacketContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;

/**
 * 描述：
 * <p>
 * 发送红包Presenter
 */
public class SendPacketPresenter extends BasePresenter<SendPacketContract.View> implements SendPacketModel
        .Callback, SendPacketContract.Presenter<SendPacketContract.View> {

    private SendPacketModel mSendPacketModel;
    private String mPayAmount = "";
    private String mRedPacketId = "";
    private RedPacketInfo mRedPacketInfo;

    /**
     * The model reports every result through this presenter's callback methods, so the callback is
     * set before any request can start.
     */
    public SendPacketPresenter() {
        mSendPacketModel = new SendPacketModel();
        mSendPacketModel.setCallback(this);
    }

    @Override
    public void preparePayment(String payAmount) {
        // The amount is only used later, in onGenerateIdSuccess, so it must be stored before the
        // id request starts.
        mPayAmount = payAmount;
        mSendPacketModel.generateRedPacketId();
    }

    @Override
    public void onGenerateIdSuccess(String redPacketId) {
        // The global send callback is optional. When present, it gets the new id before the order
        // request starts.
        if (RedPacket.getInstance().getRPSendPacketCallback() != null) {
            RedPacket.getInstance().getRPSendPacketCallback().onGenerateRedPacketId(redPacketId);
        }
        // Kept so sendRedPacket can stamp it onto the info. The steps run in order: id, order,
        // verification, send.
        mRedPacketId = redPacketId;
        mSendPacketModel.prepareOrder(mPayAmount);
    }

    @Override
    public void uploadAuthInfo(String authCode, String userId) {
        mSendPacketModel.uploadAuth(authCode, userId);
    }

    @Override
    public void onOrderInfoSuccess(String tradeNo, String orderHeader) {
        mView.onPreparePaymentSuccess(tradeNo, orderHeader);
    }

    @Override
    public void onOrderInfoError(String errorCode, String errorMessage) {
        // Code 60201 is not shown as an error. It starts an authorization-info request, and the
        // result reaches the view through onUserUnauthorized.
        if (errorCode.equals("60201")) {
            mSendPacketModel.requestAuthInfo();
        } else {
            mView.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onAuthInfoSuccess(String authInfo) {
        mView.onUserUnauthorized(authInfo);
    }

    @Override
    public void onAuthInfoError(String errorCode, String errorMessage) {
        mView.onError(errorCode, errorMessage);
    }

    @Override
    public void onUploadAuthSuccess() {
        mView.onUploadAuthInfoSuccess();
    }

    @Override
    public void sendRedPacket(RedPacketInfo redPacketInfo) {
        mSendPacketModel.verifyAliPay(redPacketInfo.tradeNo);
        mRedPacketInfo = redPacketInfo;
        // The id from onGenerateIdSuccess overwrites any id the caller put on the info.
        mRedPacketInfo.redPacketId = mRedPacketId;
    }

    @Override
    public void onVerifyAliPaySuccess(int payAmount) {
        mSendPacketModel.sendPacket(mRedPacketInfo);
    }

    @Override
    public void onVerifyAliPayError(String errorCode, String errorMessage) {
        // Whatever code verification returned, the view always gets 1003 with the verification
        // message.
        mView.onError("1003", errorMessage);
    }

    @Override
    public void onUploadAuthError(String errorCode, String errorMessage) {
        mView.onError(errorCode, errorMessage);
    }

    @Override
    public void onGenerateIdError(String errorCode, String errorMessage) {
        mView.onError(errorCode, errorMessage);
    }

    @Override
    public void onSendPacketSuccess(String redpacketId) {
        // Reports the id stored on the send info, not the id passed in.
        mView.onSendPacketSuccess(mRedPacketInfo.redPacketId);
    }

    @Override
    public void onSendPacketError(String errorCode, String errorMessage) {
        // 错误码为-100时查询红包状态
        if (!TextUtils.isEmpty(errorCode)) {
            if (errorCode.equals("-100")) {
                // The status query decides the outcome, in onStatusSuccess or onStatusError. An
                // empty or null code reaches the view as nothing at all.
                mSendPacketModel.queryRedPacketStatus(mRedPacketInfo.redPacketId);
            } else {
                mView.onError(errorCode, errorMessage);
            }
        }
    }

    @Override
    public void onStatusSuccess(RedPacketInfo data) {
        // Any successful status reply counts as sent. The returned data is not inspected.
        mView.onSendPacketSuccess(mRedPacketInfo.redPacketId);
    }

    @Override
    public void onStatusError(String errorCode, String errorMessage) {
        if (!TextUtils.isEmpty(errorCode) && errorCode.equals("3011")) {
            // Code 3011 replaces the server message with a fixed refund notice.
            errorMessage = "红包发送失败，若已扣款，24小时后会为您退款。";
        }
        mView.onError(errorCode, errorMessage);
    }

    @Override
    public void detach(boolean retainInstance) {
        super.detach(retainInstance);
        // The model is released on every detach, whatever retainInstance is.
        mSendPacketModel.release();
    }
}
