/*
 * Receiving a packet by id and type: the view gets the id with my amount and a landing page, an
 * already-received or snapped-up notice, or an error. Ad statistics are sent through a separate
 * call.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

public interface ReceivePacketContract {

    interface View {
        void onReceivePacketSuccess(String redPacketId, String myAmount, String landingPage);

        void onRedPacketAlreadyReceived();

        void onRedPacketSnappedUp(String redPacketType);

        void onError(String errorCode, String errorMsg);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        void receiveRedPacket(String redPacketId, String redPacketType);

        void sendAdStatistics(String redPacketId, String adAction);
    }
}
