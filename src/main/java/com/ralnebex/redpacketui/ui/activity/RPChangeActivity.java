/*
 * Shows the user's change balance. On creation it sets up its own title bar, then asks
 * InvokeNativePayModel for the pay info and writes the returned balance into the balance text
 * view. The activity registers itself as the model's listener, so results arrive through
 * onPayInfoSuccess and onPayInfoError. An error opens a retry dialog that starts the load again,
 * and the model is released in onDestroy.
 */
package com.ralnebex.redpacketui.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.model.impl.InvokeNativePayModel;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;
import com.ralnebex.redpacketui.R;
import com.ralnebex.redpacketui.ui.base.RPBaseActivity;
import com.ralnebex.redpacketui.widget.RPTitleBar;

/**
 * 零钱界面：零钱余额及零钱明细入口
 */
public class RPChangeActivity extends RPBaseActivity implements InvokeNativePayModel.InvokeNativePayListener {

    private InvokeNativePayModel payModel;

    @Override
    protected void readIntentExtras(Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.rp_activity_change;
    }

    @Override
    protected View getTargetLayout() {
        return findViewById(R.id.target_layout);
    }

    @Override
    protected boolean shouldShowTitleBar() {
        // Returns false so the base class removes the window's own title, since this layout draws
        // its own RPTitleBar.
        return false;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        RPTitleBar titleBar = findViewById(R.id.title_bar);
        String ownerName = RPPreferenceManager.getInstance().getOwnerName();
        // Only the subtitle's visibility depends on the stored owner name; its text is formatted
        // with that name either way.
        titleBar.setSubTitleVisibility(TextUtils.isEmpty(ownerName) ? View.GONE : View.VISIBLE);
        titleBar.setSubTitle(getString(R.string.subtitle_content, ownerName));
        titleBar.setRightTextLayoutVisibility(View.VISIBLE);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightTextLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, RPWebViewActivity.class).putExtra("webview_from", 1006));
            }
        });
        // The listener is set before loadBalance runs, so the first pay-info result already has a
        // receiver.
        payModel = new InvokeNativePayModel();
        payModel.setListener(this);
        loadBalance();
    }

    private void loadBalance() {
        // The spinner covers target_layout until a result arrives; on error, showDialog hides it.
        showLoading();
        payModel.getPayInfo();
    }

    @Override
    public void onPayInfoSuccess(PayInfo payInfo) {
        hideLoading();
        ((TextView) findViewById(R.id.tv_change_balance)).setText(getString(R.string.change_balance, payInfo.balance));
    }

    @Override
    public void onPayInfoError(String errorCode, String errorMessage) {
        // A cancelable retry dialog. An empty message falls back to the base class's network-error
        // text, and retry runs loadBalance again with a fresh spinner.
        showDialog(true, errorMessage, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBalance();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the model created in initViews.
        payModel.release();
    }
}
