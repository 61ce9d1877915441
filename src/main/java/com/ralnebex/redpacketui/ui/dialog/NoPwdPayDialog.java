/*
 * Takes a payment without a password. For Alipay or WeChat, confirm asks NoPwdPayPresenter for an
 * order, and openWallet starts the wallet app through a URI and keeps billRef. When the fragment
 * resumes, onResume checks that order and ends in paySuccess or payFailed. For change balance from
 * the web origin, PwdPayPresenter applies the payment with no password and the returned billRef
 * becomes tradeNo; otherwise success is reported at once with no tradeNo. Both presenters are
 * attached in onCreate and detached in onDestroy, and the password-only callbacks of
 * PwdPayContract.View do nothing.
 */
package com.ralnebex.redpacketui.ui.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.ralnebex.redpacketsdk.bean.BankInfo;
import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.NoPwdPayContract;
import com.ralnebex.redpacketsdk.contract.PwdPayContract;
import com.ralnebex.redpacketsdk.presenter.impl.NoPwdPayPresenter;
import com.ralnebex.redpacketsdk.presenter.impl.PwdPayPresenter;
import com.ralnebex.redpacketui.R;
import com.ralnebex.redpacketui.callback.PayErrorListener;

import java.util.Map;

/**
 * 免密支付：支付宝/微信下单后交给钱包应用，回到界面时查询订单；零钱在免密额度内直接支付（H5 页面下单即得 tradeNo）
 */
public class NoPwdPayDialog extends BasePayDialog implements NoPwdPayContract.View, PwdPayContract.View {

    private NoPwdPayPresenter presenter;
    private PwdPayPresenter changePresenter;
    /**
     * 已交给钱包应用、待查询的订单
     */
    private String billRef;

    public static NoPwdPayDialog newInstance(RedPacketInfo redPacketInfo, PayInfo payInfo, int from) {
        return withArgs(new NoPwdPayDialog(), redPacketInfo, payInfo, 0, from);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new NoPwdPayPresenter();
        presenter.attach(this);
        changePresenter = new PwdPayPresenter();
        changePresenter.attach(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null unless a wallet launch is pending, so an ordinary resume sends no query.
        if (billRef != null) {
            presenter.verifyPayOrder(billRef);
        }
    }

    @Override
    protected void onRefresh() {
        inputView.setVisibility(View.GONE);
        // Change balance with the no-password prompt flag set: the prompt shows and confirm stays
        // disabled, overriding the enable done in refreshView.
        boolean overLimit = payInfo.payType == 0 && payInfo.isShowNoPwdPrompt;
        showTip(overLimit ? getString(R.string.pay_no_pwd_prompt) : "");
        confirmButton.setEnabled(!overLimit);
    }

    @Override
    protected void onConfirm(String input) {
        String amount = redPacketInfo.redPacketAmount;
        // The presenter receives the code as a decimal string; 3 becomes "3".
        String payType = String.valueOf(payInfo.payType);
        if (payInfo.payType == 3) {
            presenter.getAliPayOrderInfo(amount, payType);
        } else if (payInfo.payType == 4) {
            presenter.getWxPayOrderInfo(amount, payType);
        } else if (from == FROM_WEB) {
            // H5 页面的零钱免密支付：不带密码下单，下单即已支付，billRef 即 tradeNo
            BankInfo bankInfo = new BankInfo();
            // Only the amount is set; no bankCardId, since this is a balance payment.
            bankInfo.amount = amount;
            changePresenter.applyPay(bankInfo, null);
        } else {
            // 零钱免密：由宿主发出，不带 tradeNo
            paySuccess(null);
        }
    }

    @Override
    public void onAliPayOrderSuccess(String order, String billRef) {
        openWallet(Uri.parse("alipays://pay?" + order), billRef);
    }

    @Override
    public void onWxPayOrderSuccess(Map<String, String> responseMap, String billRef) {
        Uri.Builder builder = new Uri.Builder().scheme("weixin").authority("pay");
        for (Map.Entry<String, String> entry : responseMap.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        openWallet(builder.build(), billRef);
    }

    private void openWallet(Uri uri, String billRef) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            // Set only after startActivity returns. If no app handles the URI, nothing is left to
            // verify and the missing-wallet tip shows instead.
            this.billRef = billRef;
        } catch (ActivityNotFoundException e) {
            payFailed(getString(R.string.pay_wallet_missing));
        }
    }

    /**
     * @param status 1 已支付，0 未支付
     */
    @Override
    public void onVerifyPayOrderSuccess(int status) {
        // Copy, then clear, before acting, so a later resume cannot query the same order again
        // whatever the result.
        String paidBillRef = billRef;
        billRef = null;
        if (status == 1) {
            paySuccess(paidBillRef);
        } else {
            // The unpaid tip shows, and the host hears of the cancel only if its callback also
            // implements PayErrorListener.
            payFailed(getString(R.string.pay_unpaid));
            if (callback instanceof PayErrorListener) {
                ((PayErrorListener) callback).onPayCancelled(payInfo.payType, payInfo);
            }
        }
    }

    @Override
    public void onAliPayOrderError(String errorCode, String errorMessage) {
        payFailed(errorMessage);
    }

    @Override
    public void onWxPayOrderError(String errorCode, String errorMessage) {
        payFailed(errorMessage);
    }

    @Override
    public void onVerifyPayOrderError(String errorCode, String errorMessage) {
        // Cleared so the failed query is not sent again on the next resume.
        billRef = null;
        payFailed(errorMessage);
    }

    @Override
    public void applyPaySuccess(BankInfo bankInfo) {
        // Reached only from the web change-balance path, where the returned billRef is the
        // tradeNo.
        paySuccess(bankInfo.billRef);
    }

    @Override
    public void applyPayError(String errorCode, String errorMsg) {
        payFailed(errorMsg);
    }

    // 以下只在密码支付时用到
    @Override
    public void verifyPaySuccess(String orderId) {
    }

    @Override
    public void verifyPayError(String errorCode, String errorMsg) {
    }

    @Override
    public void sendPacketToChat(String redPacketId) {
    }

    @Override
    public void sendTransferToChat(String redPacketId) {
    }

    @Override
    public void sendPacketError(int type, String errorMsg) {
    }

    @Override
    public void sendTransferError(int type, String errorMsg) {
    }

    @Override
    public void showPayPwdErrorDialog(int type, String errorMsg) {
    }

    @Override
    public void showDeviceSmsDialog(String userName, String phoneNo) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches both presenters that onCreate attached.
        presenter.detach(true);
        changePresenter.detach(true);
    }
}
