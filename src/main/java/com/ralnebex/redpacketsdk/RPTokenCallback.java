/*
 * Reports RedPacket.initRPToken's progress: token success, then settings success, or an error code
 * and message from either step.
 */
package com.ralnebex.redpacketsdk;

/**
 * initRPToken 的结果回调
 */
public interface RPTokenCallback {

    void onTokenSuccess();

    void onSettingSuccess();

    void onError(String code, String message);
}
