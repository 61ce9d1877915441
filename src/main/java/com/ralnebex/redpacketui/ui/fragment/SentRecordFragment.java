/*
 * Shows the list of sent red packets by reusing RecordFragment's list flow, giving it the sent
 * record type and two text lines for each packet.
 */
package com.ralnebex.redpacketui.ui.fragment;

import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.model.impl.RecordModel;
import com.ralnebex.redpacketui.R;

/**
 * 发出的红包
 */
public class SentRecordFragment extends RecordFragment {

    public static SentRecordFragment newInstance(String nickname, String avatarUrl) {
        return withUser(new SentRecordFragment(), nickname, avatarUrl);
    }

    @Override
    protected int getRecordType() {
        return RecordModel.RECORD_TYPE_SENT;
    }

    @Override
    protected String[] getItemText(RedPacketInfo info) {
        // The first line is the amount. The second joins the taken and total counts and then the
        // date, with two spaces between them.
        return new String[]{getString(R.string.pay_amount, info.redPacketAmount),
                getString(R.string.record_taken, info.takenCount, info.totalCount) + "  " + info.date};
    }
}
