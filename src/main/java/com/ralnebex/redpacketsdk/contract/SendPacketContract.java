/*
 * Gathers everything the send screen needs. Its view repeats all five dialog callbacks of
 * InvokeNativePayContract and all six send, transfer and SMS callbacks of PwdPayContract, then
 * adds payment preparation, authorisation and a plain send success. Its presenter shares
 * sendRedPacket, sendTransferPacket, checkRedPacketStatus and sendSms with PwdPayContract, but
 * loads pay info from a whole RedPacketInfo rather than from an amount.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

public interface SendPacketContract {

    interface View {
        // 零钱、银行卡支付及转账
        void showPayTipDialog(int tipType, PayInfo payInfo);

        void showPwdDialog(RedPacketInfo redPacketInfo, PayInfo payInfo);

        void showNoPwdDialog(RedPacketInfo redPacketInfo, PayInfo payInfo);

        void showAddCardPayDialog(RedPacketInfo redPacketInfo, PayInfo payInfo, int type);

        void showPayInfoError(String errorCode, String errorMsg);

        void sendPacketToChat(String redPacketId);

        void sendTransferToChat(String redPacketId);

        void sendPacketError(int type, String errorMsg);

        void sendTransferError(int type, String errorMsg);

        void showPayPwdErrorDialog(int type, String errorMsg);

        void showDeviceSmsDialog(String mobile, String smsHead);

        // 支付宝支付
        void onPreparePaymentSuccess(String tradeNo, String orderHeader);

        void onUserUnauthorized(String authInfo);

        void onUploadAuthInfoSuccess();

        void onSendPacketSuccess(String redPacketId);

        void onError(String errorCode, String errorMessage);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        void getPayInfo(RedPacketInfo redPacketInfo);

        void getTransferInfo(RedPacketInfo redPacketInfo);

        void sendRedPacket(RedPacketInfo redPacketInfo);

        void sendTransferPacket(RedPacketInfo redPacketInfo);

        void checkRedPacketStatus(String redPacketId);

        void sendSms();

        void sendStatistics();

        /**
         * preparePayment takes the amount as text, and uploadAuthInfo takes an auth code together
         * with a user id.
         */
        void preparePayment(String payAmount);

        void uploadAuthInfo(String authCode, String userId);
    }
}
