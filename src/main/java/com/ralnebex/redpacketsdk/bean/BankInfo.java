/*
 * Holds card binding, identity, payment password and card payment data as plain strings; each step
 * reads only the fields it needs.
 */
package com.ralnebex.redpacketsdk.bean;

/**
 * 绑卡、实名认证、设置密码及银行卡支付的数据
 */
public class BankInfo {
    public String realName;
    public String IDNo;
    public String cardNo;
    public String phoneNo;
    public String bankName;
    public String bankCardId;
    public String smsToken;
    public String captcha;
    public String payPwd;
    /**
     * 银行卡支付的金额
     */
    public String amount;
    public String billRef;
}
