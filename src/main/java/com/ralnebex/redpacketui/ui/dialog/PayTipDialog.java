/*
 * Shows a one-button alert whose text depends on the tip code. 1003 and 1006 use fixed strings;
 * any other code uses the limit text, filled with transferRemain when payInfo.isTransfer is set
 * and singleRemain otherwise. Code and pay info travel in the arguments, so they survive
 * recreation.
 */
package com.ralnebex.redpacketui.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketui.R;

/**
 * 支付提示：1003 银行卡限额不足，1005 超过单笔（转账）限额，1006 今日额度已用完
 */
public class PayTipDialog extends DialogFragment {

    public static PayTipDialog newInstance(int tipType, PayInfo payInfo) {
        Bundle args = new Bundle();
        args.putInt("tip_type", tipType);
        args.putSerializable("pay_info", payInfo);
        PayTipDialog dialog = new PayTipDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PayInfo payInfo = (PayInfo) getArguments().getSerializable("pay_info");
        int tipType = getArguments().getInt("tip_type");
        String tip = tipType == 1003 ? getString(R.string.tip_1003) : tipType == 1006 ? getString(R.string.tip_1006)
                : getString(R.string.tip_1005, payInfo.isTransfer ? payInfo.transferRemain : payInfo.singleRemain);
        // A null listener on the positive button only dismisses the alert.
        return new AlertDialog.Builder(getActivity()).setMessage(tip).setPositiveButton(R.string.btn_ok, null).create();
    }
}
