/*
 * Sends red packets and transfers through SendPacketPresenter and PwdPayPresenter, and checks both
 * the recorded view calls and the server balances. The scenarios errorCodes and lostAnswer take a
 * presenter's send methods as Consumers, so each runs once per presenter. recordIds makes the SDK
 * report every packet id it allocates as an "id ..." call; this shows whether a retry reused an id
 * or took a new one. loseAnswersTo puts a relay between the SDK and the server, so a test can drop
 * the answer to one path, with or without the request reaching the server.
 */
package com.ralnebex.redpacketsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.PwdPayContract;
import com.ralnebex.redpacketsdk.contract.SendPacketContract;
import com.ralnebex.redpacketsdk.model.impl.BaseModel;
import com.ralnebex.redpacketsdk.presenter.impl.PwdPayPresenter;
import com.ralnebex.redpacketsdk.presenter.impl.SendPacketPresenter;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Sending red packets and transfers through SendPacketPresenter (change, card and AliPay flows)
 * and PwdPayPresenter, with the error codes both turn into dialogs and retries.
 */
public class SendPacketTest extends SdkTestBase {

    /**
     * Relay started by loseAnswersTo. It stays null in tests that talk to the server directly.
     */
    private HttpServer network;

    /**
     * Stops the relay after each test so its loopback port is released. The base class stops the
     * server separately.
     */
    @After
    public void stopNetwork() {
        // Guards against tests that never created a relay.
        if (network != null) {
            network.stop(0);
        }
    }

    /**
     * Each call returns a new presenter attached to a new recording view. All of them record into
     * the shared calls list.
     */
    private SendPacketPresenter sendPresenter() {
        SendPacketPresenter presenter = new SendPacketPresenter();
        presenter.attach(view(SendPacketContract.View.class));
        return presenter;
    }

    private PwdPayPresenter pwdPresenter() {
        PwdPayPresenter presenter = new PwdPayPresenter();
        presenter.attach(view(PwdPayContract.View.class));
        return presenter;
    }

    /**
     * Builds a one-share "avg" packet. A null payPwd sends no password, as in the order-paid
     * flows. receiverId is null for a red packet and set for a transfer. It is package-visible and
     * static so that PayTest can reuse it.
     */
    static RedPacketInfo packet(String amount, String payPwd, String receiverId) {
        RedPacketInfo info = new RedPacketInfo();
        info.redPacketAmount = amount;
        info.redPacketType = "avg";
        info.totalCount = 1;
        info.payPwd = payPwd;
        info.receiverId = receiverId;
        return info;
    }

    /**
     * Splits the text between the first '[' and the final character on ", ". For example,
     * arg("onPreparePaymentSuccess[bill3, out_trade_no=bill3&...]", 0) gives "bill3". An argument
     * that itself contains ", " is split too.
     */
    static String arg(String call, int index) {
        return call.substring(call.indexOf('[') + 1, call.length() - 1).split(", ")[index];
    }

    /**
     * The callback fires when the SDK allocates a packet id, so repeated sends that share one "id"
     * entry have reused that id.
     */
    private void recordIds() {
        RedPacket.getInstance().setRPSendPacketCallback(id -> calls.add("id " + id));
    }

    /**
     * Writes the device id straight into the SDK's settings file. commit is used rather than
     * apply, so the next request already carries the new id.
     */
    private void useDevice(String deviceId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("RedPacketSettings", 0).edit()
                .putString("SHARED_KEY_DEVICE_ID", deviceId).commit();
    }

