/*
 * Shared base for the payment dialogs. onCreate reads back the red packet, pay info, type and
 * origin that withArgs stored. onCreateView inflates one common layout and wires cancel, pay-type
 * and confirm clicks to the callback and to the subclass hooks. refreshView redraws the amount,
 * pay type and an empty input, turns confirm back on, then calls onRefresh so the subclass can set
 * the tip and input. Subclasses end a payment with payFailed, which redraws and shows the error,
 * or paySuccess, which closes the dialog and hands the red packet to the callback. The cancel and
 * pay-type clicks and paySuccess call callback directly, so setCallback must be called before the
 * dialog is shown.
 */
package com.ralnebex.redpacketui.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;
import com.ralnebex.redpacketui.R;
import com.ralnebex.redpacketui.callback.PayStatusListener;

/**
 * 支付弹窗的公共部分：参数、金额与支付方式、提示、输入框、取消与确认按钮、支付成功的回调
 */
public abstract class BasePayDialog extends DialogFragment {

    /**
     * 由 H5 页面发起的支付：支付完成后只回传 tradeNo
     */
    public static final int FROM_WEB = 103;

    protected RedPacketInfo redPacketInfo;
    protected PayInfo payInfo;
    /**
     * 弹窗的类型（添加银行卡：0 零钱为零，1 零钱不足）
     */
    protected int type;
    /**
     * 发起支付的场景：102 转账，103 H5 页面
     */
    protected int from;
    protected PayStatusListener callback;
    protected TextView payTypeView;
    protected TextView tipView;
    protected EditText inputView;
    protected Button confirmButton;
    private TextView amountView;

    /**
     * Keeps the four values in the fragment arguments under the keys that onCreate reads, so they
     * survive recreation. Returns the same instance so each newInstance can return the call
     * directly.
     */
    static <T extends BasePayDialog> T withArgs(T dialog, RedPacketInfo redPacketInfo, PayInfo payInfo, int type, int from) {
        Bundle args = new Bundle();
        args.putParcelable("red_packet_info", redPacketInfo);
        args.putSerializable("pay_info", payInfo);
        args.putInt("type", type);
        args.putInt("from", from);
        dialog.setArguments(args);
        return dialog;
    }

    public void setCallback(PayStatusListener callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments from withArgs; without them getArguments() returns null and this
        // line throws.
        redPacketInfo = getArguments().getParcelable("red_packet_info");
        payInfo = (PayInfo) getArguments().getSerializable("pay_info");
        type = getArguments().getInt("type");
        from = getArguments().getInt("from");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rp_dialog_pay, container, false);
        amountView = view.findViewById(R.id.tv_pay_amount);
        payTypeView = view.findViewById(R.id.tv_pay_type);
        tipView = view.findViewById(R.id.tv_pay_tip);
        inputView = view.findViewById(R.id.et_pay_input);
        confirmButton = view.findViewById(R.id.btn_pay_confirm);
        view.findViewById(R.id.btn_pay_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss keeps a click that lands after onSaveInstanceState from
                // throwing. The host is told after the dismiss.
                dismissAllowingStateLoss();
                callback.onDialogCancel();
            }
        });
        payTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only asks the host to show the chooser; this dialog's payInfo changes only when
                // updatePayInfo is called.
                callback.showChangeTypeDialog(redPacketInfo, payInfo);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before onConfirm so a second tap cannot start a second request;
                // refreshView, directly or through payFailed, enables it again.
                confirmButton.setEnabled(false);
                onConfirm(inputView.getText().toString());
            }
        });
        refreshView();
        return view;
    }

    /**
     * 按当前的 payInfo 刷新金额、支付方式和输入框
     */
    public void refreshView() {
        // amountView is set only in onCreateView. A call that comes before the view exists, such
        // as updatePayInfo, therefore only stores state, and onCreateView draws it later.
        if (amountView == null) {
            return;
        }
        amountView.setText(getString(R.string.pay_amount, redPacketInfo.redPacketAmount));
        payTypeView.setText(payTypeName(payInfo));
        // Clearing here means a failed attempt or a step change never leaves an old password or
        // code in the box.
        inputView.setText("");
        confirmButton.setEnabled(true);
        // Runs last so the subclass can override the defaults above; NoPwdPayDialog, for example,
        // disables confirm again.
        onRefresh();
    }

    public void updatePayInfo(PayInfo payInfo) {
        this.payInfo = payInfo;
        refreshView();
    }

    /**
     * 子类按自己的状态设置提示和输入框
     */
    protected abstract void onRefresh();

    protected abstract void onConfirm(String input);

    /**
     * 提示文字，为空时隐藏
     */
    protected void showTip(String tip) {
        tipView.setText(tip);
        tipView.setVisibility(TextUtils.isEmpty(tip) ? View.GONE : View.VISIBLE);
    }

    protected void payFailed(String errorMsg) {
        // Redraw first, because refreshView clears the input and onRefresh may set its own tip;
        // the error tip then goes on top.
        refreshView();
        showTip(errorMsg);
    }

    /**
     * 支付成功：记下支付方式，关闭弹窗，把带 tradeNo（及已发出时的 redPacketId）的 redPacketInfo 交给宿主
     */
    protected void paySuccess(String tradeNo) {
        // Stores the pay type used in RPPreferenceManager before the dialog closes.
        RPPreferenceManager.getInstance().setRecentPayType(payInfo.payType);
        redPacketInfo.tradeNo = tradeNo;
        // The password and captcha are removed before the object goes to the host; tradeNo may be
        // null, as in the change-balance paths.
        redPacketInfo.payPwd = null;
        redPacketInfo.captcha = null;
        dismissAllowingStateLoss();
        callback.notifyPaySuccess(redPacketInfo);
    }

    String payTypeName(PayInfo payInfo) {
        // Codes 0, 1, 3 and 4 get the change, card, Alipay and WeChat labels. Any other value,
        // including 2, which ChangePayTypeDialog uses for a new card, gets the add-card label.
        switch (payInfo.payType) {
            case 0:
                return getString(R.string.pay_change, payInfo.balance);
            case 1:
                return getString(R.string.pay_card, payInfo.bankName, payInfo.cardSuffix);
            case 3:
                return getString(R.string.pay_alipay);
            case 4:
                return getString(R.string.pay_wxpay);
            default:
                return getString(R.string.pay_new_card);
        }
    }
}
