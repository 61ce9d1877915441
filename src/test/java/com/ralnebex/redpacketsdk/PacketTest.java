/*
 * Sends real packets through SendPacketPresenter, receives them as other users, and checks what
 * the open, detail, receive and record presenters report. Each helper builds a fresh presenter,
 * attaches a recording view, runs one call and turns the resulting callback into a short string.
 * keep adds a proxy that saves each callback's arguments by method name, so those strings can show
 * fields of the beans that were passed. as switches the signed-in user. packets builds the shared
 * scenario whose ids and random share the later assertions depend on.
 */
package com.ralnebex.redpacketsdk;

import static com.ralnebex.redpacketsdk.presenter.impl.OpenPacketPresenter.STATUS_EVENT_TAG_AD;
import static com.ralnebex.redpacketsdk.presenter.impl.OpenPacketPresenter.STATUS_EVENT_TAG_NOT_AD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnebex.redpacketsdk.bean.PageInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.OpenPacketContract;
import com.ralnebex.redpacketsdk.contract.RPDetailContract;
import com.ralnebex.redpacketsdk.contract.RPRecordContract;
import com.ralnebex.redpacketsdk.contract.ReceivePacketContract;
import com.ralnebex.redpacketsdk.contract.SendPacketContract;
import com.ralnebex.redpacketsdk.model.impl.RecordModel;
import com.ralnebex.redpacketsdk.presenter.impl.OpenPacketPresenter;
import com.ralnebex.redpacketsdk.presenter.impl.PacketDetailPresenter;
import com.ralnebex.redpacketsdk.presenter.impl.RPRecordPresenter;
import com.ralnebex.redpacketsdk.presenter.impl.ReceivePacketPresenter;
import com.ralnebex.redpacketsdk.presenter.impl.SendPacketPresenter;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Open, detail, receive and records of packets that users really sent.
 */
public class PacketTest extends SdkTestBase {

    /**
     * Landing URL given to ad packets. A successful ad receive reports it as its third value.
     */
    private static final String LANDING = "https://ad.example/landing";
    /**
     * Arguments of the latest call to each view method. keep proxies fill it and call clears it.
     */
    private final Map<String, Object[]> args = new HashMap<>();
    /**
     * Bob's amount from the random packet, captured by packets for the record totals.
     */
    private String randShare;

    @Test
    public void openPacketByDirectionAndChatType() throws Exception {
        String[] ids = packets();
        as("alice");
        String member = send("member", "2.00", 1, "bob");
        // Each string is the sender, the direction, the chat type and the second openPacketSuccess
        // argument. Alice sees her own packets as SEND.
        assertEquals("alice SEND 2 false", open(ids[0], STATUS_EVENT_TAG_NOT_AD));
        assertEquals("alice SEND 2 true", open(ids[1], STATUS_EVENT_TAG_NOT_AD));
        assertEquals("alice SEND 1 false", open(ids[2], STATUS_EVENT_TAG_NOT_AD));
        assertEquals("alice SEND 2 false", open(member, STATUS_EVENT_TAG_NOT_AD));
        // After alice's receive attempt on the random packet, its last value for her turns from
        // true to false.
        receive(ids[1], "rand");
        assertEquals("alice SEND 2 false", open(ids[1], STATUS_EVENT_TAG_NOT_AD));
        as("bob");
        // For bob the last value is false on avg, which he took in packets, and true on the member
        // packet he has not received.
        assertEquals("alice RECEIVE 2 false", open(ids[0], STATUS_EVENT_TAG_NOT_AD));
        assertEquals("alice RECEIVE 2 true", open(member, STATUS_EVENT_TAG_NOT_AD));
        as("carol");
        assertEquals("alice RECEIVE 2 true", open(ids[0], STATUS_EVENT_TAG_NOT_AD));
        assertEquals("alice RECEIVE 1 false", open(ids[2], STATUS_EVENT_TAG_NOT_AD));

        // An ad packet opened with the ad tag reports no direction and chat type 0.
        String ad = server.addAdPacket("sponsor", "1.00", 1, LANDING);
        assertEquals("sponsor null 0 false", open(ad, STATUS_EVENT_TAG_AD));

        // After 25 hours, carol's existing session is rejected with 1002, while a fresh sign-in as
        // dave gets the expired callback.
        server.passTime(25 * 3600 * 1000L);
        assertEquals("onError[1002, token无效或已过期]", open(ids[0], STATUS_EVENT_TAG_NOT_AD));
        as("dave");
        assertEquals("onPacketExpired[红包已过期]", open(ids[0], STATUS_EVENT_TAG_NOT_AD));
    }

