/*
 * Checks how the SDK gets its token and settings. With AUTH_METHOD_YTX they come from the host's
 * IM sign-in. With AUTH_METHOD_EASE_MOB they come from the EASEMOB_APPKEY metadata, split into org
 * and app names. RPAuthTokenPresenter builds an auth token from TokenData. The tests read back
 * what RPPreferenceManager stored, and show that a token is reused until its expiry passes or
 * another user signs in.
 */
package com.ralnebex.redpacketsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.bean.TokenData;
import com.ralnebex.redpacketsdk.contract.AuthTokenContract;
import com.ralnebex.redpacketsdk.presenter.impl.RPAuthTokenPresenter;
import com.ralnebex.redpacketsdk.utils.AppInfoUtil;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;
import com.ralnebex.redpacketsdk.utils.RequestUtil;
import com.yuntongxun.ecsdk.ECDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The token through the host's sign-in (YTX and EaseMob), the settings, the auth token.
 */
public class TokenTest extends SdkTestBase {

    @Test
    public void ytxSignInStoresTokenAndSettingsThenReusesTheToken() throws Exception {
        // Taking the time before sign-in bounds the expiry: it must fall 7200000 ms (two hours)
        // after a moment between this line and the check.
        long before = System.currentTimeMillis();
        signIn("alice");
        RPPreferenceManager preferences = RPPreferenceManager.getInstance();
        String token = preferences.getRPToken();
        // Only the two callbacks are recorded, in this order: token first, then settings.
        assertEquals("[token alice, setting alice]", calls.toString());
        assertTrue(preferences.getTokenExpiresTime() >= before + 7200000L
                && preferences.getTokenExpiresTime() <= System.currentTimeMillis() + 7200000L);
        assertEquals("红包服务", preferences.getOwnerName());
        assertEquals("200.00", preferences.getLimit());
        assertArrayEquals(new String[]{"恭喜发财，大吉大利！", "新年快乐，万事如意！", "一点心意，笑纳！"}, preferences.getGreetings());
        List<RedPacketInfo> random = preferences.getRandomGreeting();
        assertEquals("6.66 六六大顺 8.88 恭喜发财", random.get(0).redPacketAmount + " " + random.get(0).redPacketGreeting
                + " " + random.get(1).redPacketAmount + " " + random.get(1).redPacketGreeting);
        assertTrue(preferences.getSettingExpiresTime() > before);

        // A repeat sign-in with an unexpired token still calls both callbacks but keeps the stored
        // token.
        again("alice");
        assertEquals("[token alice, setting alice]", calls.toString());
        assertEquals(token, preferences.getRPToken());
        // Moving the expiry 1 ms into the past forces the next sign-in to fetch a new token.
        preferences.setTokenExpiresTime(System.currentTimeMillis() - 1);
        again("alice");
        String renewed = preferences.getRPToken();
        assertNotEquals(token, renewed);
        // An empty IM token makes initRPToken fail with 1001 naming imToken. A proper sign-in for
        // bob then stores a token different from alice's renewed one.
        ECDevice.signIn("app1", "bob", "");
        user.currentUserId = "bob";
        RedPacket.getInstance().initRPToken(view(RPTokenCallback.class));
        // await("on") matches the first callback of any kind, so a success would also be returned
        // and fail the assertEquals.
        assertEquals("onError[1001, 认证信息不完整：imToken]", await("on"));
        again("bob");
        assertNotEquals(renewed, preferences.getRPToken());
    }

    @Test
    public void easeMobTokenFromTheAppKeyAndItsErrors() throws Exception {
        // Re-initializes the SDK with the EaseMob method, replacing the YTX setup from startHost.
        RedPacket.getInstance().initRedPacket(RuntimeEnvironment.getApplication(), RedPacket.AUTH_METHOD_EASE_MOB, () -> user);
        user.currentUserId = "carol";
        // The key "org#app" is split at '#', giving the org and app names checked below.
        appKey("org#app");
        RedPacket.getInstance().initRPToken(view(RPTokenCallback.class));
        await("onSettingSuccess");
        assertEquals("[onTokenSuccess[], onSettingSuccess[]]", calls.toString());
        Application application = RuntimeEnvironment.getApplication();
        assertEquals("org app", AppInfoUtil.getInstance().getOrgName(application) + " " + AppInfoUtil.getInstance().getAppName(application));

        calls.clear();
        user.currentUserId = "dave";
        // A key with no '#' yields no org name, so the token request fails with 1001 naming
        // orgName.
        appKey("orgapp");
        RedPacket.getInstance().initRPToken(view(RPTokenCallback.class));
        assertEquals("onError[1001, 认证信息不完整：orgName]", await("on"));
    }

    @Test
    public void authTokenFromTokenData() throws Exception {
        RPAuthTokenPresenter presenter = new RPAuthTokenPresenter();
        presenter.attach(view(AuthTokenContract.View.class));
        ECDevice.signIn("app1", "erin", "im-erin");
        // TokenData is built from the IM sign-in just made. Success carries a 36-character token
        // of hex digits and dashes.
        presenter.initAuthToken(RequestUtil.getInstance().getTokenData());
        assertTrue(calls.toString(), await("onAuthToken").matches("onAuthTokenSuccess\\[[0-9a-f-]{36}]"));

        calls.clear();
        // An empty TokenData fails on the first missing field, orgName.
        presenter.initAuthToken(new TokenData());
        assertEquals("onAuthTokenError[1001, 认证信息不完整：orgName]", await("onAuthToken"));
    }

    /**
     * Clears calls so the next assertion sees only this sign-in's callbacks.
     */
    private void again(String userId) throws InterruptedException {
        calls.clear();
        signIn(userId);
    }

    /**
     * Replaces the whole metadata bundle in the package info that Robolectric's package manager
     * returns, so only this key is present.
     */
    private void appKey(String key) {
        Application application = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("EASEMOB_APPKEY", key);
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = metaData;
    }
}
