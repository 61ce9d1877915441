/*
 * Runs the SDK end to end under Robolectric the way a host app would. It starts a RedPacketServer,
 * points BaseModel at its URL, signs in to the IM SDK, initialises RedPacket with a fixed current
 * user, and fetches the red packet token and settings. It then builds four SDK activities, passing
 * a RedPacketInfo as the "red_packet_info" extra where a screen needs one. For each screen it
 * prints the text of chosen TextViews, and for the web screen the URL it loaded. Every network
 * answer reaches the app through the main looper, so settle is called after each step that sends
 * requests.
 */
package com.ralnebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnebex.redpacketsdk.RPTokenCallback;
import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.model.impl.BaseModel;
import com.ralnebex.redpacketui.R;
import com.ralnebex.redpacketui.ui.activity.RPRecordActivity;
import com.ralnebex.redpacketui.ui.activity.RPTransferActivity;
import com.ralnebex.redpacketui.ui.activity.RPTransferDetailActivity;
import com.ralnebex.redpacketui.ui.activity.RPWebViewActivity;
import com.ralnebex.stubs.RedPacketServer;
import com.yuntongxun.ecsdk.ECDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, with Robolectric as the Android host: the stand-in server on loopback,
 * the SDK initialised with the current user, and the SDK's screens opened with the Intents a
 * chat app sends. Prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // The server must be running before any request, since each BaseModel request reads the
        // server URL at the moment it is sent.
        RedPacketServer server = RedPacketServer.start(0);
        BaseModel.setServerUrl(server.getUrl());
        ECDevice.signIn("demo-app", "alice", "im-token-alice");
        final RedPacketInfo currentUser = new RedPacketInfo();
        currentUser.currentUserId = "alice";
        currentUser.currentNickname = "Alice";
        // The lambda is the RPInitRedPacketCallback. RedPacket calls it whenever it needs the
        // current user, and it returns the same object each time.
        RedPacket.getInstance().initRedPacket(RuntimeEnvironment.getApplication(), RedPacket.AUTH_METHOD_YTX, () -> currentUser);
        // initRedPacket must come first, because initRPToken asks the stored callback for the
        // current user id. These callbacks print the token step's success, then the settings
        // step's success, or any error.
        RedPacket.getInstance().initRPToken(new RPTokenCallback() {
            public void onTokenSuccess() {
                System.out.println("Token: ok");
            }

            public void onSettingSuccess() {
                System.out.println("Settings: ok");
            }

            public void onError(String code, String message) {
                System.out.println("Token error " + code + ": " + message);
            }
        });
        // Token and settings answers are posted to the main looper, so they only run once settle
        // idles it.
        settle();

        // setup() takes the activity through create, start and resume. The settle that follows
        // lets its requests come back before the views are read.
        Activity records = Robolectric.buildActivity(RPRecordActivity.class).setup().get();
        settle();
        print("Records", records, R.id.tv_title, R.id.tv_record_nickname, R.id.tv_record_total_money, R.id.tv_record_total_count);

        RedPacketInfo receiver = new RedPacketInfo();
        receiver.receiverId = "bob";
        receiver.receiverNickname = "Bob";
        // The receiver travels through the Intent as a Parcel, so only the fields that
        // writeToParcel writes arrive.
        Activity transfer = Robolectric.buildActivity(RPTransferActivity.class,
                new Intent().putExtra("red_packet_info", receiver)).setup().get();
        settle();
        print("Transfer", transfer, R.id.tv_title, R.id.tv_sub_title, R.id.tv_transfer_receiver);

        RedPacketInfo sent = new RedPacketInfo();
        sent.messageDirect = "SEND";
        sent.receiverNickname = "Bob";
        sent.redPacketAmount = "8.00";
        sent.transferTime = "2026-12-16 10:00:00";
        // A sent transfer: messageDirect "SEND" with the receiver name, amount and time, all
        // passed to the detail screen in the same extra.
        Activity detail = Robolectric.buildActivity(RPTransferDetailActivity.class,
                new Intent().putExtra("red_packet_info", sent)).setup().get();
        settle();
        print("Transfer detail", detail, R.id.tv_transfer_detail, R.id.tv_transfer_detail_add, R.id.tv_transfer_detail_money,
                R.id.tv_transfer_detail_time);

        // The integer extra is passed as given. This screen is read right after setup, with no
        // settle.
        Activity web = Robolectric.buildActivity(RPWebViewActivity.class, new Intent().putExtra("webview_from", 1003)).setup().get();
        print("Web page", web, R.id.tv_title);
        // Robolectric's WebView shadow records the last URL passed to loadUrl, and that URL is
        // printed here.
        System.out.println("  loads " + shadowOf((WebView) web.findViewById(R.id.yzh_web_view)).getLastLoadedUrl());
        // Stopped only after the last screen, because every screen's requests go to this server.
        server.stop();
    }

    /**
     * Lets the screens' requests to the server come back.
     */
    private static void settle() throws InterruptedException {
        // Fifty rounds of idling the main looper, each with a 20 ms sleep, give background request
        // threads about one second to post their results. Each idle runs whatever has been posted
        // so far.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Each id must name a TextView in that activity's layout; otherwise the cast or the getText
     * call fails.
     */
    private static void print(String screen, Activity activity, int... ids) {
        System.out.println(screen + ":");
        for (int id : ids) {
            System.out.println("  " + ((TextView) activity.findViewById(id)).getText());
        }
    }
}
