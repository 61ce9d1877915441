/*
 * Hosts a WebView that shows one service page picked by an intent code, and bridges that page to a
 * native pay flow. Page JavaScript reaches this activity through a JsInterfaceBridge. startPay
 * posts a message to a handler that builds the pay presenter, and the presenter answers through
 * the View methods that open tip, password, no-password, add-card or change-type dialogs. Pay-type
 * switches and refreshes go through dispatchPayType, which reuses, shows, hides or dismisses the
 * two cached pay dialogs. The trade result is sent back to the page by a JavaScript call, and
 * navigation that leaves the start page's scheme and host is passed to other apps.
 */
package com.ralnebex.redpacketui.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralnebex.redpacketsdk.bean.ErrorLogBean;
import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.InvokeNativePayContract;
import com.ralnebex.redpacketsdk.presenter.impl.InvokeNativePayPresenter;
import com.ralnebex.redpacketsdk.utils.FileUtil;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;
import com.ralnebex.redpacketsdk.utils.RequestUtil;
import com.ralnebex.redpacketui.R;
import com.ralnebex.redpacketui.callback.JsInterfaceBridge;
import com.ralnebex.redpacketui.callback.PayCallback;
import com.ralnebex.redpacketui.callback.PayErrorListener;
import com.ralnebex.redpacketui.callback.PayStatusListener;
import com.ralnebex.redpacketui.ui.dialog.AddCardPayDialog;
import com.ralnebex.redpacketui.ui.dialog.BasePayDialog;
import com.ralnebex.redpacketui.ui.dialog.ChangePayTypeDialog;
import com.ralnebex.redpacketui.ui.dialog.NoPwdPayDialog;
import com.ralnebex.redpacketui.ui.dialog.PayTipDialog;
import com.ralnebex.redpacketui.ui.dialog.PwdPayDialog;
import com.ralnebex.redpacketui.ui.base.RPBaseActivity;
import com.ralnebex.redpacketui.widget.RPTitleBar;

import java.util.HashMap;
import java.util.Map;

