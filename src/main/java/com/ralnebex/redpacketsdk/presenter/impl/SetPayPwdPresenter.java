/*
 * Passes password setting and settings updates from the view to SetPayPwdModel, and turns the
 * model's callbacks into view calls: success moves the view on through toChangActivity, and errors
 * are forwarded with their code and message.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import com.ralnebex.redpacketsdk.model.impl.SetPayPwdModel;
import com.ralnebex.redpacketsdk.bean.BankInfo;
import com.ralnebex.redpacketsdk.contract.SetPayPwdContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;

/**
 * 设置或者修改密码逻辑实现类
 */
public class SetPayPwdPresenter extends BasePresenter<SetPayPwdContract.View> implements SetPayPwdModel.SetPayPwdListener, SetPayPwdContract.Presenter<SetPayPwdContract.View> {

    private SetPayPwdModel mSetPayPwdModel;

    public SetPayPwdPresenter() {
        mSetPayPwdModel = new SetPayPwdModel();
        mSetPayPwdModel.setListener(this);
    }

    @Override
    public void setPayPwd(BankInfo bankInfo) {
        mSetPayPwdModel.setPayPwd(bankInfo);
    }

    @Override
    public void updateSetting() {
        // The SHA256 preference is set to true before the update request is sent, whatever that
        // request's result.
        RPPreferenceManager.getInstance().setSHA256(true);
        mSetPayPwdModel.updateSetting();
    }

    @Override
    public void onPayPwdSuccess(String dontUse) {
        // The string result is not read; any success moves the view on.
        mView.toChangActivity();
    }

    @Override
    public void onPayPwdError(String errorCode, String errorMsg) {
        mView.onPayPwdError(errorCode, errorMsg);
    }

    @Override
    public void detach(boolean retainInstance) {
        super.detach(retainInstance);
        mSetPayPwdModel.release();
    }
}
