/*
 * Declares password and bank-card payment steps, then the sending of red packets and transfers.
 * Every failure reaches the view either as an error code and message or as an int type with a
 * message.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.bean.BankInfo;
import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

public interface PwdPayContract {

    interface View {
        /**
         * applyPaySuccess returns a whole BankInfo, while verifyPaySuccess returns only an order
         * id string.
         */
        void applyPaySuccess(BankInfo bankInfo);

        void applyPayError(String errorCode, String errorMsg);

        void verifyPaySuccess(String orderId);

        void verifyPayError(String errorCode, String errorMsg);

        void sendPacketToChat(String redPacketId);

        void sendTransferToChat(String redPacketId);

        void sendPacketError(int type, String errorMsg);

        void sendTransferError(int type, String errorMsg);

        void showPayPwdErrorDialog(int type, String errorMsg);

        void showDeviceSmsDialog(String userName, String phoneNo);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        /**
         * applyPay takes a BankInfo with a password. verifyPay takes a PayInfo with a code and
         * password, and sending takes the full RedPacketInfo.
         */
        void applyPay(BankInfo bankInfo, String pwd);

        void verifyPay(PayInfo payInfo, String code, String pwd);

        void sendRedPacket(RedPacketInfo redPacketInfo);

        void sendTransferPacket(RedPacketInfo redPacketInfo);

        void updateSetting();

        void checkRedPacketStatus(String redPacketId);

        void sendSms();
    }
}
