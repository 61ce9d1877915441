/*
 * Handles password payment and the sending of red packets and transfers. Each public request is
 * passed to one model, and the model reports back through the callback methods, which turn server
 * results and error codes into view calls. When no id is held, sending takes two steps: an id is
 * generated first, stored in mRedPacketId and on the remembered RedPacketInfo, and only then is
 * the send request made. A retry after a failed send reuses that id. The id is cleared after a
 * successful send, transfer or status check, and detach releases the model.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import android.text.TextUtils;

import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.model.impl.PwdPayModel;
import com.ralnebex.redpacketsdk.bean.BankInfo;
import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.PwdPayContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;

public class PwdPayPresenter extends BasePresenter<PwdPayContract.View> implements PwdPayModel.PwdPayCallback
        , PwdPayContract.Presenter<PwdPayContract.View> {
    /**
     * The constructor sets this presenter as the model's callback, so every result from the model
     * comes back through the on* methods below.
     */
    private PwdPayModel mPwdPayModel;

    /**
     * Set by applyPay so that onApplySuccess can attach the returned bill reference; it is null
     * until applyPay has run.
     */
    private BankInfo mBankInfo;
    /**
     * The packet currently being sent; the id-generation callbacks read it to fill in the id and
     * to choose error messages.
     */
    private RedPacketInfo mRedPacketInfo;
    /**
     * Id generated for the pending send; it stays set after a failed send, so the next send goes
     * straight to the model with the same id.
     */
    private String mRedPacketId;

    public PwdPayPresenter() {
        mPwdPayModel = new PwdPayModel();
        mPwdPayModel.setCallback(this);
    }

    @Override
    public void applyPay(BankInfo bankInfo, String pwd) {
        this.mBankInfo = bankInfo;
        mPwdPayModel.applyPay(bankInfo, pwd);
    }

    @Override
    public void verifyPay(PayInfo payInfo, String code, String pwd) {
        mPwdPayModel.verifyPay(payInfo, code, pwd);
    }

    @Override
    public void sendRedPacket(RedPacketInfo redPacketInfo) {
        this.mRedPacketInfo = redPacketInfo;
        // Example: on the first call the id is empty, so an id is generated and
        // onGenerateIdSuccess sends the packet. If that send fails, the id is still held, so
        // calling this again skips generation.
        if (TextUtils.isEmpty(mRedPacketId)) {
            mPwdPayModel.generateRedPacketId();
        } else {
            redPacketInfo.redPacketId = mRedPacketId;
            mPwdPayModel.sendRedPacket(redPacketInfo);
        }
    }

    @Override
    public void sendTransferPacket(RedPacketInfo redPacketInfo) {
        this.mRedPacketInfo = redPacketInfo;
        if (TextUtils.isEmpty(mRedPacketId)) {
            // Transfers share mRedPacketId with red packets but use their own id request, whose
            // success handler calls sendTransferPacket.
            mPwdPayModel.generateTransferId();
        } else {
            redPacketInfo.redPacketId = mRedPacketId;
            mPwdPayModel.sendTransferPacket(redPacketInfo);
        }
    }

    @Override
    public void updateSetting() {
        // The preference flag is set locally before the model is asked to update the setting.
        RPPreferenceManager.getInstance().setSHA256(true);
        mPwdPayModel.updateSetting();
    }

    @Override
    public void checkRedPacketStatus(String redPacketId) {
        mPwdPayModel.checkRedPacketStatus(redPacketId);
    }

    @Override
    public void sendSms() {
        mPwdPayModel.sendSms();
    }

    @Override
    public void onApplySuccess(String billRef) {
        // The bill reference is written onto the BankInfo saved by applyPay, and that same object
        // is handed to the view.
        mBankInfo.billRef = billRef;
        mView.applyPaySuccess(mBankInfo);
    }

    @Override
    public void onApplyError(String errorCode, String errorMsg) {
        mView.applyPayError(errorCode, errorMsg);
    }

    @Override
    public void onVerifySuccess(String orderId) {
        mView.verifyPaySuccess(orderId);
    }

    @Override
    public void onVerifyError(String errorCode, String errorMsg) {
        mView.verifyPayError(errorCode, errorMsg);
    }

    @Override
    public void onSendPacketSuccess(String redPacketId) {
        // An empty id is ignored: nothing goes to the chat and the held id is kept.
        if (!TextUtils.isEmpty(redPacketId)) {
            mView.sendPacketToChat(redPacketId);
            // Clearing the id makes the next send generate a new one.
            mRedPacketId = null;
        }
    }

    @Override
    public void onSendPacketError(String errorCode, String errorMsg) {
        // A null or empty error code reports nothing to the view. Mapping: "101" sends an SMS,
        // "3003" and "3005" give password dialogs 1008 and 1009, "1021" gives 1012, "-100" gives
        // 1014, and any other code gives 1011.
        if (!TextUtils.isEmpty(errorCode)) {
            switch (errorCode) {
                case "101":
                    sendSms();
                    break;
                case "3003":
                    mView.showPayPwdErrorDialog(1008, errorMsg);
                    break;
                case "3005":
                    mView.showPayPwdErrorDialog(1009, errorMsg);
                    break;
                case "1021":
                    packetErrorHandling(1012, errorMsg);
                    break;
                // Type 1014 does not show an error; packetErrorHandling turns it into a status
                // query, whose outcome arrives at onStatusSuccess or onStatusError.
                case "-100":
                    packetErrorHandling(1014, errorMsg);
                    break;
                default:
                    packetErrorHandling(1011, errorMsg);
                    break;
            }
        }
    }

    /**
     * 类型为 1014 时查询红包状态，其余情况显示发送失败
     */
    private void packetErrorHandling(int type, String errorMsg) {
        if (type == 1014) {
            // Uses the held id, which is still set because only a success clears it.
            checkRedPacketStatus(mRedPacketId);
        } else {
            mView.sendPacketError(type, errorMsg);
        }
    }

    @Override
    public void onTransferSuccess(String redPacketId) {
        if (!TextUtils.isEmpty(redPacketId)) {
            mView.sendTransferToChat(redPacketId);
            mRedPacketId = null;
        }
    }

    @Override
    public void onTransferError(String errorCode, String errorMsg) {
        // Same mapping as for red packets, except that there is no "-100" case, so that code falls
        // through to 1011 and gets no status check.
        if (!TextUtils.isEmpty(errorCode)) {
            switch (errorCode) {
                case "101":
                    sendSms();
                    break;
                case "3003":
                    mView.showPayPwdErrorDialog(1008, errorMsg);
                    break;
                case "3005":
                    mView.showPayPwdErrorDialog(1009, errorMsg);
                    break;
                case "1021":
                    mView.sendTransferError(1012, errorMsg);
                    break;
                default:
                    mView.sendTransferError(1011, errorMsg);
                    break;
            }
        }
    }

    @Override
    public void onSendSmsSuccess(String userName, String phoneNo) {
        mView.showDeviceSmsDialog(userName, phoneNo);
    }

    @Override
    public void onSendSmsError(String errorCode, String errorMsg) {
        // errorCode is used without an emptiness check here. "1025" maps to 1015 and any other
        // code to 1010, and both go through sendPacketError even when a transfer triggered the
        // SMS.
        if (errorCode.equals("1025")) {
            mView.sendPacketError(1015, errorMsg);
        } else {
            mView.sendPacketError(1010, errorMsg);
        }
    }

    @Override
    public void onGenerateIdSuccess(String redPacketId) {
        // The id is stored on the packet and in the field before sending, so a failed send can be
        // retried with the same id.
        mRedPacketInfo.redPacketId = redPacketId;
        mRedPacketId = redPacketId;
        mPwdPayModel.sendRedPacket(mRedPacketInfo);
        // An externally registered send-packet callback, if one is set, learns the new id after
        // the send request has been made.
        if (RedPacket.getInstance().getRPSendPacketCallback() != null) {
            RedPacket.getInstance().getRPSendPacketCallback().onGenerateRedPacketId(redPacketId);
        }
    }

    @Override
    public void onGenerateIdError(String errorCode, String errorMsg) {
        String msg;
        int type;
        // An empty tradeNo gives the generic failure 1013; otherwise 1011, with the packet amount
        // filled into the message's %1$s slot.
        if (TextUtils.isEmpty(mRedPacketInfo.tradeNo)) {
            type = 1013;
            msg = error_network_send_red_packet_fail;
        } else {
            type = 1011;
            msg = String.format(error_network_hint_packet, mRedPacketInfo.redPacketAmount);
        }
        mView.sendPacketError(type, msg);
    }

    @Override
    public void onGenerateTransferIdSuccess(String redPacketId) {
        mRedPacketInfo.redPacketId = redPacketId;
        mRedPacketId = redPacketId;
        // Unlike the red-packet path, no external callback is told about the generated transfer
        // id.
        mPwdPayModel.sendTransferPacket(mRedPacketInfo);
    }

    @Override
    public void onGenerateTransferIdError(String errorCode, String errorMsg) {
        String msg;
        int type;
        if (TextUtils.isEmpty(mRedPacketInfo.tradeNo)) {
            type = 1013;
            msg = "网络异常，转账发送失败，请稍后重试。";
        } else {
            type = 1011;
            msg = String.format("网络异常，转账发送失败。支付的%1$s元已存入零钱，可下次发送时使用。",
                    mRedPacketInfo.redPacketAmount);
        }
        mView.sendTransferError(type, msg);
    }

    @Override
    public void onStatusSuccess(RedPacketInfo redPacketInfo) {
        // A successful status check counts as a completed send: the packet goes to the chat and
        // the id is cleared.
        mView.sendPacketToChat(redPacketInfo.redPacketId);
        mRedPacketId = null;
    }

    @Override
    public void onStatusError(String errorCode, String errorMsg) {
        // Any code other than "3011" passes the server's message through with type 1010.
        String msg = errorMsg;
        int type = 1010;
        // Only "3011" changes the type from 1010.
        if (!TextUtils.isEmpty(errorCode) && errorCode.equals("3011")) {
            // Uses the same tradeNo split as onGenerateIdError.
            if (TextUtils.isEmpty(mRedPacketInfo.tradeNo)) {
                type = 1013;
                msg = error_network_send_red_packet_fail;
            } else {
                type = 1011;
                msg = String.format(error_network_hint_packet, mRedPacketInfo.redPacketAmount);
            }
        }
        mView.sendPacketError(type, msg);
    }

    /**
     * Message strings used by the error callbacks; in the second one, %1$s receives
     * redPacketAmount.
     */
    private String error_network_send_red_packet_fail = "网络异常，红包发送失败，请稍后重试。";
    private String error_network_hint_packet = "网络异常，红包发送失败。支付的%1$s元已存入零钱，可下次发送时使用。";

    @Override
    public void detach(boolean isFinishing) {
        super.detach(isFinishing);
        // The model is released after the base detach.
        mPwdPayModel.release();
    }
}
