/*
 * Pairs a presenter that loads pay info for an amount, given as a string with a support flag, with
 * a view. The view gets a tip, password, password-free or add-card dialog request, each with
 * PayInfo, or an error code and message.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

public interface InvokeNativePayContract {

    interface View {
        void showPayTipDialog(int tipType, PayInfo payInfo);

        void showPwdDialog(RedPacketInfo redPacketInfo, PayInfo payInfo);

        void showNoPwdDialog(RedPacketInfo redPacketInfo, PayInfo payInfo);

        void showAddCardPayDialog(RedPacketInfo redPacketInfo, PayInfo payInfo, int type);

        void showPayInfoError(String errorCode, String errorMsg);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        void getPayInfo(String amount, boolean isSupported);
    }
}