    /**
     * Between the SDK and the server from now on: requests to the path reach the server only if
     * delivered, and their answers are lost.
     */
    private void loseAnswersTo(String path, boolean delivered) throws IOException {
        // Captured before the SDK's URL is pointed at the relay, so forwarded requests still reach
        // the real server.
        String target = server.getUrl();
        // Port 0 lets the system choose a free loopback port. The chosen port is read back below.
        network = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        network.createContext("/", exchange -> {
            // Compares only the path, so a query string does not stop a match. Paths are given
            // without the leading slash.
            boolean lost = exchange.getRequestURI().getPath().equals("/" + path);
            byte[] answer = new byte[0];
            // When delivered is false, a request on the lost path never reaches the server, so the
            // server's state does not change. Every other request is forwarded.
            if (delivered || !lost) {
                HttpURLConnection connection = (HttpURLConnection) new URL(target + exchange.getRequestURI()).openConnection();
                connection.setDoOutput(true);
                // Only the auth token and device id headers are copied. The server identifies the
                // user and device from these.
                for (String header : new String[]{"x-auth-token", "device-id"}) {
                    connection.setRequestProperty(header, exchange.getRequestHeaders().getFirst(header));
                }
                // setDoOutput with the body written makes the forwarded call a POST carrying the
                // SDK's original body.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(exchange.getRequestBody().readAllBytes());
                }
                // The answer is read even for a lost path, so a delivered request has been fully
                // processed before the exchange is closed.
                answer = connection.getInputStream().readAllBytes();
            }
            // A lost path gets no status line; closing the exchange then leaves the SDK with a
            // failed request instead of an answer.
            if (!lost) {
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        network.start();
        // From here on, every SDK request goes through the relay until a test calls setServerUrl
        // with server.getUrl() again.
        BaseModel.setServerUrl("http://" + network.getAddress().getAddress().getHostAddress() + ":" + network.getAddress().getPort());
    }

    @Test
    public void sendsRedPacketAndTransferFromChange() throws Exception {
        signIn("alice");
        server.seedWallet("alice", "100.00", "123456");
        SendPacketPresenter presenter = sendPresenter();
        presenter.sendRedPacket(packet("10.00", "123456", null));
        await("sendPacketToChat");
        presenter.sendTransferPacket(packet("20.00", "123456", "bob"));
        await("sendTransferToChat");
        // 100.00 - 10.00 for the packet - 20.00 for the transfer = 70.00.
        assertEquals("70.00", server.balance("alice"));
        assertEquals("20.00", server.balance("bob"));
        // Statistics give no view callback, so the loop polls the server's event list for up to
        // about five seconds.
        presenter.sendStatistics();
        for (int i = 0; i < 500 && server.events().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("alice statistics"), server.events());
    }

    /**
     * A new device, a wrong password and an unpaid order keep the packet id; the send that passes
     * uses it. Five wrong passwords lock the wallet.
     */
    private void errorCodes(Consumer<RedPacketInfo> send, Consumer<RedPacketInfo> transfer) throws Exception {
        signIn("alice");
        server.seedWallet("alice", "100.00", "123456");
        server.addCard("alice", "招商银行", "6225880000001234", "13800005678", "5000.00");
        // Sending once as "old-phone" and then switching back makes this device count as new. The
        // next send then asks for an SMS check.
        String thisDevice = RPPreferenceManager.getInstance().getDeviceId();
        useDevice("old-phone");
        sendPresenter().sendRedPacket(packet("1.00", "123456", null));
        await("sendPacketToChat");
        useDevice(thisDevice);
        calls.clear();
        recordIds();
        // A single packet goes through four attempts here: device SMS, wrong password, unknown
        // trade number, success.
        send.accept(packet("10.00", "123456", null));
        await("showDeviceSmsDialog");
        RedPacketInfo retry = packet("10.00", "111111", null);
        // The SMS code satisfies the device check, so the wrong password is what produces the
        // pay-password error dialog.
        retry.captcha = server.lastSmsCode();
        send.accept(retry);
        await("showPayPwdErrorDialog");
        retry.payPwd = "123456";
        // A trade number the server does not know is rejected with 1012. Clearing it afterwards
        // makes the packet pay from change.
        retry.tradeNo = "bill-none";
        send.accept(retry);
        await("sendPacketError");
        retry.tradeNo = null;
        send.accept(retry);
        String id = arg(await("sendPacketToChat"), 0);
        // The list holds exactly one "id" entry, so all four attempts used the same packet id.
        assertEquals(Arrays.asList("id " + id, "showDeviceSmsDialog[alice, 138****5678]",
                "showPayPwdErrorDialog[1008, 支付密码错误，还可以再试4次]", "sendPacketError[1012, 支付订单无效]",
                "sendPacketToChat[" + id + "]"), calls);
        // 100.00 - 1.00 from the old-phone send - 10.00 = 89.00.
        assertEquals("89.00", server.balance("alice"));
        calls.clear();
        retry = packet("20.00", "123456", "bob");
        retry.tradeNo = "bill-none";
        transfer.accept(retry);
        await("sendTransferError");
        retry.tradeNo = null;
        transfer.accept(retry);
        String transferId = arg(await("sendTransferToChat"), 0);
        assertEquals(Arrays.asList("sendTransferError[1012, 支付订单无效]", "sendTransferToChat[" + transferId + "]"), calls);
        // 89.00 - 20.00 = 69.00, and bob receives the 20.00.
        assertEquals("69.00", server.balance("alice"));
        assertEquals("20.00", server.balance("bob"));
        // Each of these four wrong passwords must get 1008. The fifth consecutive one gets 1009
        // and locks the wallet.
        for (int i = 0; i < 4; i++) {
            calls.clear();
            send.accept(packet("10.00", "111111", null));
            await("showPayPwdErrorDialog[1008");
        }
        calls.clear();
        send.accept(packet("10.00", "111111", null));
        assertEquals("showPayPwdErrorDialog[1009, 支付密码错误次数过多，已锁定，请重置支付密码]", await("showPayPwdErrorDialog"));
    }

    @Test
    public void sendPacketPresenterErrorCodes() throws Exception {
        SendPacketPresenter presenter = sendPresenter();
        errorCodes(presenter::sendRedPacket, presenter::sendTransferPacket);
    }

    @Test
    public void pwdPayPresenterErrorCodes() throws Exception {
        PwdPayPresenter presenter = pwdPresenter();
        errorCodes(presenter::sendRedPacket, presenter::sendTransferPacket);
    }

    /**
     * A send whose answer is lost (-100) asks for the packet's status: not sent (3011) keeps the id
     * for the retry and tells a paid sender where the money is, sent goes to the chat and the next
     * send takes a new id.
     */
    private void lostAnswer(Consumer<RedPacketInfo> send) throws Exception {
        signIn("alice");
        server.seedWallet("alice", "100.00", "123456");
        calls.clear();
        recordIds();
        // First send: the request never reaches the server and gets no answer.
        loseAnswersTo("packet/send", false);
        RedPacketInfo paid = packet("10.00", "123456", null);
        // A tradeNo marks the sender as having paid. That is why the error text says the 10.00
        // went into change. The balance stays 100.00 because the server never saw the send.
        paid.tradeNo = "bill-paid";
        send.accept(paid);
        await("sendPacketError");
        assertEquals("100.00", server.balance("alice"));
        // The first relay is stopped before another binds. This one delivers the send but drops
        // the answer, so the SDK must ask the server for the packet's status.
        network.stop(0);
        loseAnswersTo("packet/send", true);
        send.accept(packet("10.00", "123456", null));
        String id = arg(await("sendPacketToChat"), 0);
        // A single "id" entry across both sends: after the 3011 status the id was kept, and the
        // delivered send used it.
        assertEquals(Arrays.asList("id " + id, "sendPacketError[1011, 网络异常，红包发送失败。支付的10.00元已存入零钱，可下次发送时使用。]",
                "sendPacketToChat[" + id + "]"), calls);
        assertEquals("90.00", server.balance("alice"));
        // Talking to the server directly again. The next successful send must allocate a new id,
        // so the old id entry does not appear after calls is cleared.
        BaseModel.setServerUrl(server.getUrl());
        calls.clear();
        send.accept(packet("10.00", "123456", null));
        String next = await("sendPacketToChat");
        // lastId gives the id allocated for this send, which must match the id passed to the chat.
        assertEquals("sendPacketToChat[" + lastId() + "]", next);
        assertFalse(calls.toString(), calls.contains("id " + id));
        assertEquals("80.00", server.balance("alice"));
    }

    @Test
    public void sendPacketPresenterChecksStatusWhenAnswerIsLost() throws Exception {
        lostAnswer(sendPresenter()::sendRedPacket);
    }

    @Test
    public void pwdPayPresenterChecksStatusWhenAnswerIsLost() throws Exception {
        lostAnswer(pwdPresenter()::sendRedPacket);
    }

    @Test
    public void aliPayFlowAuthorizesThenSendsOncePaid() throws Exception {
        signIn("alice");
        recordIds();
        SendPacketPresenter presenter = sendPresenter();
        // Before the user is authorized, preparing a payment answers onUserUnauthorized with the
        // auth request string. After uploadAuthInfo, the same call returns a trade number and
        // order string.
        presenter.preparePayment("10.00");
        assertTrue(await("onUserUnauthorized").startsWith("onUserUnauthorized[apiname=auth&"));
        presenter.uploadAuthInfo("auth-code", "alice");
        await("onUploadAuthInfoSuccess");
        presenter.preparePayment("10.00");
        String prepared = await("onPreparePaymentSuccess");
        String tradeNo = arg(prepared, 0);
        assertEquals("onPreparePaymentSuccess[" + tradeNo + ", out_trade_no=" + tradeNo + "&total_amount=10.00&subject=red_packet]", prepared);
        RedPacketInfo info = packet("10.00", null, null);
        info.tradeNo = tradeNo;
        presenter.sendRedPacket(info);
        // An unpaid order is refused with 1003 through onError, not through a send error.
        assertEquals("onError[1003, 订单未支付]", await("onError"));
        server.markOrderPaid(tradeNo);
        presenter.sendRedPacket(info);
        assertEquals("onSendPacketSuccess[" + lastId() + "]", await("onSendPacketSuccess"));
        // The packet is paid by the order, so the change balance stays at 0.00.
        assertEquals("0.00", server.balance("alice"));
        calls.clear();
        presenter.preparePayment("5.00");
        tradeNo = arg(await("onPreparePaymentSuccess"), 0);
        server.markOrderPaid(tradeNo);
        // The send is delivered but its answer is lost. Success is still reported, through the
        // status check, and nothing is charged to change.
        loseAnswersTo("packet/send", true);
        info = packet("5.00", null, null);
        info.tradeNo = tradeNo;
        presenter.sendRedPacket(info);
        assertEquals("onSendPacketSuccess[" + lastId() + "]", await("onSendPacketSuccess"));
        assertEquals("0.00", server.balance("alice"));
    }

    /**
     * Scans all recorded calls and keeps the last "id " entry. It returns null when no id was
     * recorded.
     */
    private String lastId() {
        String id = null;
        for (String call : calls) {
            id = call.startsWith("id ") ? call.substring(3) : id;
        }
        return id;
    }
}
