/*
 * Hosts a transfer fragment built from the RedPacketInfo passed as the "red_packet_info" intent
 * extra, and keeps the title bar subtitle in step with the stored owner name. The subtitle is
 * drawn from preferences during setup and drawn again when the token request reports
 * onSettingSuccess. The token presenter registered at that point is detached in onDestroy.
 */
package com.ralnebex.redpacketui.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ralnebex.redpacketsdk.RPTokenCallback;
import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;
import com.ralnebex.redpacketui.R;
import com.ralnebex.redpacketui.ui.fragment.TransferFragment;
import com.ralnebex.redpacketui.ui.base.RPBaseActivity;
import com.ralnebex.redpacketui.widget.RPTitleBar;

/**
 * 转账界面
 */

public class RPTransferActivity extends RPBaseActivity {

    @Override
    protected void readIntentExtras(Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.rp_activity_transfer;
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
        // This pairs with the initRPToken call in initViews, so the token callback is released
        // along with the activity.
        RedPacket.getInstance().detachTokenPresenter();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Callers must put the Parcelable under this exact key. Without it the activity throws
        // during setup and never shows.
        RedPacketInfo redPacketInfo = getIntent().getParcelableExtra("red_packet_info");
        if (redPacketInfo == null) {
            throw new IllegalArgumentException("RedPacketInfo can not be null");
        } else {
            // A recreated screen keeps the transfer fragment the fragment manager restored.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.transfer_fragment_container,
                        TransferFragment.newInstance(redPacketInfo)).commit();
            }
            final RPTitleBar titleBar = findViewById(R.id.transfer_title_bar);
            titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RPTransferActivity.this.finish();
                }
            });
            // Shows whatever owner name preferences already hold, before the token request below
            // can update it.
            updateSubTitle(titleBar);
            // Only onSettingSuccess has an effect. Token success and errors are ignored, so on
            // failure the subtitle keeps the value drawn at setup.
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
    }

    /**
     * The null check makes a missing view a no-op. Setting VISIBLE explicitly lets a subtitle
     * hidden by an earlier empty name reappear once the settings callback has stored a name.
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
