/*
 * Forwards a token-initialisation request to its model and relays the returned token, or the error
 * code and message, straight to the view. This presenter is wired as the model's callback in the
 * constructor, and detach releases the model after the base detach.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import com.ralnebex.redpacketsdk.model.impl.RPTokenModel;
import com.ralnebex.redpacketsdk.bean.TokenData;
import com.ralnebex.redpacketsdk.contract.RPTokenContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;

public class RPTokenPresenter extends BasePresenter<RPTokenContract.View>
        implements RPTokenModel.RPTokenCallback, RPTokenContract.Presenter<RPTokenContract.View> {

    private RPTokenModel mRPTokenModel;

    public RPTokenPresenter() {
        mRPTokenModel = new RPTokenModel();
        mRPTokenModel.setCallback(this);
    }

    @Override
    public void initRPToken(final TokenData data) {
        mRPTokenModel.initRPToken(data);
    }

    @Override
    public void onRPTokenSuccess(String token) {
        mView.onTokenSuccess(token);
    }

    @Override
    public void onRPTokenError(String errorCode, String errorMsg) {
        mView.onTokenError(errorCode, errorMsg);
    }

    @Override
    public void detach(boolean isFinishing) {
        super.detach(isFinishing);
        mRPTokenModel.release();
    }
}
