/*
 * Pairs a view that gets either an auth token or an error code and message with a presenter
 * started by initAuthToken with TokenData.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.bean.TokenData;
import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

public interface AuthTokenContract {

    interface View {
        void onAuthTokenSuccess(String token);

        void onAuthTokenError(String errorCode, String errorMsg);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        void initAuthToken(TokenData data);
    }
}
