/*
 * Stores the SDK's persistent settings in a private SharedPreferences file named
 * "RedPacketSettings": tokens, URLs, the device id, money limits, greetings, payment choices and
 * the error-log bookkeeping used by FileUtil. init must be given a Context before getInstance is
 * called. The constructor creates one Editor that every setter shares; each setter puts one value
 * and commits it synchronously before returning. Getters return a default when a key is missing,
 * and two of them parse a stored JSON string into an array or list.
 */
package com.ralnebex.redpacketsdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：
 * <p>
 * 红包sdk本地数据管理器
 */
public class RPPreferenceManager {
    private static RPPreferenceManager instance;
    /**
     * These static fields are assigned by the constructor, so they stay null until init has run.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    /**
     * The lint warning is suppressed because edit() is kept here without a commit; each setter
     * commits its own change.
     */
    @SuppressLint("CommitPrefEdits")
    private RPPreferenceManager(Context context) {
        preferences = context.getSharedPreferences("RedPacketSettings", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Only the first call's Context is used, and later calls do nothing.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new RPPreferenceManager(context);
        }
    }

    public static synchronized RPPreferenceManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("please init first!");
        }
        return instance;
    }

    private final static String rpTokenKey = "SHARED_KEY_LM_TOKEN";

    public void setRPToken(String value) {
        editor.putString(rpTokenKey, value);
        editor.commit();
    }

    public String getRPToken() {
        return preferences.getString(rpTokenKey, null);
    }

    private final static String openUrlKey = "SHARED_KEY_OPEN_URL";

    public void setOpenUrl(String value) {
        editor.putString(openUrlKey, value);
        editor.commit();
    }

    public String getOpenUrl() {
        return preferences.getString(openUrlKey, null);
    }

    private final static String bgUrlKey = "SHARED_KEY_BG_URL";

    public void setBgUrl(String value) {
        editor.putString(bgUrlKey, value);
        editor.commit();
    }

    public String getBgUrl() {
        return preferences.getString(bgUrlKey, null);
    }

    private final static String deviceIdKey = "SHARED_KEY_DEVICE_ID";

    /**
     * These setters are package-private, so code outside this package can read the device id and
     * the file bookkeeping but cannot write them.
     */
    void setDeviceId(String value) {
        editor.putString(deviceIdKey, value);
        editor.commit();
    }

    public String getDeviceId() {
        return preferences.getString(deviceIdKey, null);
    }

    private final static String limitKey = "SHARED_KEY_MONEY_LIMIT";

    public void setLimit(String value) {
        editor.putString(limitKey, value);
        editor.commit();
    }

    public String getLimit() {
        // Money limits are stored as strings, with "100" as the default upper limit and "0.01" as
        // the minimum.
        return preferences.getString(limitKey, "100");
    }
    private final static String fileTimeKey = "SHARED_KEY_FILE_TIME";

    void setFileTime(long value) {
        editor.putLong(fileTimeKey, value);
        editor.commit();
    }

    long getFileTime() {
        // When no creation time is stored, the default is the current time, so a log file's age
        // reads as zero minutes.
        return preferences.getLong(fileTimeKey, System.currentTimeMillis());
    }

    private final static String fileLengthKey = "SHARED_KEY_FILE_LENGTH";

    void setFileLength(int fileLength) {
        editor.putInt(fileLengthKey, fileLength);
        editor.commit();
    }

    int getFileLength() {
        // This is the number of records appended to the log file, not its size in bytes.
        return preferences.getInt(fileLengthKey, 0);
    }

    private final static String appUserIdKey = "SHARED_KEY_APP_USER_ID";

    public void setAppUserId(String value) {
        editor.putString(appUserIdKey, value);
        editor.commit();
    }

    public String getAppUserId() {
        return preferences.getString(appUserIdKey, null);
    }

    private final static String tokenExpiresTimeKey = "SHARED_KEY_TOKEN_EXPIRES_TIME";

    public void setTokenExpiresTime(long value) {
        editor.putLong(tokenExpiresTimeKey, value);
        editor.commit();
    }

    public long getTokenExpiresTime() {
        // -1 means no expiry time has been stored yet.
        return preferences.getLong(tokenExpiresTimeKey, -1l);
    }

    private final static String greetingsKey = "SHARED_KEY_GREETING";

    public void setGreetings(String value) {
        editor.putString(greetingsKey, value);
        editor.commit();
    }

    public String[] getGreetings() {
        // The stored value must be a JSON array of strings: "[\"a\",\"b\"]" gives {"a","b"}. A
        // missing, empty or unparseable value gives an empty array.
        String str = preferences.getString(greetingsKey, "");
        String[] arr = {};
        if (!TextUtils.isEmpty(str)) {
            try {
                JSONArray array = new JSONArray(str);
                int len = array.length();
                arr = new String[len];
                for (int i = 0; i < len; i++) {
                    arr[i] = array.getString(i);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arr;
    }

    private final static String ownerNameKey = "SHARED_KEY_OWNER_NAME";

    public void setOwnerName(String value) {
        editor.putString(ownerNameKey, value);
        editor.commit();
    }

    public String getOwnerName() {
        return preferences.getString(ownerNameKey, null);
    }

    private final static String minLimitKey = "SHARED_KEY_MONEY_MIN_LIMIT";

    public void setMinLimit(String value) {
        editor.putString(minLimitKey, value);
        editor.commit();
    }

    public String getMinLimit() {
        return preferences.getString(minLimitKey, "0.01");
    }

    private final static String settingExpiresTimeKey = "SHARED_KEY_SETTING_EXPIRES_TIME";

    public void setSettingExpiresTime(long value) {
        editor.putLong(settingExpiresTimeKey, value);
        editor.commit();
    }

    public long getSettingExpiresTime() {
        return preferences.getLong(settingExpiresTimeKey, -1l);
    }

    private final static String maxGroupPacketCountKey = "SHARED_KEY_MAX_GROUP_PACKET_COUNT";

    public void setMaxPacketCount(int value) {
        editor.putInt(maxGroupPacketCountKey, value);
        editor.commit();
    }

    public int getMaxPacketCount() {
        // The default is 100 when nothing has been stored.
        return preferences.getInt(maxGroupPacketCountKey, 100);
    }

    private final static String authMethodKey = "SHARED_KEY_AUTH_METHOD";

    public void setAuthMethod(String value) {
        editor.putString(authMethodKey, value);
        editor.commit();
    }

    public String getAuthMethod() {
        // The default is the auth method constant defined in RedPacket.
        return preferences.getString(authMethodKey, RedPacket.AUTH_METHOD_EASE_MOB);
    }

    private final static String aliAccountKey = "SHARED_KEY_ALI_ACCOUNT";

    public void setAliAccount(String value) {
        editor.putString(aliAccountKey, value);
        editor.commit();
    }

    public String getAliAccount() {
        return preferences.getString(aliAccountKey, "");
    }

    private final static String recentPayTypeKey = "SHARED_KEY_RECENT_PAY_TYPE";

    public void setRecentPayType(int value) {
        editor.putInt(recentPayTypeKey, value);
        editor.commit();
    }

    public int getRecentPayType() {
        // -1 means no payment has succeeded yet.
        return preferences.getInt(recentPayTypeKey, -1);
    }

    private final static String sha256Key = "SHARED_KEY_SHA256";

    public void setSHA256(boolean value) {
        editor.putBoolean(sha256Key, value);
        editor.commit();
    }

    public boolean isSHA256() {
        return preferences.getBoolean(sha256Key, false);
    }

    /**
     * 清除用户在本地的缓存信息
     */
    public void clearCache() {
        // The device id and auth method are read before the clear so they can be written back.
        // Every other key is removed.
        String deviceId = getDeviceId();
        String authMethod = getAuthMethod();
        // This clear runs through a new editor with apply, which updates the in-memory values at
        // once. The setDeviceId and setAuthMethod calls that follow then write through the shared
        // editor.
        preferences.edit().clear().apply();
        setDeviceId(deviceId);
        setAuthMethod(authMethod);
    }

    private final static String randomGreetingKey = "SHARED_KEY_RANDOM_GREETING";

    public void setRandomGreeting(String value) {
        editor.putString(randomGreetingKey, value);
        editor.commit();
    }

    /**
     * Each array element is an object with "Amount" and "Greeting". {"Amount":1.5,"Greeting":"hi"}
     * becomes the amount "1.5" and the greeting "hi". A missing Amount reads as NaN, and the
     * method returns an empty list when the stored value is empty or fails to parse.
     */
    public ArrayList<RedPacketInfo> getRandomGreeting() {
        String str = preferences.getString(randomGreetingKey, "");
        ArrayList<RedPacketInfo> arr = new ArrayList<>();
        if (!TextUtils.isEmpty(str)) {
            try {
                JSONArray array = new JSONArray(str);
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject itemObject = array.optJSONObject(i);
                        RedPacketInfo info = new RedPacketInfo();
                        info.redPacketAmount = Double.toString(itemObject.optDouble("Amount"));
                        info.redPacketGreeting = itemObject.optString("Greeting");
                        arr.add(info);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arr;
    }
}
