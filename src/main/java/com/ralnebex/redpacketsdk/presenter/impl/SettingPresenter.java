/*
 * Asks SettingModel to load settings and tells the view only whether this succeeded or failed; the
 * returned string array is not passed on.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import com.ralnebex.redpacketsdk.model.impl.SettingModel;
import com.ralnebex.redpacketsdk.contract.SettingContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;

/**
 * 设置开通业务请求结果处理
 */
public class SettingPresenter extends BasePresenter<SettingContract.View> implements SettingModel.SettingListener, SettingContract.Presenter<SettingContract.View> {
    private SettingModel mSettingModel;

    public SettingPresenter() {
        mSettingModel = new SettingModel();
        mSettingModel.setListener(this);
    }

    @Override
    public void initSetting() {
        mSettingModel.initSetting();
    }

    @Override
    public void onSettingSuccess(String[] set) {
        mView.onSettingSuccess();
    }

    @Override
    public void onSettingError(String errorCode, String errorMsg) {
        mView.onSettingError(errorCode, errorMsg);
    }

    @Override
    public void detach(boolean retainInstance) {
        super.detach(retainInstance);
        // Releases the model after the base class detaches the view.
        mSettingModel.release();
    }
}
