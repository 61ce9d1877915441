/*
 * Claims a packet by sending its id with the current user's nickname and avatar, and reports the
 * reply map to a single callback. sendAdStatistics posts an ad action without a callback.
 */
package com.ralnebex.redpacketsdk.model.impl;

import com.ralnebex.redpacketsdk.bean.RedPacketInfo;

import java.util.Map;

/**
 * 领取红包（ID、MyAmount、LandingPage），广告红包统计
 */
public class ReceivePacketModel extends BaseModel {

    public interface ReceivePacketCallback {
        void onReceivePacketSuccess(Map<String, String> result);

        void onReceivePacketError(String errorCode, String errorMsg);
    }

    private ReceivePacketCallback mCallback;

    public void setCallback(ReceivePacketCallback callback) {
        mCallback = callback;
    }

    public void receiveRedPacket(String redPacketId) {
        // The sender details are read from currentUser on every claim and are not cached in this
        // model.
        RedPacketInfo user = currentUser();
        request("packet/receive", body(null, "ID", redPacketId, "nickname", user.currentNickname, "avatarUrl", user.currentAvatarUrl),
                result -> mCallback.onReceivePacketSuccess(toMap(result)), (code, msg) -> mCallback.onReceivePacketError(code, msg));
    }

    public void sendAdStatistics(String redPacketId, String adAction) {
        post("packet/ad/statistics", body(null, "ID", redPacketId, "action", adAction));
    }
}
