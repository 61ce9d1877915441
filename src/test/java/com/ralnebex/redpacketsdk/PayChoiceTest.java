/*
 * Checks which pay dialog the presenters open for native pay, red packet and transfer sends, and
 * recharge, as the user's wallet, limits, pay modes and cards change on the server. Each helper
 * attaches a proxy view that keeps the latest call's arguments, starts one presenter request, and
 * hands off to shown. shown waits for a show callback and condenses it into the dialog name, its
 * int arguments and fields of the PayInfo argument. payInfo stays set afterwards, so tests can
 * assert further fields.
 */
package com.ralnebex.redpacketsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.InvokeNativePayContract;
import com.ralnebex.redpacketsdk.contract.RechargeContract;
import com.ralnebex.redpacketsdk.contract.SendPacketContract;
import com.ralnebex.redpacketsdk.presenter.impl.InvokeNativePayPresenter;
import com.ralnebex.redpacketsdk.presenter.impl.RechargePresenter;
import com.ralnebex.redpacketsdk.presenter.impl.SendPacketPresenter;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;

import org.junit.Test;

import java.lang.reflect.Proxy;

/**
 * The pay dialog that InvokeNativePayPresenter, SendPacketPresenter and RechargePresenter choose
 * from the user's wallet on the stand-in server.
 */
public class PayChoiceTest extends SdkTestBase {

    /**
     * Arguments of the most recent view call, overwritten by every call through capture.
     */
    private Object[] args;
    /**
     * PayInfo from the last dialog shown, or null when that dialog had none.
     */
    private PayInfo payInfo;

