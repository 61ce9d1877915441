/*
 * Host callback that receives a generated red packet id; RedPacket keeps it through
 * setRPSendPacketCallback.
 */
package com.ralnebex.redpacketsdk;

/**
 * 发红包时通知宿主App生成的红包id
 */
public interface RPSendPacketCallback {

    void onGenerateRedPacketId(String redPacketId);
}
