package com.ralnebex.redpacketsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.model.impl.BaseModel;
import com.ralnebex.redpacketsdk.utils.FileUtil;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;
import com.ralnebex.stubs.RedPacketServer;
import com.yuntongxun.ecsdk.ECDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part for SDK tests: the stand-in server on loopback, the SDK initialised with a
 * current user, views that record each call as "name[args]", and a bounded wait for a call.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected RedPacketServer server;
    protected final RedPacketInfo user = new RedPacketInfo();
    protected final List<String> calls = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        // The SDK's singletons keep the first context they are given; each test is a new host.
        for (Class<?> type : new Class<?>[]{RPPreferenceManager.class, FileUtil.class, RedPacket.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = RedPacketServer.start(0);
        BaseModel.setServerUrl(server.getUrl());
        RedPacket.getInstance().initRedPacket(RuntimeEnvironment.getApplication(), RedPacket.AUTH_METHOD_YTX, () -> user);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    protected <T> T view(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type},
                (proxy, method, args) -> calls.add(method.getName() + (args == null ? "[]" : Arrays.toString(args))));
    }

    /**
     * Runs the main looper until a recorded call starts with the prefix, and returns that call.
     */
    protected String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + calls);
    }

    /**
     * The host signs a user in to its IM and asks the SDK for a token and the settings.
     */
    protected void signIn(String userId) throws InterruptedException {
        user.currentUserId = userId;
        user.currentNickname = userId + "-nick";
        ECDevice.signIn("app1", userId, "im-" + userId);
        RedPacket.getInstance().initRPToken(new RPTokenCallback() {
            public void onTokenSuccess() {
                calls.add("token " + userId);
            }

            public void onSettingSuccess() {
                calls.add("setting " + userId);
            }

            public void onError(String code, String message) {
                calls.add("tokenError " + code + " " + message);
            }
        });
        await("setting " + userId);
    }
}
