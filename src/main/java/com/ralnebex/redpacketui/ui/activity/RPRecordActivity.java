/*
 * Shows the current user's red packet records in one fragment container and switches it between
 * the received and sent lists through a popup opened from the title bar's right text. initViews
 * reads the current user once from the SDK and hands the nickname and avatar to each list fragment
 * it creates. The popup and its vertical offset are built on the first tap and then reused, so the
 * offset reflects where the title bar was at that first tap. showProgress and hideProgress toggle
 * a shared progress bar between VISIBLE and GONE.
 */
package com.ralnebex.redpacketui.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;
import com.ralnebex.redpacketui.R;
import com.ralnebex.redpacketui.ui.fragment.ReceivedRecordFragment;
import com.ralnebex.redpacketui.ui.fragment.SentRecordFragment;
import com.ralnebex.redpacketui.ui.base.RPBaseActivity;
import com.ralnebex.redpacketui.widget.RPTitleBar;
import com.ralnebex.redpacketui.widget.RecordTypePopup;

/**
 * 红包记录界面
 */

public class RPRecordActivity extends RPBaseActivity {

    private ProgressBar progressBar;
    /**
     * Stays null until the first tap on the title bar's right text, then holds the one popup
     * reused for later taps.
     */
    private RecordTypePopup recordTypePopup;
    /**
     * Screen y of the title bar's bottom edge, computed once when the popup is created.
     */
    private int popupOffsetY;

    @Override
    protected void readIntentExtras(Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.rp_activity_record;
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
    protected void initViews(Bundle savedInstanceState) {
        // The nickname and avatar are read once here and captured as finals by the popup listener,
        // so every fragment created on this screen gets the same values.
        RedPacketInfo redPacketInfo = RedPacket.getInstance().getRPInitRedPacketCallback().initCurrentUserSync();
        final String nickname = redPacketInfo.currentNickname;
        final String avatarUrl = redPacketInfo.currentAvatarUrl;
        final RPTitleBar titleBar = findViewById(R.id.title_bar);
        // Converts 7dp to pixels at the current density, e.g. 7 × 3.0 = 21px, and 7 × 2.625 =
        // 18.375, which the cast truncates to 18. It serves as both the inset from the right edge
        // and the gap below the title bar.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, context.getResources().getDisplayMetrics());
        progressBar = findViewById(R.id.progressBar);
        // With no stored owner name the subtitle is hidden; otherwise the name is formatted into
        // subtitle_content.
        if (TextUtils.isEmpty(RPPreferenceManager.getInstance().getOwnerName())) {
            titleBar.setSubTitleVisibility(View.GONE);
        } else {
            String subTitle = String.format(getString(R.string.subtitle_content), RPPreferenceManager.getInstance().getOwnerName());
            titleBar.setSubTitle(subTitle);
        }
        titleBar.setRightImageLayoutVisibility(View.GONE);
        titleBar.setRightTextLayoutVisibility(View.VISIBLE);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RPRecordActivity.this.finish();
            }
        });
        titleBar.setRightTextLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordTypePopup == null) {
                    recordTypePopup = new RecordTypePopup(context, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.tv_choose_send) {
                                titleBar.setTitle(context.getString(R.string.money_send_text));
                                // replace swaps out whichever list is showing. No back stack entry
                                // is added, so the back key leaves the screen instead of undoing
                                // the switch.
                                getSupportFragmentManager().beginTransaction().replace(R.id.record_fragment_container,
                                        SentRecordFragment.newInstance(nickname, avatarUrl)).commit();
                            } else if (v.getId() == R.id.tv_choose_received) {
                                titleBar.setTitle(context.getString(R.string.money_received_text));
                                getSupportFragmentManager().beginTransaction().replace(R.id.record_fragment_container,
                                        ReceivedRecordFragment.newInstance(nickname, avatarUrl)).commit();
                            }
                            // The popup is dismissed after every click it reports, even one whose
                            // id matches neither choice.
                            recordTypePopup.dismiss();
                        }
                    });
                    int[] location = new int[2];
                    titleBar.getLocationOnScreen(location);
                    // location[1] is the top of the title bar on screen, so adding its height
                    // gives its bottom edge. For example, top 75 and height 144 give 219, and the
                    // popup then appears at 219 + 21 = 240 with a 21px margin.
                    popupOffsetY = location[1] + titleBar.getHeight();
                }
                // With RIGHT gravity the x offset counts from the right edge, so the popup sits
                // one margin in from the right, just below the title bar.
                recordTypePopup.showAtLocation(titleBar, Gravity.TOP | Gravity.RIGHT, margin, popupOffsetY
                        + margin);
            }
        });
        // Received records are the default list, and add is used because the container starts
        // empty. A recreated screen keeps the list the fragment manager restored, and its title.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.record_fragment_container,
                    ReceivedRecordFragment.newInstance(nickname, avatarUrl)).commit();
        } else if (getSupportFragmentManager().findFragmentById(R.id.record_fragment_container) instanceof SentRecordFragment) {
            titleBar.setTitle(context.getString(R.string.money_send_text));
        }
    }

    /**
     * Acts only when the bar is VISIBLE, so repeated calls are harmless.
     */
    public void hideProgress() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the bar is GONE, so a bar set to INVISIBLE elsewhere stays invisible.
     */
    public void showProgress() {
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
