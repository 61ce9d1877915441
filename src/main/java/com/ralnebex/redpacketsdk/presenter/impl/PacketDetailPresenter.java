/*
 * Loads a red packet's detail and chooses between a single-packet view and a group list for the
 * view. getPacketDetail passes its paging arguments straight to the model. onPacketDetailSuccess
 * reads the "head", "list" and "page" entries, sets the message direction by comparing the sender
 * with the current user, and classifies chat type by the same rule OpenPacketPresenter uses. Model
 * errors go to showDetailError.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import android.text.TextUtils;

import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.model.impl.PacketDetailModel;
import com.ralnebex.redpacketsdk.bean.PageInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.RPDetailContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 红包详情
 *
 */
public class PacketDetailPresenter extends BasePresenter<RPDetailContract.View> implements
        PacketDetailModel.PacketDetailListener, RPDetailContract.Presenter<RPDetailContract.View> {

    private PacketDetailModel mPacketDetailModel;

    public PacketDetailPresenter() {
        mPacketDetailModel = new PacketDetailModel();
        mPacketDetailModel.setListener(this);
    }

    /**
     * 拉取红包详情接口
     */
    @Override
    public void getPacketDetail(String sendId, String recvId, int pageIndex, int pageSize) {
        mPacketDetailModel.getPacketDetail(sendId, recvId, pageIndex, pageSize);
    }

    /**
     * Ad detail is not used by this presenter, so this callback does nothing.
     */
    @Override
    public void onAdPacketDetailSuccess(RedPacketInfo info) {
    }

    @Override
    public void onPacketDetailSuccess(HashMap<String, Object> packetDetailData) {
        // 点击拉取红包详情，通过RP-Head,判断聊天类型、发、收类型、红包类型
        RedPacketInfo redPacketInfo = (RedPacketInfo) packetDetailData.get("head");
        // The current user is fetched synchronously from the init callback each time a result
        // arrives.
        RedPacketInfo userInfo = RedPacket.getInstance().getRPInitRedPacketCallback().initCurrentUserSync();
        String currentUserId = userInfo.currentUserId;// 用户id
        String messageDirect = getMessageDirect(currentUserId, redPacketInfo.senderId);
        int chatType = getChatType(redPacketInfo);
        redPacketInfo.messageDirect = messageDirect;
        // For single chat, every list entry overwrites the header's receiver fields, so the last
        // entry's values remain; an empty list leaves the header unchanged.
        if (chatType == 1) {
            ArrayList<RedPacketInfo> list = (ArrayList<RedPacketInfo>) packetDetailData.get("list");
            for (int i = 0; i < list.size(); i++) {
                RedPacketInfo single = list.get(i);
                redPacketInfo.receiverId = single.receiverId;
                redPacketInfo.receiverNickname = single.receiverNickname;
                redPacketInfo.redPacketAmount = single.redPacketAmount;
                redPacketInfo.date = single.date;
                redPacketInfo.receiverAvatarUrl = single.receiverAvatarUrl;
            }
            mView.showSinglePacketDetail(redPacketInfo);
        } else {
            String redPacketType = redPacketInfo.redPacketType;
            // The sender always sees the paged group list.
            if (redPacketInfo.messageDirect.equals("SEND")) {
                PageInfo pageInfo = (PageInfo) packetDetailData.get("page");
                ArrayList<RedPacketInfo> redPacketList = (ArrayList<RedPacketInfo>) packetDetailData.get("list");
                mView.showGroupPacketDetail(redPacketInfo, redPacketList, pageInfo);
            } else {
                // A receiver of avg, randpri or member sees the single view; for example, a
                // received "rand" packet shows the group list.
                if (redPacketType.equals("avg") || redPacketType.equals("randpri")
                        || redPacketType.equals("member")) {
                    mView.showSinglePacketDetail(redPacketInfo);
                } else {
                    PageInfo pageInfo = (PageInfo) packetDetailData.get("page");
                    ArrayList<RedPacketInfo> redPacketList = (ArrayList<RedPacketInfo>) packetDetailData.get("list");
                    mView.showGroupPacketDetail(redPacketInfo, redPacketList, pageInfo);
                }
            }
        }
    }

    @Override
    public void onError(String code, String errorMessage) {
        mView.showDetailError(code, errorMessage);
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
    public void detach(boolean isFinish) {
        super.detach(isFinish);
        mPacketDetailModel.release();
    }
}
