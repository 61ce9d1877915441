/*
 * Sets a payment password from a BankInfo and refreshes settings. The view either moves on through
 * toChangActivity or gets an error.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.bean.BankInfo;
import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

public interface SetPayPwdContract {

    interface View {
        void toChangActivity();

        void onPayPwdError(String errorCode, String errorMsg);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        void setPayPwd(BankInfo bankInfo);

        void updateSetting();
    }
}
