/*
 * Drives sending a red packet or a transfer between the view and SendPacketModel. View calls such
 * as getPayInfo, sendRedPacket and sendTransferPacket start model requests. The model answers
 * through the listener callbacks here, and each callback either starts the next request or tells
 * mView what to show. A non-empty mPayAmount, set by preparePayment, switches the shared callbacks
 * to a separate path: generate an id, prepare an order, verify the payment, then send.
 * mRedPacketInfo and mRedPacketId carry the current packet across these asynchronous steps, and
 * onPayInfoSuccess chooses the pay type and dialog.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import android.text.TextUtils;

import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.model.impl.SendPacketModel;
import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.PayTypeInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.SendPacketContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;

import java.util.ArrayList;

/**
 * 发红包的逻辑处理层
 */
public class SendPacketPresenter extends BasePresenter<SendPacketContract.View> implements SendPacketModel.SendPacketListener, SendPacketContract.Presenter<SendPacketContract.View> {
    /**
     * 标识当前的交易是否是转账
     */
    private boolean isTransfer=false;
    /**
     * 发红包网络异常时的提示信息
     */
    private String error_network_send_red_packet_fail = "网络异常，红包发送失败，请稍后重试。";
    /**
     * 发红包网络异常且已支付时的提示信息
     */
    private String error_network_hint_money = "网络异常，红包发送失败。支付的%1$s元已存入零钱，可下次发送时使用。";
    /**
     * 红包后台生成编号
     */
    private String mRedPacketId;
    /**
     * 发送红包数据的封装
     */
    private RedPacketInfo mRedPacketInfo;

    private SendPacketModel mSendPacketModel;
    /**
     * 支付宝流程的支付金额，preparePayment 设置后，共用的回调走支付宝流程
     */
    private String mPayAmount = "";

    public SendPacketPresenter() {
        mSendPacketModel = new SendPacketModel();
        // Registering this presenter as the listener routes every model result into the callbacks
        // below.
        mSendPacketModel.setListener(this);
    }

    /**
     * A non-empty amount turns on the isAliPayFlow path for all later callbacks; the id request
     * then returns in onGenerateIdSuccess, which prepares the order for this amount.
     */
    @Override
    public void preparePayment(String payAmount) {
        mPayAmount = payAmount;
        mSendPacketModel.generateRedPacketId();
    }

    @Override
    public void uploadAuthInfo(String authCode, String userId) {
        mSendPacketModel.uploadAuth(authCode, userId);
    }

    /**
     * Last step of preparing a payment: the trade number and order header go to the view.
     */
    @Override
    public void onOrderInfoSuccess(String tradeNo, String orderHeader) {
        mView.onPreparePaymentSuccess(tradeNo, orderHeader);
    }

    /**
     * Code "60201" is not shown as an error; it triggers an auth info request whose result goes to
     * onUserUnauthorized. errorCode must not be null, since equals is called on it.
     */
    @Override
    public void onOrderInfoError(String errorCode, String errorMessage) {
        if (errorCode.equals("60201")) {
            mSendPacketModel.requestAuthInfo();
        } else {
            mView.onError(errorCode, errorMessage);
        }
    }

    @Override
    public void onAuthInfoSuccess(String authInfo) {
        mView.onUserUnauthorized(authInfo);
    }

    @Override
    public void onAuthInfoError(String errorCode, String errorMessage) {
        mView.onError(errorCode, errorMessage);
    }

    @Override
    public void onUploadAuthSuccess() {
        mView.onUploadAuthInfoSuccess();
    }

    @Override
    public void onUploadAuthError(String errorCode, String errorMessage) {
        mView.onError(errorCode, errorMessage);
    }

    @Override
    public void onVerifyAliPaySuccess(int payAmount) {
        mSendPacketModel.sendRedPacket(mRedPacketInfo);
    }

