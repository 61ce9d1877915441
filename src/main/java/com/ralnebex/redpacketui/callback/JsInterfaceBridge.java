/*
 * Exposes startPay to JavaScript running in a WebView and forwards each call, with its arguments
 * unchanged, to the PayCallback given at construction.
 */
package com.ralnebex.redpacketui.callback;

import android.webkit.JavascriptInterface;

/**
 * 页面通过 JSInterface 调起原生支付
 */
public class JsInterfaceBridge {

    private PayCallback callback;

    public JsInterfaceBridge(PayCallback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void startPay(String amount, String packetId, String openId, boolean changeAllowed) {
        callback.startPay(amount, packetId, openId, changeAllowed);
    }
}
