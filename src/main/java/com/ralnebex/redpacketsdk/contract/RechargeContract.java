/*
 * Loads recharge info for an amount given as a string. The view gets a tip, add-card or recharge
 * dialog request carrying PayInfo, or an error code and message.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

public interface RechargeContract {

    interface View {
        void showPayTipDialog(int tipType, PayInfo payInfo);

        void showAddCardDialog(RedPacketInfo redPacketInfo, PayInfo payInfo);

        void showRechargeDialog(RedPacketInfo redPacketInfo, PayInfo payInfo);

        void onRechargeCardError(String errorCode, String errorMsg);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        void getRechargeInfo(String rechargeAmount);
    }
}
