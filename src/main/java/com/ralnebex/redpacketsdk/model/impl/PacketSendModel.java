/*
 * Holds the requests shared by red packets and transfers, typed by the listener L that each
 * subclass stores in mListener. A send usually starts with an id request, then goes to
 * "packet/send" or "transfer/send". "packet/status" queries a packet's state, and "sms" triggers
 * device SMS verification. Each success callback reads a named field from the reply, and each
 * failure forwards the code and message to the matching error callback.
 */
package com.ralnebex.redpacketsdk.model.impl;

import com.ralnebex.redpacketsdk.bean.RedPacketInfo;

/**
 * 发红包、转账共用的请求：红包编号、发送、红包状态、新设备短信验证
 */
public abstract class PacketSendModel<L extends PacketSendModel.SendListener> extends BaseModel {

    public interface SendListener {
        void onGenerateIdSuccess(String redPacketId);

        void onGenerateIdError(String errorCode, String errorMsg);

        void onGenerateTransferIdSuccess(String transferId);

        void onGenerateTransferIdError(String errorCode, String errorMsg);

        void onSendPacketSuccess(String redPacketId);

        void onSendPacketError(String errorCode, String errorMsg);

        void onTransferSuccess(String redPacketId);

        void onTransferError(String errorCode, String errorMsg);

        void onStatusSuccess(RedPacketInfo redPacketInfo);

        void onStatusError(String errorCode, String errorMsg);

        void onSendSmsSuccess(String mobile, String smsHead);

        void onSendSmsError(String errorCode, String errorMsg);
    }

    /**
     * Protected so that each subclass can set it through its own setter. It must be set before any
     * request.
     */
    protected L mListener;

    public void generateRedPacketId() {
        request("packet/id", body(null), result -> mListener.onGenerateIdSuccess(result.getString("ID")),
                (code, msg) -> mListener.onGenerateIdError(code, msg));
    }

    /**
     * Uses the same "packet/id" endpoint as generateRedPacketId. Only the callback pair differs,
     * which lets the listener tell a transfer id from a packet id.
     */
    public void generateTransferId() {
        request("packet/id", body(null), result -> mListener.onGenerateTransferIdSuccess(result.getString("ID")),
                (code, msg) -> mListener.onGenerateTransferIdError(code, msg));
    }

    public void sendRedPacket(RedPacketInfo redPacketInfo) {
        request("packet/send", packetBody(redPacketInfo), result -> mListener.onSendPacketSuccess(result.getString("ID")),
                (code, msg) -> mListener.onSendPacketError(code, msg));
    }

    public void sendTransferPacket(RedPacketInfo redPacketInfo) {
        request("transfer/send", packetBody(redPacketInfo), result -> mListener.onTransferSuccess(result.getString("ID")),
                (code, msg) -> mListener.onTransferError(code, msg));
    }

    public void checkRedPacketStatus(String redPacketId) {
        request("packet/status", body(null, "ID", redPacketId), result -> mListener.onStatusSuccess(fill(new RedPacketInfo(), result)),
                (code, msg) -> mListener.onStatusError(code, msg));
    }

    public void sendSms() {
        // The reply's "userName" becomes the mobile argument and "phoneNo" becomes the smsHead
        // argument, in that order.
        request("sms", body(null), result -> mListener.onSendSmsSuccess(result.getString("userName"), result.getString("phoneNo")),
                (code, msg) -> mListener.onSendSmsError(code, msg));
    }
}
