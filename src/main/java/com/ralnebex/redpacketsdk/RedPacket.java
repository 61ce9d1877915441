/*
 * Acts as the SDK's single entry point. initRedPacket keeps the application context and the host's
 * current-user callback, and prepares preferences, files and the device id. initRPToken then
 * relies on that callback: it reuses a stored token for the same user while it is unexpired, or
 * exchanges IM auth data for a new one, and afterwards loads settings. Both steps report through
 * one RPTokenCallback. The presenters doing the work are held in fields, so a repeat call or
 * detachTokenPresenter can detach them.
 */
package com.ralnebex.redpacketsdk;

import android.content.Context;

import com.ralnebex.redpacketsdk.bean.TokenData;
import com.ralnebex.redpacketsdk.contract.RPTokenContract;
import com.ralnebex.redpacketsdk.contract.SettingContract;
import com.ralnebex.redpacketsdk.presenter.impl.RPTokenPresenter;
import com.ralnebex.redpacketsdk.presenter.impl.SettingPresenter;
import com.ralnebex.redpacketsdk.utils.AppInfoUtil;
import com.ralnebex.redpacketsdk.utils.FileUtil;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;
import com.ralnebex.redpacketsdk.utils.RequestUtil;

/**
 * 红包sdk入口
 */
public class RedPacket {

    /**
     * getTokenData tests only for AUTH_METHOD_YTX. Any other stored value, AUTH_METHOD_EASE_MOB
     * included, builds TokenData from the app's org and app names.
     */
    public static final String AUTH_METHOD_YTX = "AUTH_METHOD_YTX";
    public static final String AUTH_METHOD_EASE_MOB = "AUTH_METHOD_EASE_MOB";

    /**
     * Created on the first getInstance call and then reused by every later call.
     */
    private static RedPacket instance;

    private Context mContext;
    private RPInitRedPacketCallback mRPInitRedPacketCallback;
    private RPSendPacketCallback mRPSendPacketCallback;
    /**
     * Presenters for the current token and settings requests. Each is detached before it is
     * replaced, and detachTokenPresenter clears both.
     */
    private RPTokenPresenter mTokenPresenter;
    private SettingPresenter mSettingPresenter;

    /**
     * The null check is repeated inside the lock so that two threads racing on the first call
     * still create only one instance.
     */
    public static RedPacket getInstance() {
        if (null == instance) {
            synchronized (RedPacket.class) {
                if (null == instance) {
                    instance = new RedPacket();
                }
            }
        }
        return instance;
    }

    private RedPacket() {
    }

    public void initRedPacket(Context context, String authMethod, RPInitRedPacketCallback callback) {
        // Only the application context is kept, so an Activity passed in is not held by the
        // singleton.
        mContext = context.getApplicationContext();
        mRPInitRedPacketCallback = callback;
        // The preference manager is initialised here, before setAuthMethod below reaches it
        // through getInstance.
        RPPreferenceManager.init(mContext);
        FileUtil.init(mContext);
        AppInfoUtil.getInstance().initDeviceId(mContext);
        RPPreferenceManager.getInstance().setAuthMethod(authMethod);
    }

    public RPInitRedPacketCallback getRPInitRedPacketCallback() {
        return mRPInitRedPacketCallback;
    }

    public RPSendPacketCallback getRPSendPacketCallback() {
        return mRPSendPacketCallback;
    }

    public void setRPSendPacketCallback(RPSendPacketCallback callback) {
        mRPSendPacketCallback = callback;
    }

    /**
     * 获取红包token：本地token未过期时直接使用，否则用IM认证数据换取；之后拉取设置
     */
    public void initRPToken(final RPTokenCallback callback) {
        final RPPreferenceManager preferences = RPPreferenceManager.getInstance();
        // Fails if initRedPacket has not run, since the callback field is null until then.
        final String userId = mRPInitRedPacketCallback.initCurrentUserSync().currentUserId;
        // A null user id never matches, so it always leads to a fresh exchange.
        boolean sameUser = userId != null && userId.equals(preferences.getAppUserId());
        // Reuse needs all three conditions: the same user, a stored token, and an expiry later
        // than now. For example, an expiry of now+60000 ms reuses the token, while a token stored
        // for another user id is exchanged again.
        if (sameUser && preferences.getRPToken() != null
                && preferences.getTokenExpiresTime() > System.currentTimeMillis()) {
            // This path sends no token request, but settings are still fetched.
            callback.onTokenSuccess();
            initSetting(callback);
            return;
        }
        // Detaches both the earlier token presenter and the earlier settings presenter before a
        // new exchange starts.
        detachTokenPresenter();
        mTokenPresenter = new RPTokenPresenter();
        mTokenPresenter.attach(new RPTokenContract.View() {
            @Override
            public void onTokenSuccess(String token) {
                // The stored token belongs to this user only once it has been issued to them.
                preferences.setAppUserId(userId);
                callback.onTokenSuccess();
                initSetting(callback);
            }

            @Override
            public void onTokenError(String errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }
        });
        mTokenPresenter.initRPToken(getTokenData(userId));
    }

    private TokenData getTokenData(String userId) {
        if (AUTH_METHOD_YTX.equals(RPPreferenceManager.getInstance().getAuthMethod())) {
            // For YTX the TokenData comes entirely from RequestUtil, so userId is unused on this
            // path.
            return RequestUtil.getInstance().getTokenData();
        }
        TokenData tokenData = new TokenData();
        tokenData.authMethod = AUTH_METHOD_EASE_MOB;
        tokenData.orgName = AppInfoUtil.getInstance().getOrgName(mContext);
        tokenData.appName = AppInfoUtil.getInstance().getAppName(mContext);
        tokenData.appUserId = userId;
        return tokenData;
    }

    /**
     * Runs once a token is in hand, on both the cached path and the exchanged path. A settings
     * failure reaches the host through the same onError as a token failure.
     */
    private void initSetting(final RPTokenCallback callback) {
        if (mSettingPresenter != null) {
            mSettingPresenter.detach(true);
        }
        mSettingPresenter = new SettingPresenter();
        mSettingPresenter.attach(new SettingContract.View() {
            @Override
            public void onSettingSuccess() {
                callback.onSettingSuccess();
            }

            @Override
            public void onSettingError(String errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }
        });
        mSettingPresenter.initSetting();
    }

    /**
     * Can be called repeatedly: each presenter is detached once and its field cleared, so later
     * calls do nothing.
     */
    public void detachTokenPresenter() {
        if (mTokenPresenter != null) {
            mTokenPresenter.detach(true);
            mTokenPresenter = null;
        }
        if (mSettingPresenter != null) {
            mSettingPresenter.detach(true);
            mSettingPresenter = null;
        }
    }
}
