package com.ralnebex.redpacketui.callback;

/**
 * H5 页面发起的原生支付
 */
public interface PayCallback {

    /**
     * @param amount        支付金额
     * @param packetId      页面的红包id，支付成功后回传给页面
     * @param openId        页面的用户标识，支付成功后回传给页面
     * @param changeAllowed 是否可以用零钱支付
     */
    void startPay(String amount, String packetId, String openId, boolean changeAllowed);
}
