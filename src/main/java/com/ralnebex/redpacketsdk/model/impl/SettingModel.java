/*
 * Fetches the packet settings and writes each field, along with an expiry time, into
 * RPPreferenceManager. It then hands the stored greetings back to a single listener.
 */
package com.ralnebex.redpacketsdk.model.impl;

import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;

/**
 * 拉取红包设置：服务方名称、金额限制、祝福语、群红包最大个数，保存后回调
 */
public class SettingModel extends BaseModel {

    public interface SettingListener {
        void onSettingSuccess(String[] set);

        void onSettingError(String errorCode, String errorMsg);
    }

    private SettingListener mListener;

    public void setListener(SettingListener listener) {
        mListener = listener;
    }

    public void initSetting() {
        request("setting", body(null), result -> {
            RPPreferenceManager preferences = RPPreferenceManager.getInstance();
            preferences.setOwnerName(result.getString("ownerName"));
            preferences.setLimit(result.getString("limit"));
            preferences.setMinLimit(result.getString("minLimit"));
            // The greeting arrays are stored as JSON text. The callback reads the greetings back
            // from the preferences, not from the reply.
            preferences.setGreetings(result.getJSONArray("greetings").toString());
            preferences.setRandomGreeting(result.getJSONArray("randomGreetings").toString());
            preferences.setMaxPacketCount(result.getInt("maxPacketCount"));
            // expiresIn is in seconds, so a value of 3600 gives now plus 3,600,000 ms.
            preferences.setSettingExpiresTime(System.currentTimeMillis() + result.getLong("expiresIn") * 1000);
            mListener.onSettingSuccess(preferences.getGreetings());
        }, (code, msg) -> mListener.onSettingError(code, msg));
    }
}
