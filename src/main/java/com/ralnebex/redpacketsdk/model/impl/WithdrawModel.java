/*
 * Sends a withdrawal of the amount to accountNo, with the password passed through pwd. It reports
 * either the reply's string form or the error to a single listener.
 */
package com.ralnebex.redpacketsdk.model.impl;

/**
 * 零钱提现到账户
 */
public class WithdrawModel extends BaseModel {

    public interface WithdrawListener {
        void onWithdrawSuccess(String dontUse);

        void onWithdrawError(String errorCode, String errorMsg);
    }

    private WithdrawListener mListener;

    public void setListener(WithdrawListener listener) {
        mListener = listener;
    }

    public void withdrawToAccount(String amount, String password, String accountNo) {
        // The amount is sent as the given string and is not parsed here.
        request("withdraw", body(null, "amount", amount, "payPwd", pwd(password), "accountNo", accountNo),
                result -> mListener.onWithdrawSuccess(result.toString()), (code, msg) -> mListener.onWithdrawError(code, msg));
    }
}
