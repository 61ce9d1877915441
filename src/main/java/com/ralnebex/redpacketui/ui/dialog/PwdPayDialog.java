/*
 * Runs a password payment as a small state machine over step. In STEP_PWD, confirm either applies
 * a payment with the password (bank card, or change from the web origin) or sends the transfer
 * with the password in redPacketInfo. A card apply success moves to STEP_CARD_CODE, where the next
 * confirm verifies with the SMS code. A new-device prompt moves to STEP_DEVICE_CODE, where the
 * next confirm sends again with the captcha. failed and updatePayInfo reset to STEP_PWD;
 * verifyPayError keeps the current step.
 */
package com.ralnebex.redpacketui.ui.dialog;

import android.os.Bundle;
import android.text.InputType;

import com.ralnebex.redpacketsdk.bean.BankInfo;
import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.PwdPayContract;
import com.ralnebex.redpacketsdk.presenter.impl.PwdPayPresenter;
import com.ralnebex.redpacketui.R;

/**
 * 密码支付：零钱（输入密码后发出转账，新设备再输入短信验证码）或银行卡（下单、短信验证码确认，订单号为 tradeNo）；H5 页面的零钱支付下单即得 tradeNo
 */
public class PwdPayDialog extends BasePayDialog implements PwdPayContract.View {

    private static final int STEP_PWD = 0;
    private static final int STEP_CARD_CODE = 1;
    private static final int STEP_DEVICE_CODE = 2;

    private PwdPayPresenter presenter;
    private int step = STEP_PWD;
    /**
     * Kept from the password step, because verifyPay in the card-code step sends it together with
     * the code.
     */
    private String pwd;
    private String smsPhone;

    public static PwdPayDialog newInstance(RedPacketInfo redPacketInfo, PayInfo payInfo, int from) {
        return withArgs(new PwdPayDialog(), redPacketInfo, payInfo, 0, from);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new PwdPayPresenter();
        presenter.attach(this);
    }

    @Override
    public void updatePayInfo(PayInfo payInfo) {
        // Reset before super so the refresh it triggers already shows the password hint.
        step = STEP_PWD;
        super.updatePayInfo(payInfo);
    }

    @Override
    protected void onRefresh() {
        inputView.setHint(step == STEP_PWD ? R.string.pay_pwd_hint : R.string.pay_sms_hint);
        // Number keypad in every step, masked only for the password; SMS codes show as typed.
        inputView.setInputType(InputType.TYPE_CLASS_NUMBER
                | (step == STEP_PWD ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
        showTip(step == STEP_PWD ? "" : getString(R.string.pay_sms_sent, smsPhone));
    }

    @Override
    protected void onConfirm(String input) {
        if (step == STEP_CARD_CODE) {
            presenter.verifyPay(payInfo, input, pwd);
        } else if (step == STEP_DEVICE_CODE) {
            // payPwd still holds the password from the first send, so the resend carries both the
            // password and the captcha.
            redPacketInfo.captcha = input;
            presenter.sendTransferPacket(redPacketInfo);
        } else if (payInfo.payType == 1 || from == FROM_WEB) {
            // 银行卡下单后短信确认；H5 页面的零钱支付下单即已支付，billRef 即 tradeNo
            pwd = input;
            BankInfo bankInfo = new BankInfo();
            // Card id only for a card payment; null for the web change-balance payment.
            bankInfo.bankCardId = payInfo.payType == 1 ? payInfo.bankCardId : null;
            bankInfo.amount = redPacketInfo.redPacketAmount;
            presenter.applyPay(bankInfo, pwd);
        } else {
            redPacketInfo.payPwd = input;
            presenter.sendTransferPacket(redPacketInfo);
        }
    }

    @Override
    public void applyPaySuccess(BankInfo bankInfo) {
        // A card order still needs SMS confirmation; for web change the returned billRef is
        // already the tradeNo.
        if (payInfo.payType == 1) {
            waitCode(STEP_CARD_CODE, payInfo.phoneNo);
        } else {
            paySuccess(bankInfo.billRef);
        }
    }

    @Override
    public void applyPayError(String errorCode, String errorMsg) {
        failed(errorMsg);
    }

    @Override
    public void verifyPaySuccess(String orderId) {
        paySuccess(orderId);
    }

    @Override
    public void verifyPayError(String errorCode, String errorMsg) {
        // Unlike failed, this keeps STEP_CARD_CODE, so the user can enter the code again.
        payFailed(errorMsg);
    }

    @Override
    public void sendPacketToChat(String redPacketId) {
        // Red packets and transfers end the same way: store the id and succeed with no tradeNo.
        sendTransferToChat(redPacketId);
    }

    @Override
    public void sendTransferToChat(String redPacketId) {
        redPacketInfo.redPacketId = redPacketId;
        paySuccess(null);
    }

    @Override
    public void sendPacketError(int type, String errorMsg) {
        failed(errorMsg);
    }

    @Override
    public void sendTransferError(int type, String errorMsg) {
        failed(errorMsg);
    }

    @Override
    public void showPayPwdErrorDialog(int type, String errorMsg) {
        failed(errorMsg);
    }

    /**
     * 新设备：输入发到手机的验证码后再次发送
     */
    @Override
    public void showDeviceSmsDialog(String userName, String phoneNo) {
        waitCode(STEP_DEVICE_CODE, phoneNo);
    }

    private void waitCode(int codeStep, String phoneNo) {
        step = codeStep;
        smsPhone = phoneNo;
        // refreshView clears the input and enables confirm; onRefresh then shows the code hint and
        // the sent-to-phone tip.
        refreshView();
    }

    private void failed(String errorMsg) {
        step = STEP_PWD;
        payFailed(errorMsg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.detach(true);
    }
}
