/*
 * One bound card in PayInfo.bankInfoList, filled by BaseModel.payInfo from each element of the
 * answer's "bankInfoList" array.
 */
package com.ralnebex.redpacketsdk.bean;

import java.io.Serializable;

/**
 * 已绑定的银行卡
 */
public class PayTypeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String bankCardId;
    public String bankName;
    public String cardSuffix;
    public String phoneNo;
    /**
     * 单日限额
     */
    public String singleDayLimit;
    /**
     * 单日限额是否满足本次支付金额
     */
    public boolean jdAvailable;
}
