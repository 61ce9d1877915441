/*
 * Base activity that fixes the creation order for its subclasses and offers shared loading, retry
 * and error UI. onCreate first decides whether to drop the window title, then calls
 * readIntentExtras, inflates getLayoutId and calls initViews. Subclasses can therefore read their
 * extras before any view exists and look up views in initViews. A single ProgressBar is added
 * lazily to the subclass's target layout and toggled by showLoading and hideLoading. The dialog
 * and toast helpers hide it first.
 */
package com.ralnebex.redpacketui.ui.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralnebex.redpacketsdk.utils.FileUtil;
import com.ralnebex.redpacketui.R;

/**
 * 红包界面的基类：读取参数、加载布局、初始化视图，以及加载中、重试和错误提示
 */
public abstract class RPBaseActivity extends FragmentActivity {

    /**
     * Set to this activity at the start of onCreate, so subclass code can use it from
     * readIntentExtras on.
     */
    protected Context context;
    /**
     * Created on the first showLoading whose target is a ViewGroup, then reused; null until then.
     */
    private ProgressBar loadingView;

    /**
     * 读取 Intent 中的参数，在布局加载之前调用
     */
    protected abstract void readIntentExtras(Bundle savedInstanceState);

    protected abstract int getLayoutId();

    /**
     * 加载中状态覆盖的布局，没有时返回 null
     */
    protected abstract View getTargetLayout();

    protected abstract void initViews(Bundle savedInstanceState);

    /**
     * 是否显示窗口自带的标题栏
     */
    protected abstract boolean shouldShowTitleBar();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // requestWindowFeature must run before setContentView, or Android throws, which is why
        // this check comes before the layout is inflated.
        if (!shouldShowTitleBar()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        readIntentExtras(savedInstanceState);
        setContentView(getLayoutId());
        initViews(savedInstanceState);
    }

    /**
     * 在 getTargetLayout() 之上显示加载中
     */
    public void showLoading() {
        View target = getTargetLayout();
        // The spinner is added once and only into a ViewGroup, centered by gravity when the target
        // is a FrameLayout. With a null or non-group target, no spinner is ever shown.
        if (loadingView == null && target instanceof ViewGroup) {
            loadingView = new ProgressBar(this);
            ((ViewGroup) target).addView(loadingView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // Guards the case where no spinner could be created.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * 重试提示框，点击按钮时执行 listener；message 为空时显示网络错误的提示
     */
    public void showDialog(boolean cancelable, String message, final View.OnClickListener listener) {
        // Hides the spinner so it does not stay visible behind the dialog.
        hideLoading();
        new AlertDialog.Builder(this)
                .setCancelable(cancelable)
                .setMessage(TextUtils.isEmpty(message) ? getString(R.string.error_network) : message)
                .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands the dialog's positive button to the listener as its View. The
                        // AlertDialog dismisses itself after the click. The listener must be
                        // non-null, because it is called on every tap.
                        listener.onClick(((AlertDialog) dialog).getButton(which));
                    }
                }).show();
    }

    public void showErrorMsg(String message) {
        hideLoading();
        // Like showDialog, this hides the spinner before showing the short toast.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 关闭前上传到期的错误日志
     */
    protected void beforeClose() {
        // Passes the current time in milliseconds to FileUtil's upload check.
        FileUtil.getInstance().checkUpload(System.currentTimeMillis());
    }
}
