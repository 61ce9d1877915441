/*
 * Reads the app key string from the application's manifest meta-data and splits it at its last '#'
 * into an org part and an app part. It also creates a device identifier once and stores it through
 * RPPreferenceManager. The lazily created singleton holds no state of its own.
 * RPPreferenceManager.init must have run before initDeviceId is called, because its getInstance
 * throws otherwise.
 */
package com.ralnebex.redpacketsdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class AppInfoUtil {
    private static AppInfoUtil instance;

    public static AppInfoUtil getInstance() {
        if (null == instance) {
            synchronized (AppInfoUtil.class) {
                if (null == instance) {
                    instance = new AppInfoUtil();
                }
            }
        }
        return instance;
    }

    private AppInfoUtil() {
    }

    private ApplicationInfo getApplicationInfo(Context context) {
        ApplicationInfo applicationInfo = null;
        try {
            // GET_META_DATA is required for the returned ApplicationInfo to carry the metaData
            // bundle. If the package lookup fails, the method logs the error and returns null, and
            // readEaseMobAppKey turns that null into an exception.
            applicationInfo = context.getPackageManager().getApplicationInfo(context
                    .getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return applicationInfo;
    }

    private String readEaseMobAppKey(Context context) {
        ApplicationInfo applicationInfo = getApplicationInfo(context);
        String appKey = "";
        if (applicationInfo != null) {
            // Bundle.getString returns null when the key is absent, and the two public getters
            // treat null the same as an empty key.
            appKey = applicationInfo.metaData.getString("EASEMOB_APPKEY");
        } else {
            throw new NullPointerException("ApplicationInfo is null");
        }
        return appKey;
    }

    /**
     * 获取OrgName
     *
     * @return
     */
    public String getOrgName(Context context) {
        String appKey = readEaseMobAppKey(context);
        if(!TextUtils.isEmpty(appKey) && appKey.contains("#")){
            // 取#的前一段
            return appKey.substring(0, appKey.lastIndexOf("#"));
        }
        return null;
    }

    /**
     * 获取AppName
     *
     * @return
     */
    public String getAppName(Context context) {
        String appKey = readEaseMobAppKey(context);
        if(!TextUtils.isEmpty(appKey) && appKey.contains("#")){
            // 取#的后一段
            return appKey.substring(appKey.lastIndexOf("#") + 1, appKey.length());
        }
        return null;
    }

    /**
     * 初始化deviceId
     */
    public void initDeviceId(Context context) {
        String deviceId = RPPreferenceManager.getInstance().getDeviceId();
        // 获取保存好的deviceId
        if (TextUtils.isEmpty(deviceId)) {
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                // The ANDROID_ID is hashed into a name-based UUID unless it equals this one
                // literal value. In that case the telephony device id is hashed instead, or a
                // random UUID is used when that id is null.
                if (!"9774d56d682e549c".equals(android_id)) {
                    deviceId = UUID.nameUUIDFromBytes(android_id.getBytes("utf8")).toString();
                } else {
                    final String dev_id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    deviceId = (dev_id != null ? UUID.nameUUIDFromBytes(dev_id.getBytes("utf8")).toString() : UUID
                            .randomUUID().toString());
                }
            } catch (Exception e) {
                // Any failure here falls back to a random UUID, so a value is always stored.
                // Failures include a null ANDROID_ID, which throws on getBytes, and a telephony
                // lookup that throws.
                deviceId = UUID.randomUUID().toString();
            }
            RPPreferenceManager.getInstance().setDeviceId(deviceId);
        }
    }
}
