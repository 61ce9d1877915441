/*
 * Builds a plain list dialog of payment choices from payInfo. On a tap it writes the chosen type,
 * and the card fields when a card is chosen, into payInfo and reports it to the callback, which
 * must implement ChangeListener. Three lists filled in step by add hold, at the same index, the
 * pay type code, the card or null, and the label, so the tapped index picks from all three.
 * Arguments and callback come from BasePayDialog, but there is no content view and the confirm and
 * refresh hooks do nothing.
 */
package com.ralnebex.redpacketui.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.PayTypeInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketui.R;
import com.ralnebex.redpacketui.callback.PayStatusListener;

import java.util.ArrayList;

/**
 * 更换支付方式：零钱、可用的银行卡、支付宝、微信、添加新卡
 */
public class ChangePayTypeDialog extends BasePayDialog {

    /**
     * 选择了支付方式；callback 须实现此接口
     */
    public interface ChangeListener extends PayStatusListener {
        void onPayTypeSwitched(RedPacketInfo redPacketInfo, PayInfo payInfo);
    }

    /**
     * payTypes, cards and names always grow together through add, so index i in each describes the
     * same row.
     */
    private final ArrayList<Integer> payTypes = new ArrayList<>();
    private final ArrayList<PayTypeInfo> cards = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();

    public static ChangePayTypeDialog newInstance(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        return withArgs(new ChangePayTypeDialog(), redPacketInfo, payInfo, 0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no content view the AlertDialog from onCreateDialog is the whole UI; the base views
        // stay null, so refreshView returns at once.
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        double amount = Double.valueOf(redPacketInfo.redPacketAmount);
        if (payInfo.isChangeSupported && payInfo.isChangeAvailable) {
            add(0, null, getString(R.string.pay_change, payInfo.balance));
        }
        for (PayTypeInfo card : payInfo.bankInfoList) {
            // A card is listed only if its single-day limit covers the amount, compared as
            // doubles. For amount "200.00", a card with limit "500" is shown and one with "100" is
            // left out.
            if (Double.valueOf(card.singleDayLimit) >= amount) {
                add(1, card, getString(R.string.pay_card, card.bankName, card.cardSuffix));
            }
        }
        if (payInfo.isAliPayAvailable) {
            add(3, null, getString(R.string.pay_alipay));
        }
        if (payInfo.isWxPayAvailable) {
            add(4, null, getString(R.string.pay_wxpay));
        }
        // Add-new-card (type 2) is always added last, so the list is never empty.
        add(2, null, getString(R.string.pay_new_card));
        return new AlertDialog.Builder(getActivity()).setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                choose(payTypes.get(which), cards.get(which));
            }
        }).create();
    }

    private void add(int payType, PayTypeInfo card, String name) {
        payTypes.add(payType);
        cards.add(card);
        names.add(name);
    }

    private void choose(int payType, PayTypeInfo card) {
        // Throws ClassCastException if the callback does not implement ChangeListener.
        ChangeListener listener = (ChangeListener) callback;
        payInfo.payType = payType;
        // Only card rows carry a card. Other choices leave any earlier card fields in payInfo
        // untouched.
        if (card != null) {
            payInfo.bankCardId = card.bankCardId;
            payInfo.bankName = card.bankName;
            payInfo.cardSuffix = card.cardSuffix;
            payInfo.phoneNo = card.phoneNo;
        }
        // Change (0) or card (1) with a password set goes to the host's password path and returns
        // early; neither onPayTypeSwitched nor the add-card dialog follows.
        if (payType <= 1 && payInfo.hasPwd) {
            listener.onPwdPaySelected(redPacketInfo, payInfo);
            return;
        }
        listener.onPayTypeSwitched(redPacketInfo, payInfo);
        if (payType == 2) {
            // Opens the add-card dialog with type -1, the same origin and the same callback, added
            // under this dialog's tag.
            AddCardPayDialog addCardDialog = AddCardPayDialog.newInstance(redPacketInfo, payInfo, -1, from);
            addCardDialog.setCallback(callback);
            getFragmentManager().beginTransaction().add(addCardDialog, getTag()).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onRefresh() {
    }

    @Override
    protected void onConfirm(String input) {
    }
}
