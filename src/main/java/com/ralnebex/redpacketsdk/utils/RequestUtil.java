/*
 * Builds the header map for SDK requests from the stored token and device id, a fixed version tag
 * and a fresh request id, and logs the headers with the token removed. getTokenData loads a class
 * by name and calls its no-arg constructor and its getDataMap method by reflection, then parses
 * the result as JSON into a TokenData. The lazily created singleton holds no state, and
 * RPPreferenceManager must be initialised before headers are built.
 */
package com.ralnebex.redpacketsdk.utils;

import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.bean.TokenData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class RequestUtil {

    private static RequestUtil instance;

    public static RequestUtil getInstance() {
        if (null == instance) {
            synchronized (RequestUtil.class) {
                if (null == instance) {
                    instance = new RequestUtil();
                }
            }
        }
        return instance;
    }

    private RequestUtil() {
    }

    /**
     * 读取DeviceId
     *
     * @return
     */
    private String readDeviceId() {
        return RPPreferenceManager.getInstance().getDeviceId();
    }

    /**
     * 读取Token
     *
     * @return
     */
    private String readRPToken() {
        return RPPreferenceManager.getInstance().getRPToken();
    }

    public HashMap<String, String> getRequestHeader() {
        HashMap<String, String> headerInfo = new HashMap<>();
        headerInfo.put("x-auth-token", readRPToken());
        headerInfo.put("device-id", readDeviceId());
        headerInfo.put("version", "android_rp_ali_1.1.3");
        // 生成1000~9999的随机整数
        int random = 1000 + (int) (Math.random() * 9000.0);
        // The request id is the millisecond timestamp followed directly by the four random digits.
        // For example, 123456 and 5500 give "1234565500".
        headerInfo.put("request-id", String.valueOf(System.currentTimeMillis()) + random);
        // 日志中不输出token
        HashMap<String, String> logInfo = new HashMap<>(headerInfo);
        logInfo.remove("x-auth-token");
        RPLogger.log("header_info", logInfo.toString());
        return headerInfo;
    }

    /**
     * 尝试从sdk中获取tokenData
     */
    public TokenData getTokenData() {
        RPLogger.log("RedPacket", "Get TokenData From YTX Start!");
        TokenData tokenData = new TokenData();
        try {
            // 通过反射获取tokenData
            Class ytxClass = Class.forName("com.yuntongxun.ecsdk.ECDevice");
            Constructor constructor = ytxClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            Method method = ytxClass.getDeclaredMethod("getDataMap");
            method.setAccessible(true);
            // The return value's toString() must be JSON object text; anything else throws and is
            // handled by the catch below.
            String tokenDataString = method.invoke(object).toString();
            JSONObject jsonObject = new JSONObject(tokenDataString);

            tokenData.timestamp = jsonObject.optString("timestamp");
            tokenData.imToken = jsonObject.optString("imToken");
            tokenData.userName = jsonObject.optString("userName");
            tokenData.appId = jsonObject.optString("appId");
            tokenData.authMethod = RedPacket.AUTH_METHOD_YTX;

            RPLogger.log("RedPacket", "TokenData Params :" + tokenData.toString());
        } catch (Exception e) {
            e.printStackTrace();
            RPLogger.log("RedPacket", "Get TokenData From YTX Exception :" + e.getMessage());
        }

        return tokenData;
    }

    public String getRequestId() {
        // A whole new header map is built and logged on every call, so this id is new each time
        // and differs from any id already sent.
        return getRequestHeader().get("request-id");
    }

}
