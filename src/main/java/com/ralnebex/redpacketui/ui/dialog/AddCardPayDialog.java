/*
 * Runs a step-by-step add-card flow inside a payment dialog, reusing one input field for every
 * step. Each confirm stores the input in a BankInfo. The flow then either advances the step at
 * once or calls a presenter, and that presenter's success callback advances it. The steps are
 * name, ID number, card number, phone, SMS captcha and, only when none is set, the payment
 * password. Finally the pay info is reloaded, the last card in the list is written into the host's
 * PayInfo, and the dialog closes and reports it through onPayTypeRefreshed. Every presenter or
 * model error goes to payFailed.
 */
package com.ralnebex.redpacketui.ui.dialog;

import android.os.Bundle;
import android.text.InputType;

import com.ralnebex.redpacketsdk.bean.BankInfo;
import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.PayTypeInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.PhoneCaptchaContract;
import com.ralnebex.redpacketsdk.contract.SetPayPwdContract;
import com.ralnebex.redpacketsdk.contract.VerifyIDContract;
import com.ralnebex.redpacketsdk.model.impl.InvokeNativePayModel;
import com.ralnebex.redpacketsdk.presenter.impl.PhoneCaptchaPresenter;
import com.ralnebex.redpacketsdk.presenter.impl.SetPayPwdPresenter;
import com.ralnebex.redpacketsdk.presenter.impl.VerifyIDPresenter;
import com.ralnebex.redpacketui.R;

/**
 * 添加银行卡支付：实名认证、绑卡及短信验证、设置支付密码（未设置时），再把刷新后的支付信息（新卡）交给宿主
 */
