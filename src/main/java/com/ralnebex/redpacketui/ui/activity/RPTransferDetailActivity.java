/*
 * Fills a transfer detail screen from the RedPacketInfo passed as the "red_packet_info" extra. The
 * message direction decides whether the money row and change link appear, and which prefix and
 * success text are used. The amount and time are filled in only when present. The owner-name
 * subtitle and the token presenter work the same way as on the transfer screen: the subtitle is
 * drawn at setup and on onSettingSuccess, and the presenter is released in onDestroy.
 */
package com.ralnebex.redpacketui.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnebex.redpacketsdk.RPTokenCallback;
import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;
import com.ralnebex.redpacketui.R;
import com.ralnebex.redpacketui.ui.base.RPBaseActivity;
import com.ralnebex.redpacketui.widget.RPTitleBar;

/**
 * 转账详情界面
 */

public class RPTransferDetailActivity extends RPBaseActivity {

    @Override
    protected void readIntentExtras(Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.rp_activity_transfer_detail;
    }

    @Override
    protected View getTargetLayout() {
        return null;
    }

    @Override
    protected boolean shouldShowTitleBar() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This releases the token presenter set up by initRPToken in initViews.
        RedPacket.getInstance().detachTokenPresenter();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        RedPacketInfo redPacketInfo = getIntent().getParcelableExtra("red_packet_info");
        LinearLayout rpTransferMoneyLayout = findViewById(R.id.ll_transfer_detail_money);
        TextView rpTransferAddView = findViewById(R.id.tv_transfer_detail_add);
        TextView rpTransferMoneyView = findViewById(R.id.tv_transfer_detail_money);
        TextView rpTransferTimeView = findViewById(R.id.tv_transfer_detail_time);
        TextView rpTransferDetailView = findViewById(R.id.tv_transfer_detail);
        TextView rpTransferChangeView = findViewById(R.id.tv_transfer_detail_change);
        // The direction is matched against the exact, case-sensitive strings "SEND" and "RECEIVE".
        // Any other non-empty value leaves the money row, prefix and detail text as the layout
        // defines them, while an empty value hides the money row.
        if (!TextUtils.isEmpty(redPacketInfo.messageDirect)) {
            if (redPacketInfo.messageDirect.equals("SEND")) {
                rpTransferMoneyLayout.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(redPacketInfo.receiverNickname)) {
                    // On the sending side, a known receiver nickname gives the "￥" prefix and a
                    // message naming the receiver. Otherwise the prefix is "-" and the generic
                    // success text is used.
                    rpTransferAddView.setText("￥");
                    rpTransferDetailView.setText(String.format(getString(R.string.transfer_success_send),
                            redPacketInfo.receiverNickname));
                } else {
                    rpTransferAddView.setText("-");
                    rpTransferDetailView.setText(getString(R.string.transfer_success));
                }
            } else if (redPacketInfo.messageDirect.equals("RECEIVE")) {
                rpTransferMoneyLayout.setVisibility(View.VISIBLE);
                // Both nicknames must be present for the named message, even though only the
                // sender's nickname is formatted into it. If either is missing, the prefix is "+"
                // with the generic text.
                if (!TextUtils.isEmpty(redPacketInfo.senderNickname) && !TextUtils.isEmpty(redPacketInfo
                        .receiverNickname)) {
                    rpTransferAddView.setText("￥");
                    rpTransferDetailView.setText(String.format(getString(R.string.transfer_success_receive),
                            redPacketInfo.senderNickname));
                } else {
                    rpTransferAddView.setText("+");
                    rpTransferDetailView.setText(getString(R.string.transfer_success));
                }
                // Only the receiving side gets a click listener that opens RPChangeActivity. On
                // every other path the change view does nothing when tapped.
                rpTransferChangeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(RPTransferDetailActivity.this, RPChangeActivity.class);
                        startActivity(intent);
                    }
                });
            }
        } else {
            rpTransferMoneyLayout.setVisibility(View.GONE);
        }
        // The amount string is shown exactly as it arrives, with no formatting. When it is empty,
        // the view keeps its layout text.
        if (!TextUtils.isEmpty(redPacketInfo.redPacketAmount)) {
            rpTransferMoneyView.setText(redPacketInfo.redPacketAmount);
        }
        if (!TextUtils.isEmpty(redPacketInfo.transferTime)) {
            // "0" counts as no time, so the row is hidden, the same as for an empty value. Any
            // other string is formatted into transfer_time unchanged.
            if (redPacketInfo.transferTime.equals("0")) {
                rpTransferTimeView.setVisibility(View.GONE);
            } else {
                rpTransferTimeView.setVisibility(View.VISIBLE);
                rpTransferTimeView.setText(String.format(getString(R.string.transfer_time), redPacketInfo
                        .transferTime));
            }
        } else {
            rpTransferTimeView.setVisibility(View.GONE);
        }
        final RPTitleBar titleBar = findViewById(R.id.title_bar_transfer_detail);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RPTransferDetailActivity.this.finish();
            }
        });
        updateSubTitle(titleBar);
        // Only onSettingSuccess acts, by redrawing the subtitle from the owner name that may just
        // have been stored. Token success and errors leave the screen as it is.
        RedPacket.getInstance().initRPToken(new RPTokenCallback() {

            @Override
            public void onSettingSuccess() {
                updateSubTitle(titleBar);
            }

            @Override
            public void onTokenSuccess() {
            }

            @Override
            public void onError(String code, String message) {

            }
        });
    }

    /**
     * Returns early for a null view. The subtitle is shown again whenever a non-empty owner name
     * is stored, even if it was hidden at setup.
     */
    private void updateSubTitle(final RPTitleBar titleBar) {
        if (titleBar == null) {
            return;
        }
        if (TextUtils.isEmpty(RPPreferenceManager.getInstance().getOwnerName())) {
            titleBar.setSubTitleVisibility(View.GONE);
        } else {
            titleBar.setSubTitleVisibility(View.VISIBLE);
            String subTitle = String.format(getString(R.string.subtitle_content), RPPreferenceManager.getInstance()
                    .getOwnerName());
            titleBar.setSubTitle(subTitle);
        }
    }
}
