/*
 * Loads a paged packet detail or an ad packet's detail and reports it to a single listener. Both
 * requests share onError, so that callback alone cannot tell which request failed. Paged replies
 * go through pageData, and ad replies are filled into a new RedPacketInfo.
 */
package com.ralnebex.redpacketsdk.model.impl;

import com.ralnebex.redpacketsdk.bean.RedPacketInfo;

import java.util.HashMap;

/**
 * 红包详情（head、list、page）及广告红包详情
 */
public class PacketDetailModel extends BaseModel {

    public interface PacketDetailListener {
        void onPacketDetailSuccess(HashMap<String, Object> packetDetailData);

        void onAdPacketDetailSuccess(RedPacketInfo info);

        void onError(String code, String errorMessage);
    }

    private PacketDetailListener mListener;

    public void setListener(PacketDetailListener listener) {
        mListener = listener;
    }

    /**
     * @param recvId 只看该领取者，空为全部；页码从 0 开始
     */
    public void getPacketDetail(String sendId, String recvId, int pageIndex, int pageSize) {
        // sendId goes out under "ID". pageIndex and pageSize are sent as given, with no range
        // check here.
        request("packet/detail", body(null, "ID", sendId, "recvId", recvId, "pageNo", pageIndex, "pageSize", pageSize),
                result -> mListener.onPacketDetailSuccess(pageData(result)), (code, msg) -> mListener.onError(code, msg));
    }

    public void getAdPacketDetail(String redPacketId) {
        request("packet/ad", body(null, "ID", redPacketId),
                result -> mListener.onAdPacketDetailSuccess(fill(new RedPacketInfo(), result)), (code, msg) -> mListener.onError(code, msg));
    }
}
