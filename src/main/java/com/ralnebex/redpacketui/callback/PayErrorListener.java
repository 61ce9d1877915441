/*
 * Reports an unfinished payment, passing a pay-type code and the payment details.
 */
package com.ralnebex.redpacketui.callback;

import com.ralnebex.redpacketsdk.bean.PayInfo;

/**
 * 支付未完成：用户取消或支付失败
 */
public interface PayErrorListener {

    void onPayCancelled(int payTypeCancelled, PayInfo payInfo);
}
