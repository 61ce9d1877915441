/*
 * Drives the two payment presenters against the server that each test seeds. PwdPayPresenter pays
 * by card in two steps: applyPay checks the pay password and the card's daily limit, then
 * verifyPay checks the SMS code, and the resulting bill reference becomes the trade number of a
 * red packet. NoPwdPayPresenter creates AliPay and WeChat Pay orders, and verifying such an order
 * reports 0 until the server marks it paid and 1 afterwards. Views are recording proxies, so each
 * assertion compares a "name[args]" string, and calls is cleared before each step so that await
 * returns the newest answer rather than an older one with the same prefix.
 */
package com.ralnebex.redpacketsdk;

import static com.ralnebex.redpacketsdk.SendPacketTest.arg;
import static com.ralnebex.redpacketsdk.SendPacketTest.packet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnebex.redpacketsdk.bean.BankInfo;
import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.NoPwdPayContract;
import com.ralnebex.redpacketsdk.contract.PwdPayContract;
import com.ralnebex.redpacketsdk.presenter.impl.NoPwdPayPresenter;
import com.ralnebex.redpacketsdk.presenter.impl.PwdPayPresenter;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;

import org.junit.Test;

/**
 * Card payment with the pay password and SMS code (PwdPayPresenter), and AliPay / WeChat Pay
 * orders that stay unpaid until the wallet side pays them (NoPwdPayPresenter).
 */
public class PayTest extends SdkTestBase {

    /**
     * Recreated by aliceWithCard in each test, so no presenter state carries over between tests.
     */
    private PwdPayPresenter pwdPay;
    /**
     * Card id returned by the server when the card is bound; every BankInfo and PayInfo built
     * below refers to it.
     */
    private String card;

    /**
     * The card's daily limit of 500.00 is the figure that cardPaymentErrors exceeds. Clearing
     * calls at the end drops the token and setting entries recorded during sign-in.
     */
    private void aliceWithCard(String balance) throws InterruptedException {
        signIn("alice");
        server.seedWallet("alice", balance, "123456");
        card = server.addCard("alice", "招商银行", "6225880000001234", "13800005678", "500.00");
        pwdPay = new PwdPayPresenter();
        pwdPay.attach(view(PwdPayContract.View.class));
        calls.clear();
    }

    /**
     * Returns the same BankInfo it passed in, because the success assertion compares its toString
     * with the view's argument and then reads billRef from this object.
     */
    private BankInfo apply(String amount, String pwd) {
        BankInfo bankInfo = new BankInfo();
        bankInfo.bankCardId = card;
        bankInfo.amount = amount;
        pwdPay.applyPay(bankInfo, pwd);
        return bankInfo;
    }

    /**
     * Always sends the seeded password along with the code. It returns the first verifyPay call,
     * whether that is a success or an error.
     */
    private String verify(String code) throws InterruptedException {
        PayInfo payInfo = new PayInfo();
        payInfo.bankCardId = card;
        pwdPay.verifyPay(payInfo, code, "123456");
        return await("verifyPay");
    }

    @Test
    public void cardPaymentPaysThePacket() throws Exception {
        aliceWithCard("0.00");
        BankInfo bankInfo = apply("10.00", "123456");
        assertEquals("applyPaySuccess[" + bankInfo + "]", await("applyPay"));
        // The SMS code is read back from the server, so this step passes whatever code was
        // generated.
        assertEquals("verifyPaySuccess[" + bankInfo.billRef + "]", verify(server.lastSmsCode()));
        RedPacketInfo info = packet("10.00", null, null);
        // Setting tradeNo to the card bill pays the packet from the card payment. That is why the
        // balance stays at 0.00 afterwards.
        info.tradeNo = bankInfo.billRef;
        pwdPay.sendRedPacket(info);
        await("sendPacketToChat");
        assertEquals("0.00", server.balance("alice"));
    }

