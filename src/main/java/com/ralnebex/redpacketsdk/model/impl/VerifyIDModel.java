/*
 * Checks a real name and ID number on "id/verify" and reads the verified identity from "id/info".
 * Both results go through a single listener.
 */
package com.ralnebex.redpacketsdk.model.impl;

import com.ralnebex.redpacketsdk.bean.BankInfo;

/**
 * 实名认证：校验姓名、身份证号，读取已认证的身份信息
 */
public class VerifyIDModel extends BaseModel {

    public interface VerifyIDListener {
        void onVerifyIDSuccess(String userName);

        void onVerifyIDError(String errorCode, String errorMsg);

        void onIDCardInfoSuccess(BankInfo bankInfo);

        void onIDCardInfoError(String errorCode, String errorMsg);
    }

    private VerifyIDListener mListener;

    public void setListener(VerifyIDListener listener) {
        mListener = listener;
    }

    public void verifyID(String realName, String IDNo) {
        // The success callback receives the reply's "userName", not the name that was submitted.
        request("id/verify", body(null, "realName", realName, "IDNo", IDNo), result -> mListener.onVerifyIDSuccess(result.getString("userName")),
                (code, msg) -> mListener.onVerifyIDError(code, msg));
    }

    public void getIDCardInfo() {
        // Each reply fills a new BankInfo, so nothing from earlier results carries over.
        request("id/info", body(null), result -> mListener.onIDCardInfoSuccess(fill(new BankInfo(), result)),
                (code, msg) -> mListener.onIDCardInfoError(code, msg));
    }
}
