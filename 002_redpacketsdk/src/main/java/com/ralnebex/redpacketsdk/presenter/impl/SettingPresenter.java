package com.ralnebex.redpacketsdk.presenter.impl;

import com.ralnebex.redpacketsdk.model.impl.SettingModel;
import com.ralnebex.redpacketsdk.contract.SettingContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;

public class SettingPresenter extends BasePresenter<SettingContract.View> implements SettingModel.Callback, SettingContract
        .Presenter<SettingContract.View> {

    private SettingModel mSettingModel;

    public SettingPresenter() {
        mSettingModel = new SettingModel();
        mSettingModel.setCallback(this);
    }

    @Override
    public void initSetting() {
        mSettingModel.loadSettings();
    }

    @Override
    public void onSettingSuccess(String[] isWhiteList) {
        // The returned array is not passed on. The view only learns that loading succeeded.
        mView.onSettingSuccess();
    }

    @Override
    public void onSettingError(String errorCode, String errorMessage) {
        mView.onSettingError(errorCode, errorMessage);
    }

    @Override
    public void detach(boolean retainInstance) {
        super.detach(retainInstance);
        // Released on every detach, regardless of retainInstance.
        mSettingModel.release();
    }
}
