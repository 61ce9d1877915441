/*
 * Sets the pay password using the smsToken held in the BankInfo, sends the password through pwd
 * and reports the result to a single listener. updateSetting posts a flag without a callback.
 */
package com.ralnebex.redpacketsdk.model.impl;

import com.ralnebex.redpacketsdk.bean.BankInfo;

/**
 * 设置或修改支付密码（凭绑卡校验得到的 smsToken）
 */
public class SetPayPwdModel extends BaseModel {

    public interface SetPayPwdListener {
        void onPayPwdSuccess(String dontUse);

        void onPayPwdError(String errorCode, String errorMsg);
    }

    private SetPayPwdListener mListener;

    public void setListener(SetPayPwdListener listener) {
        mListener = listener;
    }

    public void setPayPwd(BankInfo bankInfo) {
        // bankInfo.smsToken must already be filled in before this call.
        request("pwd/set", body(null, "smsToken", bankInfo.smsToken, "payPwd", pwd(bankInfo.payPwd)),
                result -> mListener.onPayPwdSuccess(result.toString()), (code, msg) -> mListener.onPayPwdError(code, msg));
    }

    public void updateSetting() {
        post("setting/update", body(null, "sha256", true));
    }
}
