/*
 * Declares the callbacks a payment dialog uses to report back to its host: payment success, dialog
 * cancel, pay details refreshed after card binding, a switch to password payment, and a request to
 * show the pay-type choice dialog.
 */
package com.ralnebex.redpacketui.callback;

import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;

/**
 * 支付弹窗通知宿主的支付状态
 */
public interface PayStatusListener {

    /**
     * 支付完成：tradeNo 为支付单号；零钱支付的红包或转账已发出时 redPacketId 为其id
     */
    void notifyPaySuccess(RedPacketInfo redPacketInfo);

    void onDialogCancel();

    /**
     * 绑卡并设置密码后，刷新的支付信息
     */
    void onPayTypeRefreshed(RedPacketInfo redPacketInfo, PayInfo payInfo);

    /**
     * 从免密支付改用密码支付
     */
    void onPwdPaySelected(RedPacketInfo redPacketInfo, PayInfo payInfo);

    void showChangeTypeDialog(RedPacketInfo redPacketInfo, PayInfo payInfo);
}
