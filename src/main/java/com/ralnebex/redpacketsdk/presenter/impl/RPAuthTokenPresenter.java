/*
 * Passes an auth-token request from the view to its model and sends the model's token, or its
 * error code and message, back to the view unchanged. The constructor makes this presenter the
 * model's callback, and detach releases the model after the base detach.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import com.ralnebex.redpacketsdk.model.impl.AuthTokenModel;
import com.ralnebex.redpacketsdk.bean.TokenData;
import com.ralnebex.redpacketsdk.contract.AuthTokenContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;

public class RPAuthTokenPresenter extends BasePresenter<AuthTokenContract.View>
        implements AuthTokenModel.AuthTokenCallback, AuthTokenContract.Presenter<AuthTokenContract.View> {

    private AuthTokenModel mAuthTokenModel;

    public RPAuthTokenPresenter() {
        mAuthTokenModel = new AuthTokenModel();
        mAuthTokenModel.setCallback(this);
    }

    @Override
    public void initAuthToken(final TokenData data) {
        mAuthTokenModel.initAuthToken(data);
    }

    @Override
    public void onAuthTokenSuccess(String token) {
        mView.onAuthTokenSuccess(token);
    }

    @Override
    public void onAuthTokenError(String errorCode, String errorMsg) {
        mView.onAuthTokenError(errorCode, errorMsg);
    }

    @Override
    public void detach(boolean isFinishing) {
        super.detach(isFinishing);
        mAuthTokenModel.release();
    }
}
