/*
 * Carries a user's payment options. BaseModel.payInfo fills the scalar fields by name with fill
 * and then appends payModeList and bankInfoList, because fill sets only String, int, double and
 * boolean fields. The class is Serializable, so it can be carried as a single object.
 */
package com.ralnebex.redpacketsdk.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 支付信息：零钱、限额、银行卡及支付宝/微信的状态
 */
public class PayInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 零钱余额
     */
    public double balance;
    /**
     * 小额免密剩余额度
     */
    public double remain;
    /**
     * 单笔剩余额度
     */
    public double singleRemain;
    /**
     * 剩余转账额度
     */
    public double transferRemain;
    public double maxJdAvailable;
    /**
     * These two remaining amounts are strings, unlike the double limits above, so fill copies them
     * as text.
     */
    public String aliPayRemain;
    public String wxPayRemain;
    public boolean hasPwd;
    public boolean isBindCard;
    public boolean isAliPaySupported;
    public boolean isAliPayAvailable;
    public boolean isWxPaySupported;
    public boolean isWxPayAvailable;
    public boolean isChangeSupported;
    public boolean isChangeAvailable;
    public boolean isShowNoPwdPrompt;
    public boolean isRecharge;
    public boolean isTransfer;
    /**
     * 0 零钱，1 银行卡，2 新卡，3 支付宝，4 微信
     */
    public int payType;
    /**
     * Created empty rather than null so BaseModel.payInfo can append to them directly; fill leaves
     * both untouched.
     */
    public ArrayList<String> payModeList = new ArrayList<>();
    public ArrayList<PayTypeInfo> bankInfoList = new ArrayList<>();
    // 默认银行卡
    public String bankCardId;
    public String bankName;
    public String cardSuffix;
    public String phoneNo;
}
