/*
 * Fetches payment information for a recharge and decides which dialog the view shows.
 * getRechargeInfo stores the amount string; the success callback parses it and compares it with
 * the single remaining limit and with each bound card's daily limit. Cards are marked usable or
 * not. The first usable card's details are copied into PayInfo and the recharge dialog opens;
 * otherwise a tip dialog or the add-card dialog is shown.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import com.ralnebex.redpacketsdk.model.impl.RechargeModel;
import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.PayTypeInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.RechargeContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;

import java.util.ArrayList;

public class RechargePresenter extends BasePresenter<RechargeContract.View>
        implements RechargeModel.RechargeCallback, RechargeContract.Presenter<RechargeContract.View> {

    private RechargeModel mRechargeModel;
    private String mRechargeAmount;

    public RechargePresenter() {
        mRechargeModel = new RechargeModel();
        mRechargeModel.setCallback(this);
    }

    @Override
    public void getRechargeInfo(String rechargeAmount) {
        mRechargeAmount = rechargeAmount;
        mRechargeModel.fetchRechargeInfo();
    }

    @Override
    public void detach(boolean isFinishing) {
        super.detach(isFinishing);
        mRechargeModel.release();
    }

    @Override
    public void onRechargeSuccess(PayInfo payInfo) {
        // Double.valueOf throws on a null or non-numeric amount, so getRechargeInfo must be given
        // a number string.
        double rechargeFloatAmount = Double.valueOf(mRechargeAmount);
        ArrayList<PayTypeInfo> bankInfoList = payInfo.bankInfoList;
        payInfo.isRecharge = true;
        // Example: singleRemain 100 and amount "200" give tip 1005, and no card is checked.
        if (payInfo.singleRemain < rechargeFloatAmount) {
            // 显示提示框
            mView.showPayTipDialog(1005, payInfo);
        } else {
            RedPacketInfo redPacketInfo = new RedPacketInfo();
            redPacketInfo.redPacketAmount = mRechargeAmount;
            if (!payInfo.isBindCard) {
                mView.showAddCardDialog(redPacketInfo, payInfo);
            } else {
                int defaultPos = -1;
                ArrayList<PayTypeInfo> newBankInfoList = new ArrayList<>();
                // A recharge is limited to bank cards: payType is set to 1, and Alipay and change
                // are switched off below.
                payInfo.payType = 1;
                for (int i = 0; i < bankInfoList.size(); i++) {
                    PayTypeInfo bankCardInfo = bankInfoList.get(i);
                    // Example: amount 200 with daily limits "50", "500", "1000". Card 0 is marked
                    // unusable and maxJdAvailable is raised to 50 if it was lower; cards 1 and 2
                    // are usable, and defaultPos becomes 1.
                    double singleDayLimit = Double.valueOf(bankCardInfo.singleDayLimit);
                    // 每日限额小于充值金额
                    if (singleDayLimit < rechargeFloatAmount) {
                        // 获取最大的单日限额
                        if (singleDayLimit > payInfo.maxJdAvailable) {
                            payInfo.maxJdAvailable = singleDayLimit;
                        }
                        bankCardInfo.jdAvailable = false;
                    } else {
                        bankCardInfo.jdAvailable = true;
                        if (defaultPos == -1) {
                            defaultPos = i;
                        }
                    }
                    newBankInfoList.add(bankCardInfo);
                }
                payInfo.bankInfoList = newBankInfoList;
                payInfo.isAliPaySupported = false;
                payInfo.isChangeSupported = false;
                // No card covers the amount, so tip 1003 is shown; maxJdAvailable now holds the
                // largest limit that fell short.
                if (defaultPos == -1) {
                    // 显示提示框
                    mView.showPayTipDialog(1003, payInfo);
                } else {
                    if (defaultPos >= 0 && defaultPos < bankInfoList.size()) {
                        // The first usable card's phone, bank, suffix and id become the payment's
                        // defaults for the recharge dialog.
                        payInfo.phoneNo = newBankInfoList.get(defaultPos).phoneNo;
                        payInfo.bankName = newBankInfoList.get(defaultPos).bankName;
                        payInfo.cardSuffix = newBankInfoList.get(defaultPos).cardSuffix;
                        payInfo.bankCardId = newBankInfoList.get(defaultPos).bankCardId;
                        mView.showRechargeDialog(redPacketInfo, payInfo);
                    }
                }
            }
        }
    }

    @Override
    public void onRechargeError(String errorCode, String errorMsg) {
        mView.onRechargeCardError(errorCode, errorMsg);
    }
}