    @Test
    public void detailIsSingleOrPagedGroupByTypeAndDirection() throws Exception {
        String[] ids = packets();
        as("carol");
        receive(ids[0], "avg");
        as("alice");
        // Pages of size 1 over avg's two receivers: page 0 holds bob with more to come, and page 1
        // holds carol with none.
        assertEquals("group [bob-nick] 2 true", detail(ids[0], 0, 1));
        assertEquals("group [carol-nick] 2 false", detail(ids[0], 1, 1));
        assertEquals("single bob-nick 3.00 null", detail(ids[2], 0, 12));
        as("bob");
        // Seen by receiver bob, the avg packet comes back as a single detail with no nickname, the
        // 10.00 total and his 5.00 share as myAmount.
        assertEquals("single null 10.00 5.00", detail(ids[0], 0, 12));
        assertEquals("group [bob-nick] 1 false", detail(ids[1], 0, 12));
        assertEquals("showDetailError[3011, 红包不存在]", detail("rp-unknown", 0, 12));
    }

    @Test
    public void receiveOnceUntilSnappedUpAndAdPacketWithStatistics() throws Exception {
        as("alice");
        server.seedWallet("alice", "100.00", "123456");
        String avg = send("avg", "10.00", 2, "");
        // A sender cannot take her own packet (3012). After bob and carol take the two shares,
        // dave finds it snapped up.
        assertEquals("onError[3012, 不能领取该红包]", receive(avg, "avg"));
        as("bob");
        assertEquals("onReceivePacketSuccess[" + avg + ", 5.00, null]", receive(avg, "avg"));
        assertEquals("onRedPacketAlreadyReceived[]", receive(avg, "avg"));
        as("carol");
        receive(avg, "avg");
        as("dave");
        assertEquals("onRedPacketSnappedUp[avg]", receive(avg, "avg"));

        String ad = server.addAdPacket("sponsor", "1.00", 1, LANDING);
        assertEquals("onReceivePacketSuccess[" + ad + ", 1.00, " + LANDING + "]", receive(ad, "rand"));
        // sendAdStatistics reports to no view, so the loop polls for up to five seconds until the
        // main looper has queued work, and only then reads the server's events.
        new ReceivePacketPresenter().sendAdStatistics(ad, "click");
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        assertEquals("[dave click " + ad + "]", server.events().toString());
        // Bob keeps only his avg share, and dave got the whole 1.00 ad packet.
        assertEquals("5.00 1.00", server.balance("bob") + " " + server.balance("dave"));
    }

    @Test
    public void receivedAndSentRecordsFirstPageMoreAndErrors() throws Exception {
        packets();
        RPRecordPresenter received = new RPRecordPresenter(RecordModel.RECORD_TYPE_RECEIVED);
        received.attach(keep(RPRecordContract.View.class));
        // Bob is still signed in from packets. His total is 5.00 + 3.00 + randShare over 3
        // packets, and page 0 of size 2 shows the 3.00 share and randShare with more to come.
        assertEquals("first " + new BigDecimal("8.00").add(new BigDecimal(randShare)) + " 3 [3.00, " + randShare + "] true",
                records(received, 326, 0, 2));
        // Page 1 holds the remaining 5.00 avg share and reports no more pages.
        assertEquals("more [5.00] false", records(received, 336, 1, 2));
        // A page size of 0 is rejected, and the event code passed in comes back in the error.
        assertEquals("onLoadError[326, 分页参数无效]", records(received, 326, 0, 0));
        assertEquals("onLoadError[336, 分页参数无效]", records(received, 336, 1, 0));
        as("alice");
        RPRecordPresenter sent = new RPRecordPresenter(RecordModel.RECORD_TYPE_SENT);
        sent.attach(keep(RPRecordContract.View.class));
        // Alice sent 10.00 + 10.00 + 3.00 = 23.00 in 3 packets, all on one page of 12.
        assertEquals("first 23.00 3 [3.00, 10.00, 10.00] false", records(sent, 326, 0, 12));
    }

    /**
     * Alice sends avg (2 x 5.00), rand (10.00 in 2) and const (3.00 to bob); bob takes a share of
     * each (randShare of the rand one). Returns their ids in that order.
     */
    private String[] packets() throws InterruptedException {
        as("alice");
        server.seedWallet("alice", "100.00", "123456");
        String[] ids = {send("avg", "10.00", 2, ""), send("rand", "10.00", 2, ""), send("const", "3.00", 1, "bob")};
        as("bob");
        receive(ids[0], "avg");
        String rand = receive(ids[1], "rand");
        // The receive string has the form onReceivePacketSuccess[id, amount, landing], so the
        // share is the text between the first and last ", ". For example, [x, 4.37, null] gives
        // 4.37.
        randShare = rand.substring(rand.indexOf(", ") + 2, rand.lastIndexOf(", "));
        receive(ids[2], "const");
        return ids;
    }

