/*
 * Starts the UI activities with Robolectric the way a host starts them, and drives them through
 * their views: the record list, the transfer screen and its pay dialogs, the transfer detail, the
 * change screen, the web page screen, and payment started from a page's JavaScript bridge. Server
 * calls finish on other threads, so each step is followed by this class's await. That helper idles
 * the main looper and polls a condition on the screens rather than a recorded call. The pay dialog
 * is found under the fragment tag RP_PACKET_DIALOG_TAG, and the dialog class found there shows
 * which pay path the screen chose.
 */
package com.ralnebex.redpacketui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnebex.redpacketsdk.SdkTestBase;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.PwdPayContract;
import com.ralnebex.redpacketsdk.presenter.impl.PwdPayPresenter;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;
import com.ralnebex.redpacketui.callback.JsInterfaceBridge;
import com.ralnebex.redpacketui.ui.activity.RPChangeActivity;
import com.ralnebex.redpacketui.ui.activity.RPRecordActivity;
import com.ralnebex.redpacketui.ui.activity.RPTransferActivity;
import com.ralnebex.redpacketui.ui.activity.RPTransferDetailActivity;
import com.ralnebex.redpacketui.ui.activity.RPWebViewActivity;
import com.ralnebex.redpacketui.ui.dialog.NoPwdPayDialog;
import com.ralnebex.redpacketui.ui.dialog.PwdPayDialog;
import com.yuntongxun.ecsdk.ECDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/**
 * The UI screens started as a host starts them, against the stand-in server.
 */
public class RedPacketUiTest extends SdkTestBase {

    /**
     * An overload of the base await that polls a condition instead of a recorded call. Idling
     * first lets results posted to the main thread update the views before each check. It gives up
     * after 500 rounds of 10 ms.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * The host's IM sign-in alone; the screen asks for the token itself.
     */
    private void signInToIm(String userId) {
        // Unlike signIn, this requests no token or settings, so the screen under test must fetch
        // them itself.
        user.currentUserId = userId;
        user.currentNickname = userId + "-nick";
        ECDevice.signIn("app1", userId, "im-" + userId);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null while no pay dialog is shown or its view is not yet created. The awaits below
     * wait on that.
     */
    private static View dialogView(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RP_PACKET_DIALOG_TAG");
        return dialog == null ? null : dialog.getView();
    }

    /**
     * Types into the open pay dialog and confirms.
     */
    private static void confirm(FragmentActivity activity, String input) {
        // A pay dialog must already be open; the same input field serves for both the pay password
        // and the SMS code.
        View view = dialogView(activity);
        ((TextView) view.findViewById(R.id.et_pay_input)).setText(input);
        view.findViewById(R.id.btn_pay_confirm).performClick();
    }

    @Test
    public void recordListsSwitchFromReceivedToSent() throws Exception {
        // rec-a sends a 5.00 transfer first, so the sent list has exactly one item and the
        // received list has none.
        signIn("rec-a");
        server.seedWallet("rec-a", "50.00", "111111");
        PwdPayPresenter presenter = new PwdPayPresenter();
        presenter.attach(view(PwdPayContract.View.class));
        RedPacketInfo transfer = new RedPacketInfo();
        transfer.redPacketAmount = "5.00";
        transfer.receiverId = "rec-b";
        transfer.payPwd = "111111";
        presenter.sendTransferPacket(transfer);
        await("sendTransferToChat");

        // setup runs create, start and resume. The list then loads from the server in the
        // background.
        ActivityController<RPRecordActivity> records = Robolectric.buildActivity(RPRecordActivity.class).setup();
        RPRecordActivity activity = records.get();
        // Waits for the progress bar to hide and the total to be filled, so the assertions read
        // loaded data.
        await(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && text(activity, R.id.tv_record_total_money).length() > 0);
        assertEquals("共 0.00 元", text(activity, R.id.tv_record_total_money));
        assertEquals("rec-a-nick", text(activity, R.id.tv_record_nickname));

        // The title's right button opens a popup. Choosing "sent" there reloads the list with the
        // sent records.
        activity.findViewById(R.id.tv_title_right).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.tv_choose_send).performClick();
        await(() -> "共 5.00 元".equals(text(activity, R.id.tv_record_total_money)));
        assertEquals("发出的红包", text(activity, R.id.tv_title));
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.record_fragment_container).getView();
        // The header rows are subtracted, so this counts only the one transfer.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertEquals("共 1 个红包", text(activity, R.id.tv_record_total_count));