    @SuppressWarnings("unchecked")
    private <T> T capture(Class<T> type) {
        T recorder = view(type);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            this.args = args;
            return method.invoke(recorder, args);
        });
    }

    /**
     * The dialog shown, its int argument, the pay type, the no-password prompt and the chosen card.
     */
    private String shown() throws InterruptedException {
        String call = await("show");
        // Cleared so that the next request waits for its own show callback.
        calls.clear();
        // An int argument 1 with payType 0 gives "showAddCardPayDialog 1 0". A dialog with no int
        // argument, such as showPwdDialog here, gives its payType and then the card id, if one is
        // present.
        StringBuilder outcome = new StringBuilder(call.substring(0, call.indexOf('[')));
        payInfo = null;
        for (Object arg : args) {
            outcome.append(arg instanceof Integer ? " " + arg : "");
            payInfo = arg instanceof PayInfo ? (PayInfo) arg : payInfo;
        }
        return payInfo == null ? call : outcome + " " + payInfo.payType + (payInfo.isShowNoPwdPrompt ? " prompt" : "")
                + (payInfo.bankCardId == null ? "" : " " + payInfo.bankCardId);
    }

    private String nativePay(String amount, boolean changeAllowed) throws InterruptedException {
        InvokeNativePayPresenter presenter = new InvokeNativePayPresenter();
        presenter.attach(capture(InvokeNativePayContract.View.class));
        presenter.getPayInfo(amount, changeAllowed);
        return shown();
    }

    private String send(String amount, boolean transfer) throws InterruptedException {
        SendPacketPresenter presenter = new SendPacketPresenter();
        presenter.attach(capture(SendPacketContract.View.class));
        RedPacketInfo info = new RedPacketInfo();
        info.redPacketAmount = amount;
        // Transfers call getTransferInfo and red packets call getPayInfo. The bean holds only the
        // amount.
        if (transfer) {
            presenter.getTransferInfo(info);
        } else {
            presenter.getPayInfo(info);
        }
        return shown();
    }

    private String recharge(String amount) throws InterruptedException {
        RechargePresenter presenter = new RechargePresenter();
        presenter.attach(capture(RechargeContract.View.class));
        presenter.getRechargeInfo(amount);
        return shown();
    }

    /**
     * Native pay with change allowed and a red packet send must agree on the dialog.
     */
    private void bothChoose(String dialog, String amount) throws InterruptedException {
        assertEquals(dialog, nativePay(amount, true));
        assertEquals(dialog, send(amount, false));
    }

    @Test
    public void changeWithPasswordOpensPasswordDialog() throws Exception {
        signIn("alice");
        server.seedWallet("alice", "100.00", "123456");
        // Change covers 10.00 and a password is set, so the password dialog opens with payType 0.
        // The PayInfo also reports the 100 balance.
        assertEquals("showPwdDialog 0", nativePay("10.00", true));
        assertTrue(payInfo.isChangeAvailable && payInfo.hasPwd && payInfo.balance == 100);
    }

    @Test
    public void changeWithoutPasswordOffersNoPasswordPay() throws Exception {
        signIn("alice");
        server.seedWallet("alice", "100.00", null);
        // Without a password the no-password dialog opens. A no-password limit of 5.00, below the
        // 10.00 amount, adds the prompt flag.
        bothChoose("showNoPwdDialog 0", "10.00");
        server.setLimit("alice", "noPwd", "5.00");
        bothChoose("showNoPwdDialog 0 prompt", "10.00");
    }

    @Test
    public void withoutCardWalletsFollowPayModeListThenRecentTypeThenAddCard() throws Exception {
        signIn("alice");
        // With no wallet seeded, payType 3 is chosen. A funded wallet does not change that when
        // change is disallowed.
        bothChoose("showNoPwdDialog 3", "10.00");
        server.seedWallet("alice", "100.00", "123456");
        assertEquals("showNoPwdDialog 3", nativePay("10.00", false));
        // A limit of 199.99, below the 200.00 amount, moves the choice to payType 4. Once the
        // limit is raised, the recent pay type 4 is kept.
        server.setLimit("alice", "AliPay", "199.99");
        bothChoose("showNoPwdDialog 4", "200.00");
        server.setLimit("alice", "AliPay", "2000.00");
        RPPreferenceManager.getInstance().setRecentPayType(4);
        bothChoose("showNoPwdDialog 4", "200.00");
        // With both of those limits at 0, the add-card dialog opens with the int argument 1. The
        // argument becomes 0 once the wallet is empty but has a password, and -1 when change is
        // disallowed.
        server.setLimit("alice", "AliPay", "0.00");
        server.setLimit("alice", "WxPay", "0.00");
        bothChoose("showAddCardPayDialog 1 0", "200.00");
        server.seedWallet("alice", "0.00", "123456");
        bothChoose("showAddCardPayDialog 0 0", "200.00");
        assertEquals("showAddCardPayDialog -1 0", nativePay("200.00", false));
    }

    @Test
    public void aModeListWithNothingUsableFallsBackToAddCardOrCard() throws Exception {
        signIn("alice");
        // A mode list holding only one unusable mode falls back to add-card. With the listed
        // mode's limit at 0, an existing card is paid by password as payType 1.
        server.setPayModes("alice", "JdPay");
        bothChoose("showAddCardPayDialog 0 0", "10.00");
        server.setPayModes("alice", "AliPay");
        server.setLimit("alice", "AliPay", "0.00");
        String card = server.addCard("alice", "招商银行", "6225880000002222", "13800002222", "50.00");
        bothChoose("showPwdDialog 1 " + card, "10.00");
    }

    @Test
    public void cardIsChosenByDayLimit() throws Exception {
        signIn("alice");
        server.seedWallet("alice", "100.00", "123456");
        server.addCard("alice", "工商银行", "6222020000001111", "13800001111", "5.00");
        String card = server.addCard("alice", "招商银行", "6225880000002222", "13800002222", "50.00");
        server.addCard("alice", "建设银行", "6227000000003333", "13800003333", "500.00");
        // Change covers 10.00 and payType 3 covers 200.00. The cards matter only after the wallet
        // and both limits are emptied.
        bothChoose("showPwdDialog 0", "10.00");
        bothChoose("showNoPwdDialog 3", "200.00");
        server.seedWallet("alice", "0.00", "123456");
        server.setLimit("alice", "AliPay", "0.00");
        server.setLimit("alice", "WxPay", "0.00");
        // Then 10.00 goes to the card with the 50.00 limit, neither the 5.00 card below the amount
        // nor the 500.00 card. 600.00 exceeds every card, which yields tip 1003 with
        // maxJdAvailable 500, the largest card limit.
        bothChoose("showPwdDialog 1 " + card, "10.00");
        bothChoose("showPayTipDialog 1003 1", "600.00");
        assertEquals(500, payInfo.maxJdAvailable, 0);
    }

    @Test
    public void limitsGiveTips() throws Exception {
        signIn("alice");
        server.seedWallet("alice", "100.00", "123456");
        server.setLimit("alice", "single", "5.00");
        // A single limit of 5.00 gives tip 1005 for native pay and red packets. A 10.00 transfer
        // still opens the password dialog, with isTransfer set. At 0.00, red packets get 1006.
        bothChoose("showPayTipDialog 1005 0", "10.00");
        assertEquals("showPwdDialog 0", send("10.00", true));
        assertTrue(payInfo.isTransfer);
        server.setLimit("alice", "single", "0.00");
        assertEquals("showPayTipDialog 1006 0", send("10.00", false));
        // Transfers have their own limit, which gives the same 1005 and 1006 tips.
        server.setLimit("alice", "transfer", "5.00");
        assertEquals("showPayTipDialog 1005 0", send("10.00", true));
        server.setLimit("alice", "transfer", "0.00");
        assertEquals("showPayTipDialog 1006 0", send("10.00", true));
    }

    @Test
    public void rechargeOffersCardsOnly() throws Exception {
        signIn("alice");
        // Recharge with no card opens the add-card dialog. Once a card exists it is offered with
        // change and the other wallet unsupported. 60.00, over the card's 50.00 limit, gives tip
        // 1003, and the single limit still gives 1005.
        assertEquals("showAddCardDialog 0", recharge("10.00"));
        String card = server.addCard("alice", "招商银行", "6225880000002222", "13800002222", "50.00");
        assertEquals("showRechargeDialog 1 " + card, recharge("10.00"));
        assertTrue(payInfo.isRecharge && !payInfo.isChangeSupported && !payInfo.isAliPaySupported);
        assertEquals("showPayTipDialog 1003 1", recharge("60.00"));
        server.setLimit("alice", "single", "5.00");
        assertEquals("showPayTipDialog 1005 0", recharge("10.00"));
    }
}
