/*
 * Verifies a real name and ID number, or loads the stored ID card info. Each path has its own
 * success and error callbacks on the view.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

public interface VerifyIDContract {

    interface View {
        void onVerifyIDSuccess(String userName);

        void onVerifyIDError(String errorCode, String errorMsg);

        void showIDCardInfo(String realName, String IDNo);

        void onIDCardInfoError(String errorCode, String errorMsg);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        void VerifyID(String realName, String IDNo);

        void getIDCardInfo();
    }
}