        // After recreation the container holds a single fragment view and keeps the sent title.
        // The fragment is restored, not added a second time.
        RPRecordActivity rotated = records.recreate().get();
        assertEquals(1, ((ViewGroup) rotated.findViewById(R.id.record_fragment_container)).getChildCount());
        assertEquals("发出的红包", text(rotated, R.id.tv_title));
    }

    @Test
    public void transferPaidFromChangeWithPasswordIsHandedBack() throws Exception {
        // Only the IM sign-in is done. The subtitle naming the payment provider appears once the
        // screen has loaded the settings itself.
        signInToIm("tr-a");
        server.seedWallet("tr-a", "100.00", "123456");
        RedPacketInfo receiver = new RedPacketInfo();
        receiver.receiverId = "tr-b";
        receiver.receiverNickname = "Bob";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RPTransferActivity.class).putExtra("red_packet_info", receiver);
        RPTransferActivity activity = Robolectric.buildActivity(RPTransferActivity.class, intent).setup().get();
        await(() -> "红包服务 提供支付服务".equals(text(activity, R.id.tv_sub_title)));
        assertEquals("转账给 Bob", text(activity, R.id.tv_transfer_receiver));

        ((TextView) activity.findViewById(R.id.et_transfer_amount)).setText("10.00");
        // With change of 100.00 and a pay password set, the screen opens PwdPayDialog showing
        // change.
        activity.findViewById(R.id.btn_transfer).performClick();
        await(() -> dialogView(activity) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("RP_PACKET_DIALOG_TAG") instanceof PwdPayDialog);
        assertEquals("零钱（余额 ￥100.00）", ((TextView) dialogView(activity).findViewById(R.id.tv_pay_type)).getText().toString());
        confirm(activity, "123456");
        // Paying finishes the activity and returns RESULT_OK with the sent packet under
        // "red_packet_info". Its id starts with "rp".
        await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        RedPacketInfo sent = shadowOf(activity).getResultIntent().getParcelableExtra("red_packet_info");
        assertTrue(sent.redPacketId.startsWith("rp"));
        assertEquals("10.00", sent.redPacketAmount);
        assertEquals("90.00", server.balance("tr-a"));
        assertEquals("10.00", server.balance("tr-b"));
        // Recent pay type 0 is recorded after paying from change. The page payment test records 1
        // after a card payment.
        assertEquals(0, RPPreferenceManager.getInstance().getRecentPayType());

        // Without a pay password, change takes the no-password dialog, and a card switched to the password one.
        signInToIm("tr-c");
        // tr-c has a card but no pay password, unlike tr-a.
        server.seedWallet("tr-c", "20.00", null);
        server.addCard("tr-c", "招商银行", "6225880000001234", "13800000001", "5000.00");
        // The same intent is reused after tr-c signs in. Recreating leaves exactly one fragment
        // view in the container.
        RPTransferActivity card = Robolectric.buildActivity(RPTransferActivity.class, intent).setup().recreate().get();
        assertEquals(1, ((ViewGroup) card.findViewById(R.id.transfer_fragment_container)).getChildCount());
        // The stored app user id changes only once the screen has fetched a token for tr-c, so the
        // test waits for it.
        await(() -> "tr-c".equals(RPPreferenceManager.getInstance().getAppUserId()));
        ((TextView) card.findViewById(R.id.et_transfer_amount)).setText("10.00");
        card.findViewById(R.id.btn_transfer).performClick();
        await(() -> card.getSupportFragmentManager().findFragmentByTag("RP_PACKET_DIALOG_TAG") instanceof NoPwdPayDialog
                && dialogView(card) != null);
        dialogView(card).findViewById(R.id.tv_pay_type).performClick();
        // Idling lets the pay type list dialog appear before item 1 is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> card.getSupportFragmentManager().findFragmentByTag("RP_PACKET_DIALOG_TAG") instanceof PwdPayDialog);
    }

    /**
     * Builds a detail screen from intent data alone; the direction string decides between the
     * sender's and the receiver's wording.
     */
    private RPTransferDetailActivity detail(String direct) {
        RedPacketInfo info = new RedPacketInfo();
        info.messageDirect = direct;
        info.senderNickname = "Ann";
        info.receiverNickname = "Bob";
        info.redPacketAmount = "8.00";
        info.transferTime = "2026-12-01 10:00:00";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RPTransferDetailActivity.class).putExtra("red_packet_info", info);
        return Robolectric.buildActivity(RPTransferDetailActivity.class, intent).setup().get();
    }

    @Test
    public void transferDetailForSentAndReceivedOpensChange() throws Exception {
        signInToIm("td-a");
        RPTransferDetailActivity sent = detail("SEND");
        assertEquals("已转账给Bob", text(sent, R.id.tv_transfer_detail));
        // The currency sign and the amount sit in two text views, so they are joined before
        // comparing.
        assertEquals("￥8.00", text(sent, R.id.tv_transfer_detail_add) + text(sent, R.id.tv_transfer_detail_money));
        // The money row is hidden on the sent side.
        assertEquals(View.GONE, sent.findViewById(R.id.ll_transfer_detail_money).getVisibility());
        assertEquals("转账时间：2026-12-01 10:00:00", text(sent, R.id.tv_transfer_detail_time));

        RPTransferDetailActivity received = detail("RECEIVE");
        assertEquals("已收到Ann的转账", text(received, R.id.tv_transfer_detail));
        // On the received side the title's right button is hidden, and the change link starts
        // RPChangeActivity.
        assertEquals(View.GONE, received.findViewById(R.id.tv_title_right).getVisibility());
        received.findViewById(R.id.tv_transfer_detail_change).performClick();
        assertEquals(RPChangeActivity.class.getName(), shadowOf(received).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeScreenShowsBalanceAndOpensDetails() throws Exception {
        signIn("ch-a");
        server.seedWallet("ch-a", "12.34", null);
        RPChangeActivity activity = Robolectric.buildActivity(RPChangeActivity.class).setup().get();
        // The balance fills in after the server answers; it is shown with the currency sign and
        // two decimals.
        await(() -> text(activity, R.id.tv_change_balance).length() > 0);
        assertEquals("￥12.34", text(activity, R.id.tv_change_balance));

        activity.findViewById(R.id.tv_title_right).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RPWebViewActivity.class.getName(), next.getComponent().getClassName());
        // The right button opens RPWebViewActivity with webview_from 1006, the code that the page
        // table below maps to the change details page.
        assertEquals(1006, next.getIntExtra("webview_from", 0));
    }

    /**
     * The proxy returns forMainFrame for every method, so only boolean methods such as
     * isForMainFrame may be called on it.
     */
    private static WebResourceRequest request(boolean forMainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class[]{WebResourceRequest.class}, (proxy, method, args) -> forMainFrame);
    }

    private RPWebViewActivity web(int webFrom) {
        // webview_from chooses both the page path and the title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RPWebViewActivity.class).putExtra("webview_from", webFrom);
        return Robolectric.buildActivity(RPWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void webPagesLoadWithHeadersAndRetryAfterAnError() throws Exception {
        signIn("web-a");
        // Each row holds a webview_from code, the expected title and the path expected under the
        // page base URL.
        String[][] pages = {{"1003", "常见问题", "qa"}, {"1006", "零钱明细", "bills"}, {"1008", "用户服务协议", "register/agreement"},
                {"1009", "资金安全保障协议", "insurance/agreement"}, {"1010", "开发票", "v2/invoice"}};
        for (String[] page : pages) {
            RPWebViewActivity activity = web(Integer.parseInt(page[0]));
            WebView webView = activity.findViewById(R.id.yzh_web_view);
            assertEquals(page[1], text(activity, R.id.tv_title));
            assertEquals("https://pay.service.example/app/" + page[2], shadowOf(webView).getLastLoadedUrl());
            // Each page load carries the SDK token and the SDK version as extra headers.
            assertEquals(RPPreferenceManager.getInstance().getRPToken(), shadowOf(webView).getLastAdditionalHttpHeaders().get("x-auth-token"));
            assertEquals("android_rp_ali_1.1.3", shadowOf(webView).getLastAdditionalHttpHeaders().get("version"));
        }

        RPWebViewActivity activity = web(1003);
        WebView webView = activity.findViewById(R.id.yzh_web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A URL off the page site is not loaded in the web view. It is handed to a started
        // activity whose data is that URI.
        client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/pay");
        assertEquals("https://pay.service.example/app/qa", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Uri.parse("https://elsewhere.example/pay"), shadowOf(activity).getNextStartedActivity().getData());
        // From here Robolectric throws ActivityNotFoundException when no activity resolves. The
        // unhandled scheme call passes only if the client does not let that exception escape.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "unhandled-scheme://pay");

        // Loading another URL first makes the retry below visible as a change of the last loaded
        // URL.
        webView.loadUrl("about:blank");
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "host lookup";
            }
        };
        // An error on a sub-resource shows no dialog. An error on the main frame does, and its
        // positive button reloads the page with the version header again.
        client.onReceivedError(webView, request(false), error);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedError(webView, request(true), error);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://pay.service.example/app/qa", shadowOf(webView).getLastLoadedUrl());
        assertEquals("android_rp_ali_1.1.3", shadowOf(webView).getLastAdditionalHttpHeaders().get("version"));
    }

    @Test
    public void nativePayFromThePageByCardOrChangeEndsInNativePaySuccess() throws Exception {
        signIn("np-a");
        server.seedWallet("np-a", "0.00", "123456");
        server.addCard("np-a", "招商银行", "6225880000001234", "13800000001", "5000.00");
        // With 0.00 change and both wallet limits at 0, the first pay dialog is expected to offer
        // the card.
        server.setLimit("np-a", "AliPay", "0");
        server.setLimit("np-a", "WxPay", "0");
        RPWebViewActivity activity = web(1003);
        WebView webView = activity.findViewById(R.id.yzh_web_view);
        JsInterfaceBridge bridge = (JsInterfaceBridge) shadowOf(webView).getJavascriptInterface("JSInterface");

        // 3000.00 is above the single-payment limit, so an alert shows the 2000.00 limit instead
        // of a pay dialog.
        bridge.startPay("3000.00", "pkt1", "open1", true);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("超过单笔支付限额（￥2000.00）", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        bridge.startPay("20.00", "pkt1", "open1", true);
        await(() -> dialogView(activity) instanceof View
                && activity.getSupportFragmentManager().findFragmentByTag("RP_PACKET_DIALOG_TAG") instanceof PwdPayDialog);
        assertEquals("招商银行（1234）", ((TextView) dialogView(activity).findViewById(R.id.tv_pay_type)).getText().toString());
        // The first confirm sends the pay password. The dialog then shows a tip once the server
        // has sent an SMS, and the second confirm sends that code through the same field.
        confirm(activity, "123456");
        await(() -> server.lastSmsCode() != null && ((TextView) dialogView(activity).findViewById(R.id.tv_pay_tip)).length() > 0);
        confirm(activity, server.lastSmsCode());
        // On success the page is called back through javascript: native_pay_success with the bill,
        // packet id and open id.
        await(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(webView).getLastLoadedUrl(),
                shadowOf(webView).getLastLoadedUrl().matches("javascript: native_pay_success\\('bill\\d+','pkt1','open1'\\)"));
        // The 20.00 card payment ends up in np-a's change balance, which the next payment spends.
        assertEquals("20.00", server.balance("np-a"));
        assertEquals(1, RPPreferenceManager.getInstance().getRecentPayType());

        // The second payment opens with change, now showing the 20.00 balance, and only the
        // password is needed.
        bridge.startPay("5.00", "pkt2", "open2", true);
        await(() -> dialogView(activity) != null && "零钱（余额 ￥20.00）".equals(
                ((TextView) dialogView(activity).findViewById(R.id.tv_pay_type)).getText().toString()));
        confirm(activity, "123456");
        await(() -> shadowOf(webView).getLastLoadedUrl().contains("pkt2"));
        assertTrue(shadowOf(webView).getLastLoadedUrl(),
                shadowOf(webView).getLastLoadedUrl().matches("javascript: native_pay_success\\('bill\\d+','pkt2','open2'\\)"));
        assertEquals(0, RPPreferenceManager.getInstance().getRecentPayType());

        // np-b has change but no pay password, so the page payment opens NoPwdPayDialog and
        // confirms without any input.
        signIn("np-b");
        server.seedWallet("np-b", "10.00", null);
        RPWebViewActivity noPwd = web(1003);
        WebView noPwdView = noPwd.findViewById(R.id.yzh_web_view);
        ((JsInterfaceBridge) shadowOf(noPwdView).getJavascriptInterface("JSInterface")).startPay("5.00", "pkt3", "open3", true);
        await(() -> dialogView(noPwd) != null
                && noPwd.getSupportFragmentManager().findFragmentByTag("RP_PACKET_DIALOG_TAG") instanceof NoPwdPayDialog);
        dialogView(noPwd).findViewById(R.id.btn_pay_confirm).performClick();
        // The callback is matched by this payment's packet id, so an earlier page URL cannot
        // satisfy the wait.
        await(() -> shadowOf(noPwdView).getLastLoadedUrl().contains("pkt3"));
        assertTrue(shadowOf(noPwdView).getLastLoadedUrl(),
                shadowOf(noPwdView).getLastLoadedUrl().matches("javascript: native_pay_success\\('bill\\d+','pkt3','open3'\\)"));
    }
}
