/*
 * Decides which payment dialog to show for a new red packet of a given amount and fills in the
 * PayInfo that the dialog receives. getPayInfo stores the amount and whether change (the wallet
 * balance) may be used, then asks the model for PayInfo, so it must run before onPayInfoSuccess,
 * which reads that amount. onPayInfoSuccess first marks AliPay and WxPay availability, then checks
 * the single-payment limit and branches on change support, change balance, a bound card and a set
 * password. Bound-card cases go through showBindCardDialog, which picks a payType, and then
 * bankCardWrapper, which marks every card and opens the final dialog. payType 0 goes with change,
 * 1 with the card path, 3 with AliPay and 4 with WxPay.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import com.ralnebex.redpacketsdk.model.impl.InvokeNativePayModel;
import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.PayTypeInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.InvokeNativePayContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;

import java.util.ArrayList;

/**
 * Description :新发红包页支付方式判断逻辑
 */
public class InvokeNativePayPresenter extends BasePresenter<InvokeNativePayContract.View>
        implements InvokeNativePayModel.InvokeNativePayListener, InvokeNativePayContract.Presenter<InvokeNativePayContract.View> {

    /**
     * Model that fetches PayInfo and reports back to this presenter as its listener; it is
     * released in detach.
     */
    private InvokeNativePayModel mInvokeNativePayModel;
    /**
     * Holds only the amount from the last getPayInfo call and is passed to every dialog the view
     * shows.
     */
    private RedPacketInfo mRedPacketInfo;
    /**
     * Copied into payInfo.isChangeSupported once the single-payment limit is met.
     */
    private boolean mIsChangeSupported;

    public InvokeNativePayPresenter() {
        mInvokeNativePayModel = new InvokeNativePayModel();
        mInvokeNativePayModel.setListener(this);
    }

    @Override
    public void getPayInfo(String amount, boolean isSupported) {
        mRedPacketInfo = new RedPacketInfo();
        mRedPacketInfo.redPacketAmount = amount;
        mIsChangeSupported = isSupported;
        // The result arrives later through onPayInfoSuccess or onPayInfoError.
        mInvokeNativePayModel.getPayInfo();
    }

    @Override
    public void onPayInfoSuccess(PayInfo payInfo) {
        try {
            // A non-numeric amount makes Double.valueOf throw, and the catch below reports it
            // through showPayInfoError.
            double redPacketAmount = Double.valueOf(mRedPacketInfo.redPacketAmount);
            double changeRemain = payInfo.balance;
            boolean isBindCard = payInfo.isBindCard;
            ArrayList<PayTypeInfo> bankInfoList = payInfo.bankInfoList;
            // Must run before the branches below, because showNoBindCardDialog, showBindCardDialog
            // and bankCardWrapper all read isAliPayAvailable and isWxPayAvailable.
            getPayMode(payInfo, redPacketAmount);
            // 单笔限额比红包金额小，弹提示框
            if (payInfo.singleRemain < redPacketAmount) {
                // Example: singleRemain 200 and amount 500 show the 1005 tip, and no payType is
                // chosen.
                mView.showPayTipDialog(1005, payInfo);
            } else {
                // 单笔限额满足红包金额，满足零钱支付，非零钱支付
                payInfo.isChangeAvailable = false;
                // isChangeAvailable was just cleared, so only the sufficient-balance branch below
                // sets it to true.
                payInfo.isChangeSupported = mIsChangeSupported;
                // 不支持零钱支付
                if (!mIsChangeSupported) {
                    if (!isBindCard) {
                        showNoBindCardDialog(payInfo, mRedPacketInfo, -1);
                    } else {
                        showBindCardDialog(payInfo, redPacketAmount, bankInfoList);
                    }
                    // 支持零钱支付
                } else {
                    // 零钱余额足够
                    if (changeRemain != 0 && !(redPacketAmount > changeRemain)) {
                        // Reached only for a nonzero balance of at least the amount: balance 50
                        // and amount 50 land here, while amount 50.01 goes to the insufficient
                        // branch.
                        payInfo.isChangeAvailable = true;
                        payInfo.payType = 0;
                        if (payInfo.hasPwd) {
                            // With a card bound, the card list is still marked, but payType stays
                            // 0 because isChangeAvailable is true.
                            if (isBindCard) {
                                showBindCardDialog(payInfo, redPacketAmount, bankInfoList);
                            } else {
                                mView.showPwdDialog(mRedPacketInfo, payInfo);
                            }
                        } else {
                            // 余额足够，开通，但未设密码。弹密码新增、小额免密支付
                            payInfo.isShowNoPwdPrompt = payInfo.remain < redPacketAmount;
                            // Example: remain 200 and amount 300 set isShowNoPwdPrompt to true;
                            // remain 300 sets it to false.
                            mView.showNoPwdDialog(mRedPacketInfo, payInfo);
                        }
                    } else {
                        // 零钱余额不够。弹非零钱包、并绑卡处理（先解释余额不足的提示）
                        payInfo.isChangeAvailable = false;
                        if (!isBindCard) {
                            // The add-card dialog receives 0 for a zero balance, 1 for a positive
                            // balance below the amount, and -1 otherwise, such as a negative
                            // balance.
                            int type = -1;
                            if (changeRemain == 0) {
                                type = 0;
                            }
                            if (redPacketAmount > changeRemain && changeRemain > 0) {
                                type = 1;
                            }
                            showNoBindCardDialog(payInfo, mRedPacketInfo, type);
                        } else {
                            showBindCardDialog(payInfo, redPacketAmount, bankInfoList);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from parsing or from the view calls above ends here, and the view gets
            // the error message.
            e.printStackTrace();
            mView.showPayInfoError("exception error :", "exception error :" + e.getMessage());
        }
    }

    @Override
    public void onPayInfoError(String errorCode, String errorMessage) {
        // 拉取payInfo接口的错误
        mView.showPayInfoError(errorCode, errorMessage);
    }

    @Override
    public void detach(boolean isFinish) {
        super.detach(isFinish);
        // The model is released after the base detach runs.
        mInvokeNativePayModel.release();
    }

    /**
     * With no recent pay type (-1), walks payModeList in order and takes the first available
     * AliPay or WxPay; otherwise it uses the recent type if that channel is still available, and
     * falls back to adding a card. Example: list [JdPay, WxPay, AliPay] with both available gives
     * WxPay, payType 4.
     */
    private void showNoBindCardDialog(PayInfo payInfo, RedPacketInfo redPacketInfo, int type) {
        // 未绑卡：优先支付宝/微信，否则弹添加银行卡支付
        if (RPPreferenceManager.getInstance().getRecentPayType() == -1) {
            ArrayList<String> payModeList = payInfo.payModeList;
            // A null or empty list falls to the fixed order below, where AliPay is preferred over
            // WxPay.
            if (payModeList != null && payModeList.size() > 0) {
                for (int i = 0; i < payModeList.size(); i++) {
                    // JdPay entries are passed over here, so in this dialog only AliPay and WxPay
                    // can be chosen from the list.
                    if (!payModeList.get(i).equals("JdPay")) {
                        if (payInfo.isAliPayAvailable) {
                            if (payModeList.get(i).equals("AliPay")) {
                                payInfo.payType = 3;
                                mView.showNoPwdDialog(redPacketInfo, payInfo);
                                return;
                            }
                        }

                        if (payInfo.isWxPayAvailable) {
                            if (payModeList.get(i).equals("WxPay")) {
                                payInfo.payType = 4;
                                mView.showNoPwdDialog(redPacketInfo, payInfo);
                                return;
                            }
                        }
                    }
                }
                // Add-card is offered when no listed AliPay or WxPay is available for this amount.
                mView.showAddCardPayDialog(redPacketInfo, payInfo, type);
            } else {
                if (payInfo.isAliPayAvailable) {
                    payInfo.payType = 3;
                    mView.showNoPwdDialog(redPacketInfo, payInfo);
                } else if (payInfo.isWxPayAvailable) {
                    payInfo.payType = 4;
                    mView.showNoPwdDialog(redPacketInfo, payInfo);
                } else {
                    mView.showAddCardPayDialog(redPacketInfo, payInfo, type);
                }
            }
        } else if (RPPreferenceManager.getInstance().getRecentPayType() == 4
                && payInfo.isWxPayAvailable) {
            payInfo.payType = 4;
            mView.showNoPwdDialog(redPacketInfo, payInfo);
        } else if (RPPreferenceManager.getInstance().getRecentPayType() == 3
                && payInfo.isAliPayAvailable) {
            payInfo.payType = 3;
            mView.showNoPwdDialog(redPacketInfo, payInfo);
        } else {
            // Reached when the recent type's channel is no longer available, e.g. recent type 3
            // while AliPay is unavailable.
            mView.showAddCardPayDialog(redPacketInfo, payInfo, type);
        }
    }

    /**
     * A supported channel counts as available only if its remaining quota parses to a nonzero
     * value of at least the amount. Example: aliPayRemain "100" with amount 100 is available, but
     * with 100.5 it is not. Flags for unsupported channels keep their received values.
     */
    private void getPayMode(PayInfo payInfo, double redPacketAmount) {
        // 判断微信和支付宝的（支持）和（可用）状态
        if (payInfo.isAliPaySupported) {
            // A non-numeric quota string throws here, and the catch in onPayInfoSuccess handles
            // it.
            double aliPayRemain = Double.valueOf(payInfo.aliPayRemain);
            if (aliPayRemain == 0 || aliPayRemain < redPacketAmount) {
                payInfo.isAliPayAvailable = false;
            } else {
                payInfo.isAliPayAvailable = true;
            }
        }

        if (payInfo.isWxPaySupported) {
            double wxPayRemain = Double.valueOf(payInfo.wxPayRemain);
            if (wxPayRemain == 0 || wxPayRemain < redPacketAmount) {
                payInfo.isWxPayAvailable = false;
            } else {
                payInfo.isWxPayAvailable = true;
            }
        }

    }

    /**
     * Sets payType and then always hands off to bankCardWrapper, which shows the dialog. With no
     * recent pay type, change comes first, then payModeList order, where AliPay and WxPay need
     * availability but a JdPay entry always matches. Example: [WxPay, JdPay] with WxPay
     * unavailable gives payType 1.
     */
    private void showBindCardDialog(PayInfo payInfo, double redPacketAmount, ArrayList<PayTypeInfo> bankInfoList) {
        // 第一次发，按下发顺序支付；第二次，按最后一次支付
        if (RPPreferenceManager.getInstance().getRecentPayType() == -1) {
            if (payInfo.isChangeAvailable) {
                payInfo.payType = 0;
                bankCardWrapper(payInfo, redPacketAmount, bankInfoList);
            } else {
                ArrayList<String> payModeList = payInfo.payModeList;
                if (payModeList.size() > 0) {
                    for (int i = 0; i < payModeList.size(); i++) {
                        String payMode = payModeList.get(i);
                        if (payInfo.isAliPayAvailable && payMode.equals("AliPay")) {
                            payInfo.payType = 3;
                            bankCardWrapper(payInfo, redPacketAmount, bankInfoList);
                            return;
                        }

                        if (payInfo.isWxPayAvailable && payMode.equals("WxPay")) {
                            payInfo.payType = 4;
                            bankCardWrapper(payInfo, redPacketAmount, bankInfoList);
                            return;
                        }

                        if (payMode.equals("JdPay")) {
                            payInfo.payType = 1;
                            bankCardWrapper(payInfo, redPacketAmount, bankInfoList);
                            return;
                        }
                    }
                    // No listed method is usable, so the card is tried.
                    payInfo.payType = 1;
                    bankCardWrapper(payInfo, redPacketAmount, bankInfoList);
                } else {
                    // With an empty list the fixed order is AliPay, then WxPay, then the card.
                    if (payInfo.isAliPayAvailable) {
                        payInfo.payType = 3;
                    } else if (payInfo.isWxPayAvailable) {
                        payInfo.payType = 4;
                    } else {
                        payInfo.payType = 1;
                    }
                    bankCardWrapper(payInfo, redPacketAmount, bankInfoList);
                }
            }
        } else {
            // Once a recent type exists, available change still wins; after that the recent WxPay
            // or AliPay is used if it is available, and the card otherwise.
            if (payInfo.isChangeAvailable) {
                payInfo.payType = 0;
            } else if (RPPreferenceManager.getInstance().getRecentPayType() == 4
                    && payInfo.isWxPayAvailable) {
                payInfo.payType = 4;
            } else if (RPPreferenceManager.getInstance().getRecentPayType() == 3
                    && payInfo.isAliPayAvailable) {
                payInfo.payType = 3;
            } else {
                payInfo.payType = 1;
            }
            bankCardWrapper(payInfo, redPacketAmount, bankInfoList);
        }
    }

    /**
     * Builds a list of the same cards in the same order, each marked jdAvailable when its
     * single-day limit covers the amount, and remembers the first such card. Example: limits 500,
     * 2000, 5000 with amount 1000 mark the first card false, raise maxJdAvailable to 500 if it was
     * lower, and set index to 1.
     */
    private void bankCardWrapper(PayInfo payInfo, double redPacketAmount, ArrayList<PayTypeInfo> bankInfoList) {
        // 支持银行卡支付，判断银行卡支持
        ArrayList<PayTypeInfo> bankList = new ArrayList<>();// 标记可用状态后的银行卡列表
        double singleDayLimit;
        int index = -1;
        for (int i = 0, size = bankInfoList.size(); i < size; i++) {
            PayTypeInfo info = bankInfoList.get(i);
            // A non-numeric limit string throws, and the catch in onPayInfoSuccess handles it.
            singleDayLimit = Double.valueOf(info.singleDayLimit);
            // 单笔限额是否满足支付金额
            if (singleDayLimit < redPacketAmount) {
                // maxJdAvailable is only ever raised here, so it keeps any larger value it already
                // had.
                if (singleDayLimit > payInfo.maxJdAvailable) {
                    payInfo.maxJdAvailable = singleDayLimit;
                }
                info.jdAvailable = false;
            } else {
                info.jdAvailable = true;
                // 第一个满足条件的银行卡
                if (index == -1) {
                    index = i;
                }
            }
            bankList.add(info);
        }
        // The order is kept, so index points to the same card in bankInfoList and in the new list.
        payInfo.bankInfoList = bankList;
        // Only the card path looks at index; payType 0, 3 and 4 go straight to showPayDialog.
        if (payInfo.payType == 1) {
            // 所有银行卡都不满足红包金额，走非零钱包支付分发处理
            if (index == -1) {
                // When no card covers the amount, the order is AliPay, then WxPay, and otherwise
                // the 1003 tip.
                if (payInfo.isAliPayAvailable) {
                    payInfo.payType = 3;
                    mView.showNoPwdDialog(mRedPacketInfo, payInfo);
                } else if (payInfo.isWxPayAvailable) {
                    payInfo.payType = 4;
                    mView.showNoPwdDialog(mRedPacketInfo, payInfo);
                } else {
                    mView.showPayTipDialog(1003, payInfo);
                }
            } else {
                PayTypeInfo info = bankInfoList.get(index);
                // The chosen card's details are copied onto payInfo for the password dialog.
                payInfo.phoneNo = info.phoneNo;
                payInfo.bankName = info.bankName;
                payInfo.cardSuffix = info.cardSuffix;
                payInfo.bankCardId = info.bankCardId;
                mView.showPwdDialog(mRedPacketInfo, payInfo);
            }
        } else {
            showPayDialog(mRedPacketInfo, payInfo);
        }
    }

    /**
     * payType 1 never reaches here, because bankCardWrapper handles that case itself.
     */
    private void showPayDialog(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        switch (payInfo.payType) {
            case 0:
                mView.showPwdDialog(redPacketInfo, payInfo);
                break;
            case 3:
            case 4:
                mView.showNoPwdDialog(redPacketInfo, payInfo);
                break;
        }
    }

}
