/*
 * Exchanges token data for a token, saves the token and its expiry in RPPreferenceManager, then
 * passes the token to a single callback.
 */
package com.ralnebex.redpacketsdk.model.impl;

import com.ralnebex.redpacketsdk.bean.TokenData;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;

/**
 * 用IM认证数据换取红包token，保存token及其过期时间后回调
 */
public class RPTokenModel extends BaseModel {

    public interface RPTokenCallback {
        void onRPTokenSuccess(String token);

        void onRPTokenError(String errorCode, String errorMsg);
    }

    private RPTokenCallback mCallback;

    public void setCallback(RPTokenCallback callback) {
        mCallback = callback;
    }

    public void initRPToken(TokenData data) {
        request("token", body(data), result -> {
            String token = result.getString("token");
            RPPreferenceManager.getInstance().setRPToken(token);
            // expiresIn is treated as seconds, so a value of 7200 sets the expiry to now plus
            // 7,200,000 ms. Saving happens before the callback, so anything that reads the
            // preferences from the callback sees the new token.
            RPPreferenceManager.getInstance().setTokenExpiresTime(System.currentTimeMillis() + result.getLong("expiresIn") * 1000);
            mCallback.onRPTokenSuccess(token);
        }, (code, msg) -> mCallback.onRPTokenError(code, msg));
    }
}