public class RPWebViewActivity extends RPBaseActivity implements InvokeNativePayContract.View,
        PayCallback, PayStatusListener, PayErrorListener, ChangePayTypeDialog.ChangeListener {

    /**
     * Entry code from the "webview_from" extra, 0 when the extra is absent. initViews maps it to a
     * title and start page.
     */
    private int webFrom;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Headers sent with every load made here. initViews replaces this map with the RequestUtil
     * headers before its first load.
     */
    private Map<String, String> requestHeaders = new HashMap<>();
    /**
     * Start page. It is also the base for isSameOrigin, the page retryLoad reloads and the page
     * named in error logs. It stays null when webFrom matches none of the known codes.
     */
    private String url;
    /**
     * Kept so dispatchPayType can show, hide or update this dialog instead of building a new one.
     * showPwdDialog dismisses the old one before replacing it.
     */
    private PwdPayDialog pwdDialog;
    /**
     * Kept for reuse like pwdDialog. showNoPwdDialog overwrites it without dismissing the previous
     * instance.
     */
    private NoPwdPayDialog noPwdDialog;
    /**
     * Exists only after a startPay message has been handled. onDestroy detaches it and sets it to
     * null.
     */
    private InvokeNativePayPresenter payPresenter;
    /**
     * Stored by startPay together with openId, and echoed back to the page by notifyPaySuccess.
     */
    private String packetId;
    private String openId;
    /**
     * Set by startPay, then passed to the presenter's getPayInfo and copied into
     * PayInfo.isChangeSupported before the change-type dialog opens.
     */
    private boolean changeAllowed = true;//whether paying from change is allowed

    @Override
    protected void readIntentExtras(Bundle savedInstanceState) {
        webFrom = getIntent().getIntExtra("webview_from", 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rp_activity_webview;
    }

    @Override
    protected View getTargetLayout() {
        return findViewById(R.id.target_layout);
    }

    /**
     * Desc: sets up the title bar and the webView, then loads the page for the entry point
     * given in the intent.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void initViews(Bundle savedInstanceState) {
        webView = findViewById(R.id.yzh_web_view);

        progressBar = findViewById(R.id.progressBar1);

        final RPTitleBar titleBar = findViewById(R.id.title_bar);
        // The subtitle is shown only when an owner name is stored, formatted into the
        // subtitle_content string. Otherwise it is hidden.
        if (TextUtils.isEmpty(RPPreferenceManager.getInstance().getOwnerName())) {
            titleBar.setSubTitleVisibility(View.GONE);
        } else {
            titleBar.setSubTitle(String.format(getString(R.string.subtitle_content),
                    RPPreferenceManager.getInstance().getOwnerName()));
        }

        // The right side shows the text close button rather than the image button.
        titleBar.setRightImageLayoutVisibility(View.GONE);
        titleBar.setRightTextLayoutVisibility(View.VISIBLE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        // File access is turned off. The two file-URL setters below exist only from API 16, hence
        // the version check.
        webSettings.setAllowFileAccess(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // setSavePassword is called only up to API 18.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setSavePassword(false);
        }

        // Page scripts reach JsInterfaceBridge, built with this activity, under the global name
        // "JSInterface".
        webView.addJavascriptInterface(new JsInterfaceBridge(this), "JSInterface");
        webView.setWebViewClient(new RPWebViewClient());

        // Fetched before any loadUrl, so the start page and every later in-app load carry these
        // headers.
        requestHeaders = RequestUtil.getInstance().getRequestHeader();

        //remove the interfaces the system injects into the webView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            disableJsBridge();
        }

        //pick title and page by entry point
        if (webFrom == 1003) {
            titleBar.setTitle(getString(R.string.title_common_problem));
            url = "https://pay.service.example/app/qa";
        } else if (webFrom == 1006) {
            titleBar.setTitle(getString(R.string.change_detail));
            url = "https://pay.service.example/app/bills";
        } else if (webFrom == 1008) {
            titleBar.setTitle(getString(R.string.title_factory_agreement));
            url = "https://pay.service.example/app/register/agreement";
        } else if (webFrom == 1009) {
            titleBar.setTitle(getString(R.string.title_amount_agreement));
            url = "https://pay.service.example/app/insurance/agreement";
        } else if (webFrom == 1010) {
            titleBar.setTitle(getString(R.string.msg_open_invoice));
            url = "https://pay.service.example/app/v2/invoice";
        }

        if (!TextUtils.isEmpty(url)) {
            //the invoice page sets the title from the loaded document
            if (url.equals("https://pay.service.example/app/v2/invoice")) {
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                        titleBar.setTitle(title);
                    }
                });
            }
            webView.loadUrl(url, requestHeaders);
        }

        // The left button steps back through the WebView history before it closes the activity.
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //install a listener to the close button on titleBar
        titleBar.setRightTextLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //close webView and return to running app
                beforeClose();
                finish();
            }
        });
    }

    @Override
    protected boolean shouldShowTitleBar() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Example: after two in-page navigations, two back presses return to the start page and a
        // third closes the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != webView && null != webView.getSettings()) {
            //turn JavaScript off while paused
            webView.getSettings().setJavaScriptEnabled(false);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onResume() {
        super.onResume();

        if (null != webView && null != webView.getSettings()) {
            //turn JavaScript back on
            webView.getSettings().setJavaScriptEnabled(true);
        }

        //keep a visible password dialog hidden on resume
        if (null != pwdDialog && null != pwdDialog.getDialog() && pwdDialog.isVisible()) {
            // hide() keeps the fragment and its state, so dispatchPayType can later call show() on
            // the same dialog.
            pwdDialog.getDialog().hide();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != payPresenter) {
            payPresenter.detach(true);
            payPresenter = null;
        }

        //detach the webView from its parent before destroying it
        ViewParent parent = webView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(webView);
        }

        // Teardown order: stop loading, disable JavaScript, drop history, load a blank page and
        // remove child views. Only then comes destroy, and any Throwable from it is swallowed so
        // onDestroy always completes.
        webView.stopLoading();
        webView.getSettings().setJavaScriptEnabled(false);
        webView.clearHistory();
        webView.loadUrl("about:blank");
        webView.removeAllViews();

        try {
            webView.destroy();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Description: removes the JavaScript interfaces the system adds on api 11 and above
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void disableJsBridge() {
        // Removes three named interfaces. removeJavascriptInterface exists from API 11, which is
        // why initViews checks HONEYCOMB before calling this.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    /**
     * Description: WebViewClient that offers a retry on SSL and load errors
     * Options:
     * onReceivedSslError: cancels the load and offers a retry
     * onReceivedError: offers a retry when the page fails and writes an error log
     */
    private class RPWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A page start clears both the loading indicator and the progress bar that retryLoad
            // shows.
            hideLoading();
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }

        /**
         * Description: links that are not http(s), or that leave the scheme and
         * host of the page that was opened, are handed to other apps; the rest
         * load here with the request headers
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (!url.startsWith("http") || !isSameOrigin(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // With component and selector cleared, the system resolves the intent only by its
                // action, category and data.
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    // No app handles the link, so the page stays as it is.
                }
            } else {
                webView.loadUrl(url, requestHeaders);
            }
            // Always returns true, so the WebView never navigates on its own. In-app loads go
            // through loadUrl so they keep the headers.
            return true;
        }

        private boolean isSameOrigin(String target) {
            String base = RPWebViewActivity.this.url;
            if (TextUtils.isEmpty(base) || TextUtils.isEmpty(target)) {
                return false;
            }
            Uri baseUri = Uri.parse(base);
            Uri targetUri = Uri.parse(target);
            String baseHost = baseUri.getHost();
            String targetHost = targetUri.getHost();
            String baseScheme = baseUri.getScheme();
            String targetScheme = targetUri.getScheme();
            return baseHost != null && baseHost.equalsIgnoreCase(targetHost)
                    && baseScheme != null && baseScheme.equalsIgnoreCase(targetScheme);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling ends the load instead of proceeding. The retry reloads the start page,
            // which can hit the same SSL error again.
            handler.cancel();
            retryLoad();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload is delivered only on API 23 and above. Here url is the activity's
            // start page, not request.getUrl(), so the log entry always names the page that was
            // opened. Only a failed page, not a failed image or script, offers the retry.
            if (request.isForMainFrame()) {
                retryLoad();
            }
            // A log entry is written for every error, including failed sub-resources. It holds the
            // tag "rp.error.webview", the start page, the time in milliseconds, the error text and
            // the current request id.
            ErrorLogBean logBean = FileUtil.getInstance()
                    .createObject("rp.error.webview", url, String.valueOf(System.currentTimeMillis()),
                            error.toString(), RequestUtil.getInstance().getRequestId());
            FileUtil.getInstance().writeObjectToFile(logBean);
        }
    }

    /**
     * Description: offers to load the current page again
     */
    private void retryLoad() {
        // Uses the base class dialog with an empty message. A click shows the progress bar and
        // reloads the start page with the headers, not the page that failed.
        showDialog(true, "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                webView.loadUrl(url, requestHeaders);
            }
        });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that created the activity. Posting
     * here moves presenter creation and showLoading onto that thread, whichever thread calls
     * startPay.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Each pay request gets a new presenter attached to this activity. The amount
                    // comes from msg.obj and the change flag from the field startPay just set.
                    payPresenter = new InvokeNativePayPresenter();
                    payPresenter.attach(RPWebViewActivity.this);
                    payPresenter.getPayInfo((String) msg.obj, changeAllowed);
                    // The loading indicator stays until showPayTipDialog, showPwdDialog,
                    // showNoPwdDialog or showAddCardPayDialog hides it.
                    showLoading();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void startPay(String amount, String packetId, String openId, boolean changeAllowed) {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = amount;
        // These fields are set before the message is sent, so handleMessage sees the new
        // changeAllowed. notifyPaySuccess later sends packetId and openId back to the page.
        this.packetId = packetId;
        this.openId = openId;
        this.changeAllowed = changeAllowed;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void showPayTipDialog(int tipType, PayInfo payInfo) {
        hideLoading();
        showDialog(PayTipDialog.newInstance(tipType, payInfo));
    }

    @Override
    public void showPwdDialog(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        hideLoading();
        // Dismissing the earlier instance leaves at most one password dialog attached through this
        // field.
        if (null != pwdDialog) {
            pwdDialog.dismiss();
        }

        pwdDialog = PwdPayDialog.newInstance(redPacketInfo, payInfo, BasePayDialog.FROM_WEB);
        pwdDialog.setCallback(this);
        showDialog(pwdDialog);
    }

    @Override
    public void showNoPwdDialog(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        hideLoading();
        noPwdDialog = NoPwdPayDialog.newInstance(redPacketInfo, payInfo, BasePayDialog.FROM_WEB);
        noPwdDialog.setCallback(this);
        showDialog(noPwdDialog);
    }

    @Override
    public void notifyPaySuccess(RedPacketInfo redPacketInfo) {
        // Calls the page function native_pay_success with the trade number, packetId and openId as
        // quoted string arguments.
        webView.loadUrl("javascript: native_pay_success('" + redPacketInfo.tradeNo + "','" + packetId + "','" + openId + "')");
    }

    @Override
    public void onDialogCancel() {
        //ignore
    }

    @Override
    public void showAddCardPayDialog(RedPacketInfo redPacketInfo, PayInfo payInfo, int type) {
        hideLoading();
        AddCardPayDialog addCardDialog = AddCardPayDialog.newInstance(redPacketInfo, payInfo, 0, 102);
        addCardDialog.setCallback(this);
        showDialog(addCardDialog);
    }

    @Override
    public void showPayInfoError(String errorCode, String errorMsg) {
        showErrorMsg(errorMsg);
    }

    @Override
    public void onPayTypeSwitched(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        // Both a switch and a refresh go through the same dispatch.
        dispatchPayType(redPacketInfo, payInfo);
    }

    @Override
    public void onPayTypeRefreshed(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        dispatchPayType(redPacketInfo, payInfo);
    }

    @Override
    public void onPayCancelled(int payTypeCancelled, PayInfo payInfo) {

    }

    @Override
    public void onPwdPaySelected(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        showPwdDialog(redPacketInfo, payInfo);
    }

    @Override
    public void showChangeTypeDialog(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        // payInfo is changed in place, so the change-type dialog sees the flag from the latest
        // startPay.
        payInfo.isChangeSupported = changeAllowed;
        ChangePayTypeDialog changeTypeDialog = ChangePayTypeDialog.newInstance(redPacketInfo, payInfo);
        changeTypeDialog.setCallback(this);
        showDialog(changeTypeDialog);
    }

    /**
     * Description: shows or refreshes the pay dialog that fits the pay type and password state
     */
    private void dispatchPayType(RedPacketInfo redPacketInfo, PayInfo payInfo) {
        // With a password: type 2 dismisses both dialogs, 3 or 4 hides the password dialog and
        // shows the no-password one, and 0 or 1 shows and updates the password dialog. Example:
        // with hasPwd set, type 3, an open password dialog and no no-password dialog, the password
        // dialog is hidden and showNoPwdDialog builds a new one. Any other type value changes
        // nothing.
        int payType = payInfo.payType;
        if (payInfo.hasPwd) {
            if (payType == 2) {
                if (null != pwdDialog) {
                    pwdDialog.dismiss();
                }
                if (null != noPwdDialog) {
                    noPwdDialog.dismiss();
                }
            } else if (payType == 3
                    || payType == 4) {
                if (null != pwdDialog && null != pwdDialog.getDialog()) {
                    pwdDialog.getDialog().hide();
                }

                if (null != noPwdDialog && null != noPwdDialog.getDialog()) {
                    noPwdDialog.getDialog().show();
                    noPwdDialog.refreshView();
                } else {
                    showNoPwdDialog(redPacketInfo, payInfo);
                }
            } else if (payType == 0
                    || payType == 1) {
                if (null != pwdDialog && null != pwdDialog.getDialog()) {
                    pwdDialog.getDialog().show();
                    pwdDialog.updatePayInfo(payInfo);
                } else {
                    showPwdDialog(redPacketInfo, payInfo);
                }
            }
        } else {
            // Without a password, types 0, 3 and 4 use the no-password dialog, type 1 uses the
            // password dialog and type 2 dismisses only the no-password dialog. Reuse needs both
            // the field and its inner Dialog to be non-null; otherwise a new dialog is built.
            if (payType == 0) {
                if (null != noPwdDialog && null != noPwdDialog.getDialog()) {
                    noPwdDialog.getDialog().show();
                    noPwdDialog.refreshView();
                } else {
                    showNoPwdDialog(redPacketInfo, payInfo);
                }
            } else if (payType == 1) {
                if (null != pwdDialog && null != pwdDialog.getDialog()) {
                    pwdDialog.getDialog().show();
                    pwdDialog.updatePayInfo(payInfo);
                } else {
                    showPwdDialog(redPacketInfo, payInfo);
                }
            } else if (payType == 2) {
                if (null != noPwdDialog) {
                    noPwdDialog.dismiss();
                }
            } else if (payType == 3
                    || payType == 4) {
                if (null != noPwdDialog && null != noPwdDialog.getDialog()) {
                    noPwdDialog.getDialog().show();
                    noPwdDialog.refreshView();
                } else {
                    showNoPwdDialog(redPacketInfo, payInfo);
                }
            }
        }
    }

    private void showDialog(DialogFragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Every dialog is added under the same tag. commitAllowingStateLoss does not throw after
        // onSaveInstanceState, but the transaction can then be lost when state is restored.
        ft.add(fragment, "RP_PACKET_DIALOG_TAG");
        ft.commitAllowingStateLoss();
    }
}
