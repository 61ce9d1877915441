/*
 * Withdraws an amount, given as a string with a password, to an account number. The view dismisses
 * and refreshes on success, or gets an error.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

public interface WithdrawContract {

    interface View {
        void dismissAndRefresh();

        void onWithdrawError(String errorCode, String errorMsg);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        void withdrawToAccount(String amount, String password, String accountNo);
    }
}
