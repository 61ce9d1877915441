/*
 * Drives card binding through a phone captcha. bindBankCard sends the card, and a success passes
 * the SMS token to the view to start the countdown. bindCardVerify confirms the card, and its
 * token moves the view on to setting the pay password. updateSetting marks SHA256 in the
 * preferences before asking the model to update settings, and every error callback is passed to
 * the view unchanged.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import com.ralnebex.redpacketsdk.model.impl.PhoneCaptchaModel;
import com.ralnebex.redpacketsdk.bean.BankInfo;
import com.ralnebex.redpacketsdk.contract.PhoneCaptchaContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;

/**
 * Description :新用户绑卡请求
 */
public class PhoneCaptchaPresenter extends BasePresenter<PhoneCaptchaContract.View> implements
        PhoneCaptchaModel.PhoneCaptchaListener, PhoneCaptchaContract.Presenter<PhoneCaptchaContract.View> {

    private PhoneCaptchaModel mPhoneCaptchaModel;

    public PhoneCaptchaPresenter() {
        mPhoneCaptchaModel = new PhoneCaptchaModel();
        mPhoneCaptchaModel.setListener(this);
    }

    @Override
    public void bindBankCard(BankInfo info) {
        mPhoneCaptchaModel.bindBankCard(info);
    }

    @Override
    public void bindCardVerify(BankInfo info) {
        mPhoneCaptchaModel.bindCardVerify(info);
    }

    @Override
    public void updateSetting() {
        // The flag is stored before the request is sent, whatever the request's outcome.
        RPPreferenceManager.getInstance().setSHA256(true);
        mPhoneCaptchaModel.updateSetting();
    }

    @Override
    public void onBindCardSuccess(String smsToken) {
        // 绑卡成功，开始倒计时
        mView.startCountdown(smsToken);
    }

    @Override
    public void onBindCardError(String errorCode, String errorMessage) {
        mView.onBindCardError(errorCode, errorMessage);
    }

    @Override
    public void onCardVerifySuccess(String smsToken) {
        mView.toSetPayPwd(smsToken);
    }

    @Override
    public void onCardVerifyError(String errorCode, String errorMessage) {
        mView.onCardVerifyError(errorCode, errorMessage);
    }

    @Override
    public void detach(boolean isFinish) {
        super.detach(isFinish);
        // The model is released after the base detach runs.
        mPhoneCaptchaModel.release();
    }
}
