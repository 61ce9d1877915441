/*
 * Opens a red packet in one of two ways, fixed by the event tag given at construction: the chat
 * tag loads ordinary detail, and the ad tag loads ad detail. Ad detail always reaches the view
 * with false. Ordinary detail is filled in with the current user's data, fetched synchronously
 * from the init callback, and tagged SEND or RECEIVE by comparing the sender with that user. A
 * rule based on chat type, red packet type and myAmount then decides the boolean passed to
 * openPacketSuccess. Error code "3011" goes to onPacketExpired instead of onError.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import android.text.TextUtils;

import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.model.impl.PacketDetailModel;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.OpenPacketContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;

import java.util.HashMap;

/**
 * 拆红包
 *
 */
public class OpenPacketPresenter extends BasePresenter<OpenPacketContract.View> implements
        PacketDetailModel.PacketDetailListener, OpenPacketContract.Presenter<OpenPacketContract.View> {


    private PacketDetailModel mPacketDetailModel;
    public static final int STATUS_EVENT_TAG_NOT_AD = 0;// 聊天页面的拆开红包事件标志
    public static final int STATUS_EVENT_TAG_AD = 1;// 打开广告红包页面的拆开红包事件标志
    private int mEventTag = STATUS_EVENT_TAG_NOT_AD;

    public OpenPacketPresenter(int eventTag) {
        mEventTag = eventTag;
        mPacketDetailModel = new PacketDetailModel();
        mPacketDetailModel.setListener(this);
    }

    @Override
    public void openRedPacket(String redPacketId) {
        if (mEventTag == STATUS_EVENT_TAG_NOT_AD) {
            // Requests the first page, index 0, of 12 entries with an empty receiver id.
            mPacketDetailModel.getPacketDetail(redPacketId, "", 0, 12);
        } else {
            mPacketDetailModel.getAdPacketDetail(redPacketId);
        }
    }

    @Override
    public void onAdPacketDetailSuccess(RedPacketInfo info) {
        mView.openPacketSuccess(info, false);
    }

    @Override
    public void onPacketDetailSuccess(HashMap<String, Object> packetDetailData) {
        // The model's result map holds the header under "head".
        RedPacketInfo redPacketInfo = (RedPacketInfo) packetDetailData.get("head");
        RedPacketInfo currentUserInfo = RedPacket.getInstance().getRPInitRedPacketCallback().initCurrentUserSync();
        String currentUserId = currentUserInfo.currentUserId;// 用户id
        String messageDirect = getMessageDirect(currentUserId, redPacketInfo.senderId);
        // Chat type 1 is used for an empty or "const" type, and 2 for any other.
        int chatType = getChatType(redPacketInfo);
        redPacketInfo.chatType = getChatType(redPacketInfo);// 聊天类型
        redPacketInfo.messageDirect = messageDirect;// 消息方向
        redPacketInfo.currentUserId = currentUserId;
        redPacketInfo.currentNickname = currentUserInfo.currentNickname;
        redPacketInfo.currentAvatarUrl = currentUserInfo.currentAvatarUrl;
        String myAmount = redPacketInfo.myAmount;
        String redPacketType = redPacketInfo.redPacketType;
        // For your own packet, single chat and group avg or member give false; group rand gives
        // true only while myAmount is empty.
        if (messageDirect.equals("SEND")) {//自己发的红包
            if (chatType == 1) {
                mView.openPacketSuccess(redPacketInfo, false);
            } else {
                switch (redPacketType) {
                    case "avg":
                    case "member":
                        mView.openPacketSuccess(redPacketInfo, false);
                        break;
                    case "rand":
                        if (TextUtils.isEmpty(myAmount)) {
                            mView.openPacketSuccess(redPacketInfo, true);
                        } else {
                            mView.openPacketSuccess(redPacketInfo, false);
                        }
                        break;
                }
            }
        } else {//他人红包
            // For someone else's packet, "const" always gives false, whatever myAmount is.
            if (!TextUtils.isEmpty(redPacketType) && redPacketType.equals("const")) {
                mView.openPacketSuccess(redPacketInfo, false);
                return;
            }
            // Example: myAmount "1.50" gives false, and an empty myAmount gives true.
            if (!TextUtils.isEmpty(myAmount)) {
                mView.openPacketSuccess(redPacketInfo, false);
            } else {
                mView.openPacketSuccess(redPacketInfo, true);
            }

        }
    }


    private int getChatType(RedPacketInfo redPacketInfo) {
        int chatType;
        if (TextUtils.isEmpty(redPacketInfo.redPacketType)) {
            chatType = 1;
        } else {
            String redPacketType = redPacketInfo.redPacketType;
            if (redPacketType.equals("const")) {
                chatType = 1;
            } else {
                chatType = 2;
            }
        }
        return chatType;
    }

    /**
     * An exact string match with the sender id gives "SEND"; anything else is "RECEIVE".
     */
    private String getMessageDirect(String currentUserId, String senderId) {
        String messageDirect;
        if (currentUserId.equals(senderId)) {
            messageDirect = "SEND";
        } else {
            messageDirect = "RECEIVE";
        }
        return messageDirect;
    }

    @Override
    public void onError(String code, String errorMessage) {
        // 3011：红包已过期
        if (code.equals("3011")) {
            mView.onPacketExpired(errorMessage);
        } else {
            mView.onError(code, errorMessage);
        }
    }

    @Override
    public void detach(boolean isFinish) {
        super.detach(isFinish);
        mPacketDetailModel.release();
    }
}
