/*
 * RedPacket.initRPToken implements the view anonymously and starts the presenter's initRPToken
 * with TokenData.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.bean.TokenData;
import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

public interface RPTokenContract {

    interface View {
        void onTokenSuccess(String token);

        void onTokenError(String errorCode, String errorMsg);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        void initRPToken(TokenData data);
    }
}
