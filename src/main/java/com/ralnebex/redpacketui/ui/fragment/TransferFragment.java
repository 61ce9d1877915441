/*
 * Runs one transfer: it checks the amount entered, lets the presenter choose a pay dialog through
 * the SendPacketContract.View callbacks, and, once payment succeeds, finishes the host activity
 * with the updated RedPacketInfo as its result. The transfer button is disabled while a request is
 * pending, and showError or showPayDialog enable it again. The payDialog field tracks one pay
 * dialog at a time. The pay-type chooser opens on top of it and reports back through the
 * ChangeListener callbacks. The presenter is attached in onCreateView and detached in
 * onDestroyView.
 */
package com.ralnebex.redpacketui.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.SendPacketContract;
import com.ralnebex.redpacketsdk.presenter.impl.SendPacketPresenter;
import com.ralnebex.redpacketui.R;
import com.ralnebex.redpacketui.callback.PayErrorListener;
import com.ralnebex.redpacketui.ui.dialog.AddCardPayDialog;
import com.ralnebex.redpacketui.ui.dialog.BasePayDialog;
import com.ralnebex.redpacketui.ui.dialog.ChangePayTypeDialog;
import com.ralnebex.redpacketui.ui.dialog.NoPwdPayDialog;
import com.ralnebex.redpacketui.ui.dialog.PayTipDialog;
import com.ralnebex.redpacketui.ui.dialog.PwdPayDialog;

/**
 * 转账：输入金额，选择支付方式并支付，转账发出后作为界面的结果交还宿主
 */
