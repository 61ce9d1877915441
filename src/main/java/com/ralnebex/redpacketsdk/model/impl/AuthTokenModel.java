/*
 * Sends the TokenData fields as the body of a "token" request and hands the answer's token string,
 * or the error, to a callback.
 */
package com.ralnebex.redpacketsdk.model.impl;

import com.ralnebex.redpacketsdk.bean.TokenData;

/**
 * 用IM认证数据换取认证token
 */
public class AuthTokenModel extends BaseModel {

    public interface AuthTokenCallback {
        void onAuthTokenSuccess(String token);

        void onAuthTokenError(String errorCode, String errorMsg);
    }

    /**
     * Must be set before initAuthToken, since both outcomes call it on the main thread.
     */
    private AuthTokenCallback mCallback;

    public void setCallback(AuthTokenCallback callback) {
        mCallback = callback;
    }

    public void initAuthToken(TokenData data) {
        // A success answer without a string "token" makes getString throw, and request turns that
        // into a -100 error.
        request("token", body(data), result -> mCallback.onAuthTokenSuccess(result.getString("token")),
                (code, msg) -> mCallback.onAuthTokenError(code, msg));
    }
}
