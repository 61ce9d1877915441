/*
 * Base class of the models. request sends one POST per call on its own thread and posts the
 * outcome to the main looper. The static helpers convert between beans and JSON by reflection over
 * public fields: body and packetBody build request bodies, while fill, infoList, pageData, toMap
 * and payInfo turn answers back into beans, lists and maps. The server URL is shared by all
 * models, while each model instance has its own released flag.
 */
package com.ralnebex.redpacketsdk.model.impl;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ralnebex.redpacketsdk.RedPacket;
import com.ralnebex.redpacketsdk.bean.PageInfo;
import com.ralnebex.redpacketsdk.bean.PayInfo;
import com.ralnebex.redpacketsdk.bean.PayTypeInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.utils.FileUtil;
import com.ralnebex.redpacketsdk.utils.RPPreferenceManager;
import com.ralnebex.redpacketsdk.utils.RequestUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有 Model 的基类：请求以 JSON 体 POST 到 {serverUrl}/{path}，在后台线程发送，在主线程回调。
 * 应答为 {"code":"0000","msg":"...","data":{...}}，其余 code 连同 msg 按错误回调，
 * 网络异常或读不懂的应答为 "-100"；失败的请求写入错误日志；release() 之后不再回调。
 */
public abstract class BaseModel {

    /**
     * Read when each request is built, so a new URL affects only requests sent afterwards. It is
     * volatile so that a change made on any thread is seen.
     */
    private static volatile String sServerUrl = "https://rpv2.service.example/api";

    /**
     * Set on the caller's thread and read inside callbacks on the main thread. Once set it is
     * never cleared, so a released model stays silent for good.
     */
    private volatile boolean mReleased;

    /**
     * 红包服务器地址
     */
    public static void setServerUrl(String url) {
        sServerUrl = url;
    }

    interface Success {
        /**
         * Allowed to throw: request turns any exception into a -100 failure and logs it.
         */
        void onSuccess(JSONObject data) throws Exception;
    }

    interface Failure {
        void onError(String code, String msg);
    }

    /**
     * 停止回调
     */
    public void release() {
        mReleased = true;
    }