public class AddCardPayDialog extends BasePayDialog implements VerifyIDContract.View, PhoneCaptchaContract.View,
        SetPayPwdContract.View, InvokeNativePayModel.InvokeNativePayListener {

    /**
     * Input type per step, indexed by step in the same order as the add_card_hints array. Index 5
     * is a numeric password field, so both arrays need six entries.
     */
    private static final int[] INPUT_TYPES = {InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_NUMBER,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD};

    private VerifyIDPresenter verifyIDPresenter;
    private PhoneCaptchaPresenter phoneCaptchaPresenter;
    private SetPayPwdPresenter setPayPwdPresenter;
    private InvokeNativePayModel payInfoModel;
    /**
     * Collects every step's input plus the SMS token; the same object is passed to each bind and
     * password call.
     */
    private BankInfo bankInfo = new BankInfo();
    /**
     * 当前输入项：姓名、身份证号、卡号、手机号、验证码、支付密码
     */
    private int step;

    public static AddCardPayDialog newInstance(RedPacketInfo redPacketInfo, PayInfo payInfo, int type, int from) {
        return withArgs(new AddCardPayDialog(), redPacketInfo, payInfo, type, from);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each presenter is attached with this dialog as its view, so results return through the
        // callbacks below; onDestroy detaches them.
        verifyIDPresenter = new VerifyIDPresenter();
        verifyIDPresenter.attach(this);
        phoneCaptchaPresenter = new PhoneCaptchaPresenter();
        phoneCaptchaPresenter.attach(this);
        setPayPwdPresenter = new SetPayPwdPresenter();
        setPayPwdPresenter.attach(this);
        payInfoModel = new InvokeNativePayModel();
        payInfoModel.setListener(this);
    }

    @Override
    protected void onRefresh() {
        payTypeView.setText(R.string.pay_new_card);
        // Step stays within 0 to 5, because only steps 0 to 4 lead to next(), so both lookups stay
        // in range.
        inputView.setHint(getResources().getStringArray(R.array.add_card_hints)[step]);
        inputView.setInputType(INPUT_TYPES[step]);
        confirmButton.setText(R.string.btn_next);
        // The add-card tip appears only on the first step and only when type is 0 or 1; otherwise
        // showTip gets an empty string.
        showTip(step == 0 && (type == 0 || type == 1) ? getString(R.string.add_card_tip) : "");
    }

    @Override
    protected void onConfirm(String input) {
        // Steps 0 and 2 advance at once. The others wait for a presenter callback, so a failed
        // check leaves step where it was.
        switch (step) {
            case 0:
                bankInfo.realName = input;
                next();
                break;
            case 1:
                bankInfo.IDNo = input;
                // Verifies the name stored at step 0 together with this ID number.
                verifyIDPresenter.VerifyID(bankInfo.realName, input);
                break;
            case 2:
                bankInfo.cardNo = input;
                next();
                break;
            case 3:
                bankInfo.phoneNo = input;
                phoneCaptchaPresenter.bindBankCard(bankInfo);
                break;
            case 4:
                bankInfo.captcha = input;
                phoneCaptchaPresenter.bindCardVerify(bankInfo);
                break;
            // Step 5, the payment password.
            default:
                bankInfo.payPwd = input;
                setPayPwdPresenter.setPayPwd(bankInfo);
                break;
        }
    }

    private void next() {
        step++;
        refreshView();
    }

    @Override
    public void onVerifyIDSuccess(String userName) {
        next();
    }

    @Override
    public void startCountdown(String smsToken) {
        // Keeps the SMS token for the captcha verification at step 4, then moves on to the captcha
        // input.
        bankInfo.smsToken = smsToken;
        next();
    }

    /**
     * 卡已绑定：已有支付密码时直接刷新支付信息
     */
    @Override
    public void toSetPayPwd(String smsToken) {
        bankInfo.smsToken = smsToken;
        // With a password already set, step 5 is skipped and the pay info is reloaded directly.
        if (payInfo.hasPwd) {
            payInfoModel.getPayInfo();
        } else {
            next();
        }
    }

    @Override
    public void toChangActivity() {
        // After the password is set, updates the stored setting and reloads pay info so the new
        // card can be selected.
        setPayPwdPresenter.updateSetting();
        payInfoModel.getPayInfo();
    }

    /**
     * 新绑的卡在列表末尾，选它支付
     */
    @Override
    public void onPayInfoSuccess(PayInfo refreshed) {
        // Requires bankInfoList to hold at least the new card; for example, with three cards the
        // one at index 2 is taken.
        PayTypeInfo card = refreshed.bankInfoList.get(refreshed.bankInfoList.size() - 1);
        // Copies the flags, list and card details into the existing payInfo object instead of
        // replacing it.
        payInfo.hasPwd = refreshed.hasPwd;
        payInfo.isBindCard = true;
        payInfo.bankInfoList = refreshed.bankInfoList;
        payInfo.payType = 1;
        payInfo.bankCardId = card.bankCardId;
        payInfo.bankName = card.bankName;
        payInfo.cardSuffix = card.cardSuffix;
        payInfo.phoneNo = card.phoneNo;
        // Dismisses before notifying the host. The state-loss variant lets this run even after the
        // host's state was saved, as can happen when the result arrives late.
        dismissAllowingStateLoss();
        callback.onPayTypeRefreshed(redPacketInfo, payInfo);
    }

    @Override
    public void onPayInfoError(String errorCode, String errorMessage) {
        // Each error handler passes the server message to payFailed; the error codes are not used.
        payFailed(errorMessage);
    }

    @Override
    public void onVerifyIDError(String errorCode, String errorMsg) {
        payFailed(errorMsg);
    }

    @Override
    public void onBindCardError(String errorCode, String errorMessage) {
        payFailed(errorMessage);
    }

    @Override
    public void onCardVerifyError(String errorCode, String errorMessage) {
        payFailed(errorMessage);
    }

    @Override
    public void onPayPwdError(String errorCode, String errorMsg) {
        payFailed(errorMsg);
    }

    /**
     * Required by VerifyIDContract.View; this flow ignores ID-card lookups.
     */
    @Override
    public void showIDCardInfo(String realName, String IDNo) {
    }

    @Override
    public void onIDCardInfoError(String errorCode, String errorMsg) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the attach calls and model creation in onCreate.
        verifyIDPresenter.detach(true);
        phoneCaptchaPresenter.detach(true);
        setPayPwdPresenter.detach(true);
        payInfoModel.release();
    }
}