    private void as(String userId) throws InterruptedException {
        calls.clear();
        signIn(userId);
    }

    /**
     * Clears both the recorded callback strings and the saved arguments, runs the action, and
     * returns the string that await matches with an empty prefix, which any callback satisfies.
     */
    private String call(Runnable action) throws InterruptedException {
        calls.clear();
        args.clear();
        action.run();
        return await("");
    }

    /**
     * The proxy saves each call's arguments by method name, overwriting earlier calls of the same
     * name. It then forwards to the recording view so await still sees the call.
     */
    @SuppressWarnings("unchecked")
    private <T> T keep(Class<T> type) {
        T recorder = view(type);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, values) -> {
            args.put(method.getName(), values);
            return method.invoke(recorder, values);
        });
    }

    /**
     * Packets are paid with password 123456, matching seedWallet. The call must end in
     * sendPacketToChat, and the text inside its brackets is returned, so sendPacketToChat[abc]
     * gives abc.
     */
    private String send(String type, String amount, int count, String receiverId) throws InterruptedException {
        SendPacketPresenter presenter = new SendPacketPresenter();
        presenter.attach(view(SendPacketContract.View.class));
        RedPacketInfo info = new RedPacketInfo();
        info.redPacketType = type;
        info.redPacketAmount = amount;
        info.totalCount = count;
        info.receiverId = receiverId;
        info.payPwd = "123456";
        String call = call(() -> presenter.sendRedPacket(info));
        assertTrue(call, call.startsWith("sendPacketToChat["));
        return call.substring("sendPacketToChat[".length(), call.length() - 1);
    }

    private String receive(String id, String type) throws InterruptedException {
        ReceivePacketPresenter presenter = new ReceivePacketPresenter();
        presenter.attach(view(ReceivePacketContract.View.class));
        return call(() -> presenter.receiveRedPacket(id, type));
    }

    /**
     * Returns the raw callback string when openPacketSuccess was not called, so errors such as
     * onPacketExpired reach the assertion unchanged.
     */
    private String open(String id, int eventTag) throws InterruptedException {
        OpenPacketPresenter presenter = new OpenPacketPresenter(eventTag);
        presenter.attach(keep(OpenPacketContract.View.class));
        String call = call(() -> presenter.openRedPacket(id));
        Object[] opened = args.get("openPacketSuccess");
        if (opened == null) {
            return call;
        }
        RedPacketInfo head = (RedPacketInfo) opened[0];
        return head.senderId + " " + head.messageDirect + " " + head.chatType + " " + opened[1];
    }

    /**
     * A single detail prints the receiver's nickname, the amount and myAmount. A group detail
     * prints the receivers' nicknames plus totalCount and hasMore from its PageInfo. Anything else
     * returns the raw callback.
     */
    @SuppressWarnings("unchecked")
    private String detail(String id, int pageNo, int pageSize) throws InterruptedException {
        PacketDetailPresenter presenter = new PacketDetailPresenter();
        presenter.attach(keep(RPDetailContract.View.class));
        String call = call(() -> presenter.getPacketDetail(id, "", pageNo, pageSize));
        Object[] single = args.get("showSinglePacketDetail");
        Object[] group = args.get("showGroupPacketDetail");
        if (single != null) {
            RedPacketInfo head = (RedPacketInfo) single[0];
            return "single " + head.receiverNickname + " " + head.redPacketAmount + " " + head.myAmount;
        }
        if (group == null) {
            return call;
        }
        List<String> names = new ArrayList<>();
        for (RedPacketInfo info : (List<RedPacketInfo>) group[1]) {
            names.add(info.receiverNickname);
        }
        PageInfo page = (PageInfo) group[2];
        return "group " + names + " " + page.totalCount + " " + page.hasMore;
    }

    /**
     * refreshListData marks a first page and carries the summary bean as its second argument.
     * addMoreListData has no summary, so those pages print as "more". In both, the PageInfo is the
     * last argument.
     */
    @SuppressWarnings("unchecked")
    private String records(RPRecordPresenter presenter, int event, int pageNo, int pageSize) throws InterruptedException {
        String call = call(() -> presenter.getRecordList(event, pageNo, pageSize));
        Object[] first = args.get("refreshListData");
        Object[] result = first != null ? first : args.get("addMoreListData");
        if (result == null) {
            return call;
        }
        List<String> amounts = new ArrayList<>();
        for (RedPacketInfo info : (List<RedPacketInfo>) result[0]) {
            amounts.add(info.redPacketAmount);
        }
        RedPacketInfo head = first == null ? null : (RedPacketInfo) first[1];
        return (head == null ? "more " : "first " + head.totalMoney + " " + head.totalCount + " ") + amounts + " "
                + ((PageInfo) result[result.length - 1]).hasMore;
    }
}
