/*
 * Sends a withdrawal with amount, password and account number through WithdrawModel; success
 * closes and refreshes the view, and errors are forwarded with their code and message.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import com.ralnebex.redpacketsdk.model.impl.WithdrawModel;
import com.ralnebex.redpacketsdk.contract.WithdrawContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;

/**
 * 提现页数据处理
 */
public class WithdrawPresenter extends BasePresenter<WithdrawContract.View> implements WithdrawModel.WithdrawListener, WithdrawContract.Presenter<WithdrawContract.View> {

    private WithdrawModel mWithdrawModel;

    public WithdrawPresenter() {
        mWithdrawModel = new WithdrawModel();
        mWithdrawModel.setListener(this);
    }

    @Override
    public void onWithdrawSuccess(String dontUse) {
        // The string result is not read; any success triggers dismissAndRefresh.
        mView.dismissAndRefresh();
    }

    @Override
    public void onWithdrawError(String errorCode, String errorMsg) {
        mView.onWithdrawError(errorCode, errorMsg);
    }

    @Override
    public void withdrawToAccount(String amount, String password, String accountNo) {
        mWithdrawModel.withdrawToAccount(amount, password, accountNo);
    }

    @Override
    public void detach(boolean retainInstance) {
        super.detach(retainInstance);
        mWithdrawModel.release();
    }
}
