/*
 * Opening a red packet by id: the view gets the packet with a can-open flag, an expiry message, or
 * an error code and message.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

public interface OpenPacketContract {

    interface View {
        void openPacketSuccess(RedPacketInfo redPacketInfo, boolean canOpen);

        void onPacketExpired(String errorMessage);

        void onError(String code, String errorMessage);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        void openRedPacket(String redPacketId);
    }
}