    /**
     * Every verification failure reaches the view as code "1003", whatever code the model gave;
     * the model's message is kept.
     */
    @Override
    public void onVerifyAliPayError(String errorCode, String errorMessage) {
        mView.onError("1003", errorMessage);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either one keeps the normal send path.
     */
    private boolean isAliPayFlow() {
        return !TextUtils.isEmpty(mPayAmount);
    }

    /**
     * redPacketInfo must not be null on either path. On the isAliPayFlow path the packet is stored
     * with mRedPacketId so that onVerifyAliPaySuccess can send it once the tradeNo is verified.
     */
    @Override
    public void sendRedPacket(RedPacketInfo redPacketInfo) {
        if (isAliPayFlow()) {
            mSendPacketModel.verifyAliPay(redPacketInfo.tradeNo);
            mRedPacketInfo = redPacketInfo;
            mRedPacketInfo.redPacketId = mRedPacketId;
            return;
        }
        mRedPacketInfo = redPacketInfo;
        // A non-empty mRedPacketId is reused instead of generating a new id, so resending after a
        // failed order keeps the same id. It is cleared in onSendPacketSuccess, onTransferSuccess
        // and onStatusSuccess.
        if (TextUtils.isEmpty(mRedPacketId)) {
            // With no id yet, sending waits for onGenerateIdSuccess, which stores the id and then
            // sends.
            mSendPacketModel.generateRedPacketId();
        } else {
            mRedPacketInfo.redPacketId = mRedPacketId;
            mSendPacketModel.sendRedPacket(mRedPacketInfo);
        }
    }

    /**
     * Same id reuse as sendRedPacket, but the id comes from generateTransferId and returns in
     * onGenerateTransferIdSuccess; the isAliPayFlow switch is not checked here.
     */
    @Override
    public void sendTransferPacket(RedPacketInfo redPacketInfo){
        mRedPacketInfo = redPacketInfo;
        if (TextUtils.isEmpty(mRedPacketId)) {
            mSendPacketModel.generateTransferId();
        } else {
            mRedPacketInfo.redPacketId = mRedPacketId;
            mSendPacketModel.sendTransferPacket(mRedPacketInfo);
        }
    }
    @Override
    public void checkRedPacketStatus(String redPacketId) {
        mSendPacketModel.checkRedPacketStatus(redPacketId);
    }

    @Override
    public void sendSms() {
        mSendPacketModel.sendSms();
    }

    @Override
    public void sendStatistics() {
        mSendPacketModel.sendStatistics();
    }

    /**
     * Stores the packet so that onPayInfoSuccess can read its amount; isTransfer keeps its current
     * value.
     */
    @Override
    public void getPayInfo(RedPacketInfo redPacketInfo) {
        mRedPacketInfo = redPacketInfo;
        mSendPacketModel.getPayInfo();
    }

    @Override
    public void getTransferInfo(RedPacketInfo redPacketInfo) {
        // Once set, isTransfer stays true, so every later onPayInfoSuccess on this presenter
        // checks transferRemain instead of singleRemain.
        isTransfer = true;
        mRedPacketInfo = redPacketInfo;
        mSendPacketModel.getPayInfo();
    }

    @Override
    public void onPayInfoSuccess(PayInfo payInfo) {
        try{
            // A null or non-numeric amount makes Double.valueOf throw, and the catch below reports
            // it through showPayInfoError.
            double redPacketAmountD = Double.valueOf(mRedPacketInfo.redPacketAmount);
            double remainAmountD = payInfo.balance;
            boolean isBindCard = payInfo.isBindCard;
            ArrayList bankInfoList = payInfo.bankInfoList;
            // This must run first, because every later branch reads isAliPayAvailable and
            // isWxPayAvailable.
            getPayMode(payInfo, redPacketAmountD);//拿到微信、支付宝的可用状态

            //如果是转账，需要先判断剩余转账额度。和发红包的逻辑类似。
            if(isTransfer){
                payInfo.isTransfer = true;
                // Limits are checked before the balance. A zero limit gives 1006, and a limit
                // below the amount gives 1005; for example, transferRemain 50.00 with an amount of
                // 80.00 gives 1005, and no payment dialog follows.
                if(payInfo.transferRemain==0.00){//剩余转账额度为零，需要提供已达上限的提示
                    mView.showPayTipDialog(1006,payInfo);
                    return;
                }else if (payInfo.transferRemain < redPacketAmountD) {//剩余转账额度不足够支付本次转账。
                    mView.showPayTipDialog(1005,payInfo);
                    return;
                }
            }else{
                // Same limit rule, using singleRemain for a red packet.
                if (payInfo.singleRemain == 0.00) {
                    mView.showPayTipDialog(1006, payInfo);
                    return;
                } else if (payInfo.singleRemain < redPacketAmountD) {
                    mView.showPayTipDialog(1005, payInfo);
                    return;
                }
            }
            //先判断零钱金额是否足够，然后再根据是否绑卡逻辑流程走
            if (remainAmountD == 0.00 || redPacketAmountD > remainAmountD) {
                payInfo.isChangeAvailable = false;
                if (!isBindCard) {
                    //零钱未绑卡，且零钱不够时，应该先根据用户的支付设置设置进行相应跳转
                    int dialogType = -1;
                    if (remainAmountD == 0.00) {
                        dialogType = 0;
                    }
                    if (redPacketAmountD > remainAmountD && remainAmountD > 0) {
                        dialogType = 1;
                    }
                    showNoBindCardDialog(payInfo, mRedPacketInfo, dialogType);
                }else {//已绑卡，且零钱不够时
                    showBindCardDialog(payInfo,redPacketAmountD,bankInfoList);
                }
            } else {//零钱足够时
                // The balance covers the amount, so change (payType 0) is preselected before the
                // password or card dialog.
                payInfo.isChangeAvailable = true;
                payInfo.payType = 0;
                if (payInfo.hasPwd) {
                    //已经设置密码,已绑卡时选择支付方式，未绑卡时直接进入输入密码弹窗
                    if (payInfo.isBindCard) {
                        showBindCardDialog(payInfo,redPacketAmountD,bankInfoList);
                    }else {
                        mView.showPwdDialog(mRedPacketInfo,payInfo);
                    }
                } else {
                    //零钱未设置密码：显示设置密码弹窗。未设置密码的，都不会提示小额免密的提示
                    payInfo.isShowNoPwdPrompt = payInfo.remain < redPacketAmountD;
                    mView.showNoPwdDialog(mRedPacketInfo,payInfo);
                }

            }

        }catch (Exception e){
            // Any exception in the decision, such as a parse failure, is printed and reported with
            // its message.
            e.printStackTrace();
            mView.showPayInfoError("exception error :","exception error :"+e.getMessage());

        }
    }
    @Override
    public void onPayInfoError(String code, String message) {
        mView.showPayInfoError(code, message);
    }

    /**
     * On the isAliPayFlow path the view gets the id stored on mRedPacketInfo, and mRedPacketId is
     * kept. Otherwise the server's id goes to the chat and mRedPacketId is cleared; an empty id
     * does nothing and keeps the old id for a resend.
     */
    @Override
    public void onSendPacketSuccess(String redPacketId) {
        if (isAliPayFlow()) {
            mView.onSendPacketSuccess(mRedPacketInfo.redPacketId);
            return;
        }
        if (!TextUtils.isEmpty(redPacketId)) {
            mView.sendPacketToChat(redPacketId);
            mRedPacketId = null;
        }
    }

    @Override
    public void onSendPacketError(String errorCode, String errorMsg) {
        // On this path "-100" starts a status query for the packet's id, any other non-empty code
        // goes to onError, and an empty code shows nothing.
        if (isAliPayFlow()) {
            // 错误码为-100时查询红包状态
            if (!TextUtils.isEmpty(errorCode)) {
                if (errorCode.equals("-100")) {
                    mSendPacketModel.checkRedPacketStatus(mRedPacketInfo.redPacketId);
                } else {
                    mView.onError(errorCode, errorMsg);
                }
            }
            return;
        }
        // "101" starts SMS sending, "3003" and "3005" become password dialogs 1008 and 1009,
        // "1021" and "-100" go through packetErrorHandling as 1012 and 1014, and any other code
        // ends as 1011. An empty code shows nothing.
        if (!TextUtils.isEmpty(errorCode)) {
            switch (errorCode) {
                case "101":
                    sendSms();
                    return;
                case "3003":
                    mView.showPayPwdErrorDialog(1008, errorMsg);
                    return;
                case "3005":
                    mView.showPayPwdErrorDialog(1009, errorMsg);
                    return;
                case "1021":
                    packetErrorHandling(1012, errorMsg);
                    return;
                case "-100":
                    packetErrorHandling(1014, errorMsg);
                    return;
                default:
                    break;
            }
            packetErrorHandling(1011, errorMsg);
        }
    }

    @Override
    public void onTransferSuccess(String redPacketId){
        // mRedPacketId is cleared only when an id came back, as in onSendPacketSuccess.
        if (!TextUtils.isEmpty(redPacketId)) {
            mView.sendTransferToChat(redPacketId);
            mRedPacketId = null;
        }
    }
    @Override
    public void onTransferError(String errorCode, String errorMsg){
        // Same codes as onSendPacketError, but "1021" goes straight to sendTransferError as 1012,
        // and "-100" gets no status query and ends as 1011 like any other code.
        if (!TextUtils.isEmpty(errorCode)) {
            switch (errorCode) {
                case "101":
                    sendSms();
                    return;
                case "3003":
                    mView.showPayPwdErrorDialog(1008, errorMsg);
                    return;
                case "3005":
                    mView.showPayPwdErrorDialog(1009, errorMsg);
                    return;
                case "1021":
                    mView.sendTransferError(1012, errorMsg);
                    return;
                default:
                    break;
            }
            mView.sendTransferError(1011, errorMsg);
        }
    }

    /**
     * 支付时，网络错误需要查询订单信息
     */
    @Override
    public void onStatusSuccess(RedPacketInfo redPacketInfo) {
        // A status result counts as a sent packet; outside the isAliPayFlow path, the id is taken
        // from the returned info rather than from mRedPacketInfo.
        if (isAliPayFlow()) {
            mView.onSendPacketSuccess(mRedPacketInfo.redPacketId);
            return;
        }
        mView.sendPacketToChat(redPacketInfo.redPacketId);
        // The packet is sent, so the next send generates a fresh id.
        mRedPacketId = null;


    }
    @Override
    public void onStatusError(String errorCode, String errorMsg) {
        if (isAliPayFlow()) {
            // "3011" swaps in a refund notice, but the code itself passes through unchanged.
            if (!TextUtils.isEmpty(errorCode) && errorCode.equals("3011")) {
                errorMsg = "红包发送失败，若已扣款，24小时后会为您退款。";
            }
            mView.onError(errorCode, errorMsg);
            return;
        }
        // Any failure other than "3011" keeps state 1010 and the server's message.
        int sendPacketState = 1010;
        String errmsg = errorMsg;
        /* 查询订单信息失败后，需要把异常信息转化成想要显示的信息 */
        if (!TextUtils.isEmpty(errorCode))
            if (errorCode.equals("3011")) {
                // The tradeNo decides which message is shown. With a tradeNo and redPacketAmount
                // "8.88", the message reads "支付的8.88元已存入零钱".
                if (TextUtils.isEmpty(mRedPacketInfo.tradeNo)) {
                    errmsg = error_network_send_red_packet_fail;
                    sendPacketState = 1013;
                } else {
                    errmsg = String.format(error_network_hint_money, mRedPacketInfo.redPacketAmount);
                    sendPacketState = 1011;
                }
            }

        mView.sendPacketError(sendPacketState, errmsg);
    }

    @Override
    public void onGenerateIdSuccess(String redPacketId) {
        // The id goes to the registered RedPacket callback and is kept in mRedPacketId, then the
        // order is prepared for mPayAmount; the reply comes in onOrderInfoSuccess or
        // onOrderInfoError.
        if (isAliPayFlow()) {
            if (RedPacket.getInstance().getRPSendPacketCallback() != null) {
                RedPacket.getInstance().getRPSendPacketCallback().onGenerateRedPacketId(redPacketId);
            }
            mRedPacketId = redPacketId;
            mSendPacketModel.prepareOrder(mPayAmount);
            return;
        }
        // On the normal path the packet is tagged and sent before the callback hears of the id.
        // The callback is null-checked at each use, since none may be registered.
        mRedPacketInfo.redPacketId = redPacketId;
        mRedPacketId = redPacketId;//用于订单异常时的再次发送
        mSendPacketModel.sendRedPacket(mRedPacketInfo);
        if (RedPacket.getInstance().getRPSendPacketCallback() != null) {
            RedPacket.getInstance().getRPSendPacketCallback().onGenerateRedPacketId(redPacketId);
        }
    }

    @Override
    public void onGenerateIdError(String errorCode, String errorMsg) {
        if (isAliPayFlow()) {
            mView.onError(errorCode, errorMsg);
            return;
        }

        // The errorCode is ignored. Only the presence of tradeNo decides the state.
        int sendPacketState;
        String errmsg;
        if (TextUtils.isEmpty(mRedPacketInfo.tradeNo)) {
            errmsg = error_network_send_red_packet_fail;
            sendPacketState = 1013;
        } else {
            errmsg = String.format(error_network_hint_money, mRedPacketInfo.redPacketAmount);
            sendPacketState = 1011;
        }
        mView.sendPacketError(sendPacketState, errmsg);
    }

    @Override
    public void onGenerateTransferIdSuccess(String transferId){
        // Keeping the id in mRedPacketId lets sendTransferPacket reuse it if this send fails.
        mRedPacketInfo.redPacketId = transferId;
        mRedPacketId = transferId;
        mSendPacketModel.sendTransferPacket(mRedPacketInfo);

    }
    @Override
    public void onGenerateTransferIdError(String errorCode, String errorMsg) {

        // Transfer wording of onGenerateIdError: 1013 without a tradeNo and 1011 with one,
        // whatever the error code.
        int sendPacketState;
        String errmsg;
        if (TextUtils.isEmpty(mRedPacketInfo.tradeNo)) {
            errmsg = "网络异常，转账发送失败，请稍后重试。";
            sendPacketState = 1013;
        } else {
            errmsg = String.format("网络异常，转账发送失败。支付的%1$s元已存入零钱，可下次发送时使用。", mRedPacketInfo.redPacketAmount);
            sendPacketState = 1011;
        }
        mView.sendTransferError(sendPacketState, errmsg);
    }
    @Override
    public void onSendSmsSuccess(String mobile, String smsHead) {
        // This follows a "101" send or transfer error, which called sendSms.
        mView.showDeviceSmsDialog(mobile, smsHead);
    }

    @Override
    public void onSendSmsError(String errorCode, String errorMsg) {
        // "1025" becomes state 1015 and any other code 1010; errorCode must not be null, since
        // equals is called on it.
        if (errorCode.equals("1025")) {
            mView.sendPacketError(1015, errorMsg);
        } else {
            mView.sendPacketError(1010, errorMsg);
        }
    }

    /**
     * 分离View，并释放资源
     *
     * @param retainInstance
     */
    @Override
    public void detach(boolean retainInstance) {
        super.detach(retainInstance);
        // Releases the model that this presenter created in its constructor.
        mSendPacketModel.release();
    }

    private void packetErrorHandling(int sendPacketState, String errMsg) {
        /* 订单异常时查询红包状态，其余情况直接提示错误 */
        if (sendPacketState == 1014) {
            // The status result arrives in onStatusSuccess or onStatusError, which decide what the
            // view shows.
            checkRedPacketStatus(mRedPacketId);
        } else {
            mView.sendPacketError(sendPacketState, errMsg);
        }
    }

    /**
     * 未绑卡且零钱不足时，根据最近使用的支付方式选择支付宝、微信支付，或者弹出添加银行卡的提示窗口
     */
    private void showNoBindCardDialog(PayInfo payInfo, RedPacketInfo redPacketInfo, int dialogType) {
        // A stored type of -1 means no recent choice: the first listed mode with an available
        // wallet wins and the bank-card entry is skipped, since no card is bound. For example, if
        // the first usable wallet entry maps to payType 4, it wins even when payType 3 is also
        // available.
        if (RPPreferenceManager.getInstance().getRecentPayType() == -1) {
            ArrayList<String> payModeList = payInfo.payModeList;
            if (payModeList.size() > 0) {//按支付方式列表的顺序选择可用的支付宝或者微信支付
                for (int m = 0; m < payModeList.size(); m++) {
                    if (!payModeList.get(m).equals("JdPay")) {
                        if (payInfo.isAliPayAvailable && payModeList.get(m).equals("AliPay")) {
                            payInfo.payType = 3;
                            mView.showNoPwdDialog(redPacketInfo, payInfo);
                            return;
                        } else if (payInfo.isWxPayAvailable && payModeList.get(m).equals("WxPay")) {
                            payInfo.payType = 4;
                            mView.showNoPwdDialog(redPacketInfo, payInfo);
                            return;
                        }
                    }
                }
                // The add-card dialog is shown when no listed wallet is available.
                mView.showAddCardPayDialog(redPacketInfo, payInfo, dialogType);
            } else {//支付方式列表为空,只需要去判断微信或者支付宝的可用状态
                if (payInfo.isAliPayAvailable) {
                    payInfo.payType = 3;
                    mView.showNoPwdDialog(redPacketInfo, payInfo);
                } else if (payInfo.isWxPayAvailable) {
                    payInfo.payType = 4;
                    mView.showNoPwdDialog(redPacketInfo, payInfo);
                } else {
                    mView.showAddCardPayDialog(redPacketInfo, payInfo, dialogType);
                }
            }

        } else if (RPPreferenceManager.getInstance().getRecentPayType() == 4 && payInfo.isWxPayAvailable) {
            payInfo.payType = 4;
            mView.showNoPwdDialog(redPacketInfo, payInfo);
        } else if (RPPreferenceManager.getInstance().getRecentPayType() == 3 && payInfo.isAliPayAvailable) {
            payInfo.payType = 3;
            mView.showNoPwdDialog(redPacketInfo, payInfo);
        } else {
            // Reached when the stored type is 4 or 3 but that wallet is unavailable, or holds any
            // other value.
            mView.showAddCardPayDialog(redPacketInfo, payInfo, dialogType);
        }
    }

    /**
     * 根据支付宝、微信的剩余额度判断其可用状况
     *
     * @param payInfo
     * @param redPacketAmount
     */
    private void getPayMode(PayInfo payInfo, double redPacketAmount) {
        // A wallet is available when its quota is non-zero and not below the amount: a quota of
        // 100 covers 100, but 99.99 does not. An unsupported wallet keeps the flag payInfo already
        // had.
        if (payInfo.isAliPaySupported) {//支付宝支付
            double aliPayValue = Double.valueOf(payInfo.aliPayRemain);
            payInfo.isAliPayAvailable = aliPayValue != 0.00 && !(redPacketAmount > aliPayValue);
        }
        if (payInfo.isWxPaySupported) {
            double wxPayValue = Double.valueOf(payInfo.wxPayRemain);
            payInfo.isWxPayAvailable = wxPayValue != 0.00 && !(redPacketAmount > wxPayValue);
        }
    }

    /**
     * 已经绑卡的情况下的选择支付方式的处理(支付类型为零钱、支付宝、微信或者银行卡)
     */
    private void showBindCardDialog(PayInfo payInfo, double redPacketAmount, ArrayList<PayTypeInfo> bankInfoList) {
        // With no stored type, change wins when the balance suffices. Otherwise the first usable
        // listed mode decides: the bank-card entry gives payType 1 even ahead of later wallets,
        // and payType 1 is also the fallback.
        if (RPPreferenceManager.getInstance().getRecentPayType() == -1) {
            if (payInfo.isChangeAvailable) {
                payInfo.payType = 0;
                bankCardWrapper(payInfo, redPacketAmount, bankInfoList);
            } else {
                ArrayList<String> payModeList = payInfo.payModeList;
                if (payModeList.size() > 0) {
                    for (int m = 0; m < payModeList.size(); m++) {
                        String payMode = payModeList.get(m);
                        if (payInfo.isAliPayAvailable && payMode.equals("AliPay")) {
                            payInfo.payType = 3;
                            bankCardWrapper(payInfo, redPacketAmount, bankInfoList);
                            return;
                        } else if (payInfo.isWxPayAvailable && payMode.equals("WxPay")) {
                            payInfo.payType = 4;
                            bankCardWrapper(payInfo, redPacketAmount, bankInfoList);
                            return;
                        } else if (payMode.equals("JdPay")) {
                            payInfo.payType = 1;
                            bankCardWrapper(payInfo, redPacketAmount, bankInfoList);
                            return;
                        }
                    }
                    // No listed method is usable, so the bank card is tried.
                    payInfo.payType = 1;
                    bankCardWrapper(payInfo, redPacketAmount, bankInfoList);
                } else {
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
            // With a stored type, change still wins when possible, then the stored wallet if
            // available; anything else, including a stored 0 or 1, becomes the bank card (1).
            if (payInfo.isChangeAvailable) {
                payInfo.payType = 0;
            } else if (RPPreferenceManager.getInstance().getRecentPayType() == 4 && payInfo.isWxPayAvailable) {
                payInfo.payType = 4;
            } else if (RPPreferenceManager.getInstance().getRecentPayType() == 3 && payInfo.isAliPayAvailable) {
                payInfo.payType = 3;
            } else {
                payInfo.payType = 1;
            }
            bankCardWrapper(payInfo, redPacketAmount, bankInfoList);
        }

    }

    /**
     * 按单日限额标记银行卡的可用状态，记录不足时的最大限额，选出默认银行卡后弹出对应的支付弹窗
     */
    private void bankCardWrapper(PayInfo payInfo, double redPacketAmount, ArrayList<PayTypeInfo> bankInfoList) {
        // Every card is copied into the new list, flagged by whether its singleDayLimit covers the
        // amount, and the first covering card becomes the default. For limits 500, 2000, 5000 and
        // an amount of 1000, the first card is flagged unavailable and raises maxJdAvailable to
        // 500 if it was lower, and the second card is the default.
        ArrayList<PayTypeInfo> payTypeListAvailable = new ArrayList<>();
        PayTypeInfo bankCardInfo;
        int defaultSelectBankPosition = -1;
        int size = bankInfoList.size();
        double singleDayLimit;
        for (int i = 0; i < size; i++) {
            bankCardInfo = bankInfoList.get(i);
            singleDayLimit = Double.valueOf(bankCardInfo.singleDayLimit);
            if (singleDayLimit < redPacketAmount) {
                if (singleDayLimit > payInfo.maxJdAvailable) {
                    payInfo.maxJdAvailable = singleDayLimit;
                }
                bankCardInfo.jdAvailable = false;
            } else {
                bankCardInfo.jdAvailable = true;
                defaultSelectBankPosition = defaultSelectBankPosition == -1 ? i : defaultSelectBankPosition;
            }
            payTypeListAvailable.add(bankCardInfo);
        }
        payInfo.bankInfoList = payTypeListAvailable;

        // For the bank card with no covering card, an available wallet is used instead, otherwise
        // dialog 1003. With a covering card, its phone, bank name, suffix and id are copied into
        // payInfo for the password dialog.
        if (payInfo.payType == 1) {
            if (defaultSelectBankPosition == -1) {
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
                payInfo.phoneNo = bankInfoList.get(defaultSelectBankPosition).phoneNo;
                payInfo.bankName = bankInfoList.get(defaultSelectBankPosition).bankName;
                payInfo.cardSuffix = bankInfoList.get(defaultSelectBankPosition).cardSuffix;
                payInfo.bankCardId = bankInfoList.get(defaultSelectBankPosition).bankCardId;
                mView.showPwdDialog(mRedPacketInfo, payInfo);
            }
        } else {
            // Cards are flagged even here so that the dialog can list them.
            showPayDialog(mRedPacketInfo, payInfo);
        }

    }

    /**
     * 弹出对应的支付弹窗
     *
     * @param redPacketInfo 红包数据的封装
     * @param payInfo       支付信息的封装
     */
    private void showPayDialog(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        // Only 0, 3 and 4 open a dialog; any other payType shows nothing. bankCardWrapper never
        // passes 1 here.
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