    protected void request(final String path, final JSONObject body, final Success success, final Failure failure) {
        final String url = sServerUrl + "/" + path;
        // Headers are taken on the calling thread before the worker starts. The same map later
        // supplies the request id for the error log.
        final HashMap<String, String> header = RequestUtil.getInstance().getRequestHeader();
        // Bound to the main looper, so both callbacks run on the main thread whichever thread
        // called request.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // Stays -100 unless the answer parses and contains a code. Connection, write, read and
            // parse failures therefore all report -100 with the exception text.
            String code = "-100";
            String msg;
            JSONObject data = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    // Header entries with null values are skipped rather than sent.
                    if (entry.getValue() != null) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                // A status of 400 or above is read from the error stream, so a JSON body on an
                // error status is still parsed for its code and msg.
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                in.close();
                JSONObject answer = new JSONObject(text.toString("UTF-8"));
                data = answer.optJSONObject("data");
                msg = answer.optString("msg");
                // Read last and with getString: a missing code throws, which leaves -100 in place
                // and replaces msg with the exception text.
                code = answer.getString("code");
            } catch (Exception e) {
                msg = String.valueOf(e);
            }
            final String resultCode = code;
            final String resultMsg = msg;
            // A missing data object becomes an empty one, so success handlers never receive null.
            // A handler that then calls getString on it fails, and that failure is reported as
            // -100.
            final JSONObject resultData = data == null ? new JSONObject() : data;
            handler.post(() -> {
                String errorCode = resultCode;
                String errorMsg = resultMsg;
                if ("0000".equals(errorCode)) {
                    // A released model drops successes without logging them, while failures below
                    // are still logged.
                    if (mReleased) {
                        return;
                    }
                    try {
                        success.onSuccess(resultData);
                        return;
                    } catch (Exception e) {
                        // A throwing success handler turns the success into a -100 failure, which
                        // is logged and reported like any other failure.
                        errorCode = "-100";
                        errorMsg = String.valueOf(e);
                    }
                }
                // The log name is "rp.error." followed by the path with slashes turned into dots;
                // for example, path "pay/info" gives "rp.error.pay.info". The timestamp is
                // milliseconds as a string.
                FileUtil.getInstance().writeObjectToFile(FileUtil.getInstance().createObject("rp.error." + path.replace('/', '.'), url,
                        String.valueOf(System.currentTimeMillis()), errorMsg, header.get("request-id")));
                // Logging above happens even for a released model; only the callback is withheld.
                if (!mReleased) {
                    failure.onError(errorCode, errorMsg);
                }
            });
        }).start();
    }

    /**
     * 不需要结果的请求（失败只写错误日志）
     */
    protected void post(String path, JSONObject body) {
        // Both callbacks are empty, yet request still writes failures to the error log.
        request(path, body, data -> {
        }, (code, msg) -> {
        });
    }

    /**
     * 请求体：bean 的公有字段，再加上成对给出的键值（值为 null 的键不发送）
     */
    static JSONObject body(Object bean, Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            if (bean != null) {
                // getFields returns public fields, inherited ones included. putOpt skips null
                // values, so unset fields are not sent.
                for (Field field : bean.getClass().getFields()) {
                    // Static fields such as RedPacketInfo.CREATOR are left out.
                    if (!Modifier.isStatic(field.getModifiers())) {
                        json.putOpt(field.getName(), field.get(bean));
                    }
                }
            }
            // Pairs are applied after the bean fields, so a pair overrides a field of the same
            // name, and a null value removes that key. Keys must be strings at even positions and
            // the count must be even, or an exception is thrown.
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException | IllegalAccessException e) {
            // Wrapped as an unchecked exception, so callers need no checked exception; a
            // JSONException arises, for example, from a NaN or infinite double field.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /**
     * 按字段名把应答填进 bean 的公有字段（String、int、double、boolean）
     */
    static <T> T fill(T bean, JSONObject json) throws IllegalAccessException {
        for (Field field : bean.getClass().getFields()) {
            String name = field.getName();
            Class<?> type = field.getType();
            // isNull is true both for absent keys and for JSON null, so such fields keep their
            // current value.
            if (Modifier.isStatic(field.getModifiers()) || json.isNull(name)) {
                continue;
            }
            if (type == String.class) {
                // The opt getters convert values: a number becomes its string form, and "12.5"
                // becomes 12.5 for a double field. A value that cannot be converted gives 0, NaN
                // or false. Fields of other types, such as PayInfo's lists, are not touched.
                field.set(bean, json.optString(name));
            } else if (type == int.class) {
                field.setInt(bean, json.optInt(name));
            } else if (type == double.class) {
                field.setDouble(bean, json.optDouble(name));
            } else if (type == boolean.class) {
                field.setBoolean(bean, json.optBoolean(name));
            }
        }
        return bean;
    }

    static ArrayList<RedPacketInfo> infoList(JSONArray array) throws Exception {
        ArrayList<RedPacketInfo> list = new ArrayList<>();
        // A null array yields an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(fill(new RedPacketInfo(), array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * 分页应答：head、list、page
     */
    static HashMap<String, Object> pageData(JSONObject data) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        // head and page must both be present, or getJSONObject throws; list may be missing.
        map.put("head", fill(new RedPacketInfo(), data.getJSONObject("head")));
        map.put("list", infoList(data.optJSONArray("list")));
        map.put("page", fill(new PageInfo(), data.getJSONObject("page")));
        return map;
    }

    static HashMap<String, String> toMap(JSONObject data) {
        HashMap<String, String> map = new HashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // JSON null becomes a Java null rather than the text "null"; other values are stored
            // as strings.
            map.put(key, data.isNull(key) ? null : data.optString(key));
        }
        return map;
    }

    static PayInfo payInfo(JSONObject data) throws Exception {
        PayInfo payInfo = fill(new PayInfo(), data);
        // Both arrays must be present, or getJSONArray throws. Their entries are appended to the
        // lists that PayInfo creates empty.
        JSONArray modes = data.getJSONArray("payModeList");
        for (int i = 0; i < modes.length(); i++) {
            payInfo.payModeList.add(modes.getString(i));
        }
        JSONArray cards = data.getJSONArray("bankInfoList");
        for (int i = 0; i < cards.length(); i++) {
            payInfo.bankInfoList.add(fill(new PayTypeInfo(), cards.getJSONObject(i)));
        }
        return payInfo;
    }

    /**
     * 当前用户（宿主未提供时为空）
     */
    static RedPacketInfo currentUser() {
        RedPacket redPacket = RedPacket.getInstance();
        // Without a host callback this returns an empty bean, so packetBody's defaults are null
        // and body leaves those keys out.
        return redPacket.getRPInitRedPacketCallback() == null ? new RedPacketInfo()
                : redPacket.getRPInitRedPacketCallback().initCurrentUserSync();
    }

    /**
     * 发红包、转账的请求体：发送者的昵称、头像缺省取当前用户，支付密码按设置处理
     */
    static JSONObject packetBody(RedPacketInfo info) {
        RedPacketInfo user = currentUser();
        // An empty or null sender nickname or avatar falls back to the current user's. Because
        // pairs override the bean's own fields, the plain payPwd is replaced by the result of pwd.
        return body(info, "payPwd", pwd(info.payPwd),
                "senderNickname", TextUtils.isEmpty(info.senderNickname) ? user.currentNickname : info.senderNickname,
                "senderAvatarUrl", TextUtils.isEmpty(info.senderAvatarUrl) ? user.currentAvatarUrl : info.senderAvatarUrl);
    }

    /**
     * 支付密码：设置了 SHA256 时发送其 SHA-256 十六进制摘要，否则原样发送
     */
    static String pwd(String plain) {
        // A null password stays null, which makes body drop the payPwd key.
        if (plain == null || !RPPreferenceManager.getInstance().isSHA256()) {
            return plain;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(plain.getBytes("UTF-8"))) {
                // Two lowercase hex digits per byte turn the 32-byte digest into a 64-character
                // string.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
