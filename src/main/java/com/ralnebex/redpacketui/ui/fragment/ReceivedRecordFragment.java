/*
 * Received red packets: loads the received record type and shows each row as the sender's nickname
 * above the amount and date, which are joined by two spaces.
 */
package com.ralnebex.redpacketui.ui.fragment;

import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.model.impl.RecordModel;
import com.ralnebex.redpacketui.R;

/**
 * 收到的红包
 */
public class ReceivedRecordFragment extends RecordFragment {

    public static ReceivedRecordFragment newInstance(String nickname, String avatarUrl) {
        return withUser(new ReceivedRecordFragment(), nickname, avatarUrl);
    }

    @Override
    protected int getRecordType() {
        return RecordModel.RECORD_TYPE_RECEIVED;
    }

    @Override
    protected String[] getItemText(RedPacketInfo info) {
        return new String[]{info.senderNickname, getString(R.string.pay_amount, info.redPacketAmount) + "  " + info.date};
    }
}
