/*
 * Forwards name and ID-number checks and ID-card lookups from the view to VerifyIDModel, and maps
 * each model callback onto a matching view method. A lookup result is reduced to its realName and
 * IDNo before it reaches the view.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import com.ralnebex.redpacketsdk.model.impl.VerifyIDModel;
import com.ralnebex.redpacketsdk.bean.BankInfo;
import com.ralnebex.redpacketsdk.contract.VerifyIDContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;

/**
 * 实名认证时姓名、身份证的校验以及获取身份证信息的业务逻辑封装
 */
public class VerifyIDPresenter extends BasePresenter<VerifyIDContract.View> implements VerifyIDModel.VerifyIDListener, VerifyIDContract.Presenter<VerifyIDContract.View> {
    private VerifyIDModel mVerifyIDModel;

    public VerifyIDPresenter() {
        mVerifyIDModel = new VerifyIDModel();
        mVerifyIDModel.setListener(this);
    }

    @Override
    public void VerifyID(String realName, String IDNo) {
        mVerifyIDModel.verifyID(realName, IDNo);
    }

    @Override
    public void getIDCardInfo() {
        mVerifyIDModel.getIDCardInfo();
    }

    @Override
    public void onVerifyIDSuccess(String userName) {
        mView.onVerifyIDSuccess(userName);
    }

    @Override
    public void onVerifyIDError(String errorCode, String errorMsg) {
        mView.onVerifyIDError(errorCode, errorMsg);
    }

    @Override
    public void onIDCardInfoSuccess(BankInfo bankInfo) {
        // bankInfo must not be null; only its realName and IDNo fields are read.
        mView.showIDCardInfo(bankInfo.realName, bankInfo.IDNo);
    }

    @Override
    public void onIDCardInfoError(String errorCode, String errorMsg) {
        mView.onIDCardInfoError(errorCode, errorMsg);
    }


    @Override
    public void detach(boolean retainInstance) {
        super.detach(retainInstance);
        // Releases the model after the base class detaches the view.
        mVerifyIDModel.release();

    }
}
