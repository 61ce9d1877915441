/*
 * Card binding and its verification both take a BankInfo. The view's startCountdown and
 * toSetPayPwd each receive an sms token string, for which BankInfo has a field. Errors come as a
 * code and message.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.bean.BankInfo;
import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

public interface PhoneCaptchaContract {

    interface View {
        void startCountdown(String smsToken);

        void onBindCardError(String errorCode, String errorMessage);

        void toSetPayPwd(String smsToken);

        void onCardVerifyError(String errorCode, String errorMessage);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        void bindBankCard(BankInfo info);

        void bindCardVerify(BankInfo info);

        void updateSetting();
    }
}