    @Test
    public void cardPaymentErrors() throws Exception {
        aliceWithCard("0.00");
        // A wrong password fails at applyPay with 3003, before any SMS is sent.
        apply("10.00", "111111");
        assertEquals("applyPayError[3003, 支付密码错误，还可以再试4次]", await("applyPay"));
        calls.clear();
        // 600.00 is above the 500.00 daily limit of the card bound in aliceWithCard, so the server
        // answers 3006.
        apply("600.00", "123456");
        assertEquals("applyPayError[3006, 超出银行卡单日限额]", await("applyPay"));
        calls.clear();
        apply("10.00", "123456");
        await("applyPaySuccess");
        // Chooses a code that is sure to differ from the one sent: 111111 if the server sent
        // 000000, otherwise 000000.
        assertEquals("verifyPayError[3008, 验证码错误]", verify(server.lastSmsCode().equals("000000") ? "111111" : "000000"));
    }

    @Test
    public void hashedPasswordPaysAfterUpdateSetting() throws Exception {
        aliceWithCard("100.00");
        // updateSetting turns on SHA-256 hashing of the pay password in RPPreferenceManager; the
        // transfer then succeeds with the same typed password.
        pwdPay.updateSetting();
        assertTrue(RPPreferenceManager.getInstance().isSHA256());
        pwdPay.sendTransferPacket(packet("20.00", "123456", "bob"));
        await("sendTransferToChat");
        assertEquals("20.00", server.balance("bob"));
        // With hashing switched back off, the same password is rejected with 1008. This shows the
        // server now expects only the hashed form.
        RPPreferenceManager.getInstance().setSHA256(false);
        pwdPay.sendRedPacket(packet("10.00", "123456", null));
        assertEquals("showPayPwdErrorDialog[1008, 支付密码错误，还可以再试4次]", await("showPayPwdErrorDialog"));
    }

    /**
     * Clearing first makes await return the answer to this verification, not the one before it.
     */
    private String verifyOrder(NoPwdPayPresenter presenter, String billRef) throws InterruptedException {
        calls.clear();
        presenter.verifyPayOrder(billRef);
        return await("onVerifyPayOrder");
    }

    @Test
    public void walletOrdersArePaidOnlyWhenTheWalletSidePays() throws Exception {
        signIn("alice");
        NoPwdPayPresenter presenter = new NoPwdPayPresenter();
        presenter.attach(view(NoPwdPayContract.View.class));
        presenter.getAliPayOrderInfo("10.00", "3");
        String order = await("onAliPayOrder");
        // The bill reference is the second argument of the AliPay success call. The first argument
        // is the order string, which embeds the same reference as out_trade_no.
        String billRef = arg(order, 1);
        assertEquals("onAliPayOrderSuccess[out_trade_no=" + billRef + "&total_amount=10.00&subject=red_packet, " + billRef + "]", order);
        assertEquals("onVerifyPayOrderSuccess[0]", verifyOrder(presenter, billRef));
        // Until this call the order is unpaid, which is why the verification above reported 0.
        server.markOrderPaid(billRef);
        assertEquals("onVerifyPayOrderSuccess[1]", verifyOrder(presenter, billRef));
        calls.clear();
        presenter.getWxPayOrderInfo("5.00", "4");
        order = await("onWxPayOrder");
        // The WeChat order argument contains ", " itself, so arg cannot split it. The code instead
        // takes the text after the last ", " up to the closing bracket; for
        // "onWxPayOrderSuccess[{...}, bill7]" that gives "bill7".
        billRef = order.substring(order.lastIndexOf(", ") + 2, order.length() - 1);
        assertTrue(order, order.startsWith("onWxPayOrderSuccess[{") && order.contains("prepayId=wx" + billRef));
        assertEquals("onVerifyPayOrderSuccess[0]", verifyOrder(presenter, billRef));
        server.markOrderPaid(billRef);
        assertEquals("onVerifyPayOrderSuccess[1]", verifyOrder(presenter, billRef));
        // Both paid orders are credited to alice's change: 10.00 + 5.00 = 15.00.
        assertEquals("15.00", server.balance("alice"));
        // An unknown bill is rejected with 1021 and is not reported as unpaid.
        assertEquals("onVerifyPayOrderError[1021, 支付订单无效]", verifyOrder(presenter, "bill-none"));
        // A WxPay limit of 1.00 is below the 5.00 order, so creating the order fails with 3006.
        server.setLimit("alice", "WxPay", "1.00");
        calls.clear();
        presenter.getWxPayOrderInfo("5.00", "4");
        assertEquals("onWxPayOrderError[3006, 超出WxPay限额]", await("onWxPayOrder"));
    }
}
