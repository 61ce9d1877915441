package com.yuntongxun.ecsdk;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's YTX IM SDK entry, which cannot be had: it holds the data of the
 * signed-in IM user, which RequestUtil.getTokenData reads by reflection (private no-argument
 * constructor, getDataMap() whose toString is JSON text). A test or the example signs a user in.
 */
public class ECDevice {

    private static final Map<String, Object> sDataMap = new HashMap<>();

    private ECDevice() {
    }

    /**
     * The IM sign-in: stores the user's data with the sign-in time.
     */
    public static synchronized void signIn(String appId, String userName, String imToken) {
        sDataMap.put("appId", appId);
        sDataMap.put("userName", userName);
        sDataMap.put("imToken", imToken);
        sDataMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
    }

    public Object getDataMap() {
        synchronized (ECDevice.class) {
            return new JSONObject(sDataMap);
        }
    }
}
