/*
 * Asks the model to receive a red packet, and also forwards ad statistics. It turns the receive
 * result into view calls. The packet type given with the request is remembered so that the
 * snapped-up case can report it. A success reads the ID, MyAmount and LandingPage entries from the
 * result map, and detach releases the model.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import com.ralnebex.redpacketsdk.model.impl.ReceivePacketModel;
import com.ralnebex.redpacketsdk.contract.ReceivePacketContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;

import java.util.Map;

public class ReceivePacketPresenter extends BasePresenter<ReceivePacketContract.View> implements ReceivePacketModel.ReceivePacketCallback,
        ReceivePacketContract.Presenter<ReceivePacketContract.View> {
    private ReceivePacketModel mReceivePacketModel;
    private String mRedPacketType;

    public ReceivePacketPresenter() {
        mReceivePacketModel = new ReceivePacketModel();
        mReceivePacketModel.setCallback(this);
    }

    @Override
    public void receiveRedPacket(String redPacketId, String redPacketType) {
        mReceivePacketModel.receiveRedPacket(redPacketId);
        // The type is stored after the model call, so a callback delivered during that call would
        // still see the previous type.
        mRedPacketType = redPacketType;
    }

    @Override
    public void sendAdStatistics(String redPacketId, String adAction) {
        mReceivePacketModel.sendAdStatistics(redPacketId, adAction);
    }

    @Override
    public void onReceivePacketSuccess(Map<String, String> result) {
        String redPacketId = result.get("ID");
        String myAmount = result.get("MyAmount");
        String landingPage = result.get("LandingPage");
        mView.onReceivePacketSuccess(redPacketId, myAmount, landingPage);
    }

    @Override
    public void onReceivePacketError(String errorCode, String errorMsg) {
        // errorCode must be non-null for this switch. "3014" means already received, "3013" means
        // snapped up and passes the stored type, and any other code goes to onError with its
        // message.
        switch (errorCode) {
            case "3014":
                mView.onRedPacketAlreadyReceived();
                break;
            case "3013":
                mView.onRedPacketSnappedUp(mRedPacketType);
                break;
            default:
                mView.onError(errorCode, errorMsg);
                break;
        }
    }

    @Override
    public void detach(boolean isFinishing) {
        super.detach(isFinishing);
        mReceivePacketModel.release();
    }
}