public class TransferFragment extends Fragment implements SendPacketContract.View, ChangePayTypeDialog.ChangeListener,
        PayErrorListener {

    /**
     * Origin code handed to the password, no-password and add-card pay dialogs this fragment
     * opens.
     */
    private static final int FROM_TRANSFER = 102;
    /**
     * Tag under which showPayDialog adds each pay dialog.
     */
    private static final String DIALOG_TAG = "RP_PACKET_DIALOG_TAG";

    /**
     * Read from the arguments in onCreateView. The amount, the cleared ids and the final
     * redPacketId are written into this same object, which becomes the activity result.
     */
    private RedPacketInfo redPacketInfo;
    private SendPacketPresenter presenter;
    private EditText amountView;
    private View transferButton;
    /**
     * The pay dialog currently shown. It is null until the first one opens, and showPayDialog
     * dismisses and replaces it.
     */
    private DialogFragment payDialog;

    public static TransferFragment newInstance(RedPacketInfo redPacketInfo) {
        Bundle args = new Bundle();
        args.putParcelable("red_packet_info", redPacketInfo);
        TransferFragment fragment = new TransferFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        redPacketInfo = getArguments().getParcelable("red_packet_info");
        View view = inflater.inflate(R.layout.rp_fragment_transfer, container, false);
        ((TextView) view.findViewById(R.id.tv_transfer_receiver)).setText(getString(R.string.transfer_to, redPacketInfo.receiverNickname));
        amountView = view.findViewById(R.id.et_transfer_amount);
        transferButton = view.findViewById(R.id.btn_transfer);
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transfer();
            }
        });
        presenter = new SendPacketPresenter();
        presenter.attach(this);
        return view;
    }

    private void transfer() {
        // Empty or non-numeric text makes parseDouble throw, and a zero or negative value is
        // turned into the same exception, so "", "abc" and "0.00" all end in the amount error
        // toast.
        String amount = amountView.getText().toString().trim();
        try {
            if (Double.parseDouble(amount) <= 0) {
                throw new NumberFormatException(amount);
            }
        } catch (NumberFormatException e) {
            showError(getString(R.string.error_amount));
            return;
        }
        // Disabled so a second tap cannot start another request. showError and showPayDialog
        // enable it again.
        transferButton.setEnabled(false);
        redPacketInfo.redPacketAmount = amount;
        // Ids left from an earlier attempt are cleared because notifyPaySuccess checks redPacketId
        // for null to decide whether the transfer still has to be sent.
        redPacketInfo.redPacketId = null;
        redPacketInfo.tradeNo = null;
        presenter.getTransferInfo(redPacketInfo);
    }

    private void showError(String errorMsg) {
        transferButton.setEnabled(true);
        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 同一时间只显示一个支付弹窗
     */
    private void showPayDialog(DialogFragment dialog) {
        // Re-enabled so the user can try again after closing the dialog.
        transferButton.setEnabled(true);
        // Dismissing the previous dialog keeps a single pay dialog on screen.
        if (payDialog != null) {
            payDialog.dismissAllowingStateLoss();
        }
        payDialog = dialog;
        if (dialog instanceof BasePayDialog) {
            ((BasePayDialog) dialog).setCallback(this);
        }
        // Committing with state loss allowed lets this run even when a presenter callback arrives
        // after the activity has saved its state.
        getFragmentManager().beginTransaction().add(dialog, DIALOG_TAG).commitAllowingStateLoss();
    }

    @Override
    public void showPayTipDialog(int tipType, PayInfo payInfo) {
        showPayDialog(PayTipDialog.newInstance(tipType, payInfo));
    }

    @Override
    public void showPwdDialog(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        showPayDialog(PwdPayDialog.newInstance(redPacketInfo, payInfo, FROM_TRANSFER));
    }

    @Override
    public void showNoPwdDialog(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        showPayDialog(NoPwdPayDialog.newInstance(redPacketInfo, payInfo, FROM_TRANSFER));
    }

    @Override
    public void showAddCardPayDialog(RedPacketInfo redPacketInfo, PayInfo payInfo, int type) {
        showPayDialog(AddCardPayDialog.newInstance(redPacketInfo, payInfo, type, FROM_TRANSFER));
    }

    @Override
    public void showChangeTypeDialog(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        // Not stored in payDialog, so the pay dialog underneath stays until onPayTypeSwitched
        // replaces or dismisses it.
        ChangePayTypeDialog dialog = ChangePayTypeDialog.newInstance(redPacketInfo, payInfo);
        dialog.setCallback(this);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * 换了支付方式或刷新了支付信息：新卡由更换支付方式的弹窗打开，其余按支付方式和是否设置了密码选择弹窗
     */
    @Override
    public void onPayTypeSwitched(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        // A payType of 2 only closes the tracked pay dialog and opens nothing new here.
        if (payInfo.payType == 2) {
            payDialog.dismissAllowingStateLoss();
        } else if (payInfo.payType == 1 || payInfo.payType == 0 && payInfo.hasPwd) {
            // 同 RPWebViewActivity.dispatchPayType：银行卡总用密码弹窗，零钱在设置了密码时用
            showPwdDialog(redPacketInfo, payInfo);
        } else {
            showNoPwdDialog(redPacketInfo, payInfo);
        }
    }

    /**
     * Refreshed pay info is dispatched exactly as a switch is.
     */
    @Override
    public void onPayTypeRefreshed(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        onPayTypeSwitched(redPacketInfo, payInfo);
    }

    @Override
    public void onPwdPaySelected(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        showPwdDialog(redPacketInfo, payInfo);
    }

    /**
     * 零钱密码支付时转账已发出；银行卡、钱包支付带 tradeNo，零钱免密什么都不带，由这里发出转账
     */
    @Override
    public void notifyPaySuccess(RedPacketInfo redPacketInfo) {
        // Because transfer() cleared the id, a payment that reports no redPacketId has the
        // presenter send the transfer. A payment that already carries an id goes straight to the
        // result.
        if (redPacketInfo.redPacketId == null) {
            presenter.sendTransferPacket(redPacketInfo);
        } else {
            sendTransferToChat(redPacketInfo.redPacketId);
        }
    }

    @Override
    public void sendTransferToChat(String redPacketId) {
        // The id is stored on this fragment's own RedPacketInfo, not on the dialog's bean. The
        // result uses the same "red_packet_info" key as the arguments.
        redPacketInfo.redPacketId = redPacketId;
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("red_packet_info", redPacketInfo));
        getActivity().finish();
    }

    /**
     * Cancelling leaves the amount as it is, and the button was already re-enabled when the dialog
     * opened.
     */
    @Override
    public void onDialogCancel() {
    }

    @Override
    public void onPayCancelled(int payTypeCancelled, PayInfo payInfo) {
    }

    @Override
    public void showPayInfoError(String errorCode, String errorMsg) {
        // Each error callback ends in showError, which re-enables the button before showing the
        // toast.
        showError(errorMsg);
    }

    @Override
    public void sendTransferError(int type, String errorMsg) {
        showError(errorMsg);
    }

    @Override
    public void sendPacketError(int type, String errorMsg) {
        showError(errorMsg);
    }

    @Override
    public void showPayPwdErrorDialog(int type, String errorMsg) {
        showError(errorMsg);
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        showError(errorMessage);
    }

    @Override
    public void showDeviceSmsDialog(String mobile, String smsHead) {
    }

    @Override
    public void sendPacketToChat(String redPacketId) {
    }

    @Override
    public void onPreparePaymentSuccess(String tradeNo, String orderHeader) {
    }

    @Override
    public void onUserUnauthorized(String authInfo) {
    }

    @Override
    public void onUploadAuthInfoSuccess() {
    }

    @Override
    public void onSendPacketSuccess(String redPacketId) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the presenter created in onCreateView, so a recreated view attaches a new one.
        presenter.detach(true);
    }
}
