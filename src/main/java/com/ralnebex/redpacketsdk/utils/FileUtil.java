/*
 * Keeps a local file, log.txt in the cache directory, of serialized ErrorLogBean records and
 * uploads them as one JSON array once enough have built up or the file is old enough. The record
 * count and the file's creation time live in RPPreferenceManager next to the file.
 * writeObjectToFile increments the count, and deleteFile resets both values. init must be given a
 * Context before getInstance is called. checkUpload is the trigger: it reads the records, converts
 * each to JSON and passes the list to LogPresenter.
 */
package com.ralnebex.redpacketsdk.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.ralnebex.redpacketsdk.bean.ErrorLogBean;
import com.ralnebex.redpacketsdk.presenter.impl.LogPresenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil {
    private Context context;
    private static volatile FileUtil instance;

    private FileUtil(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the instance, and any Context passed to later calls is ignored.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new FileUtil(context);
        }
    }

    public static synchronized FileUtil getInstance() {
        if (instance == null) {
            throw new RuntimeException("please init first!");
        }
        return instance;
    }

    private boolean isMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * The check is on external storage state, while the returned path is the context's cache
     * directory. When storage is not mounted, callers get "" and treat it as no place to write or
     * read.
     */
    private String getCachePath() {
        if (isMounted()) {
            return context.getCacheDir().toString();
        }
        return "";
    }

    public boolean writeObjectToFile(Object object) {
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        File file;
        if (isMounted()) {
            if (TextUtils.isEmpty(getCachePath()) || object == null) {
                return false;
            }
            file = new File(getCachePath(), "log.txt");
            try {
                int oldLen = RPPreferenceManager.getInstance().getFileLength();
                if (file.exists()) {
                    fileOutputStream = new FileOutputStream(file, true);
                    objectOutputStream = new ObjectOutputStream(fileOutputStream);
                    // 追加写入时去掉新流写入的4字节流头
                    FileChannel channel = fileOutputStream.getChannel();
                    // Opening a new ObjectOutputStream in append mode writes its stream header
                    // right away, so the channel sits 4 bytes past the old end of the file.
                    // Truncating back to that end leaves a single continuous stream. Without this
                    // step, readErrorLogs, which reads through one ObjectInputStream, would fail
                    // at the second header.
                    long position = channel.position() - 4;
                    channel.truncate(position);
                    objectOutputStream.writeObject(object);
                    objectOutputStream.flush();

                    // The count goes up once per appended record. checkUpload compares this stored
                    // count against its threshold and never counts the objects inside the file.
                    RPPreferenceManager.getInstance().setFileLength(oldLen + 1);
                    return true;
                } else if (file.createNewFile()) {
                    // The creation time is recorded only when the file is first made.
                    // getMinutesSince measures the file's age from this value.
                    RPPreferenceManager.getInstance().setFileTime(System.currentTimeMillis());
                    fileOutputStream = new FileOutputStream(file);
                    objectOutputStream = new ObjectOutputStream(fileOutputStream);
                    objectOutputStream.writeObject(object);
                    objectOutputStream.flush();
                    RPPreferenceManager.getInstance().setFileLength(oldLen + 1);
                    return true;
                }
            } catch (Exception exception) {
                // If a write fails, the method returns false and the stored count is left
                // unchanged.
                return false;
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (objectOutputStream != null) {
                        objectOutputStream.close();
                    }
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return false;
    }

    private ArrayList<ErrorLogBean> readErrorLogs() {
        ArrayList<ErrorLogBean> list = new ArrayList();
        if (TextUtils.isEmpty(getCachePath())) return list;
        File file = new File(getCachePath(), "log.txt");
        if (file.exists()) {
            FileInputStream fileInputStream = null;
            ObjectInputStream objectInputStream = null;
            ErrorLogBean errorLogBean;
            try {
                fileInputStream = new FileInputStream(file);
                objectInputStream = new ObjectInputStream(fileInputStream);
                // Reading stops when the file has no bytes left. An exception stops the loop too,
                // but the records read before it stay in the list.
                while (fileInputStream.available() > 0) {
                    errorLogBean = (ErrorLogBean) objectInputStream.readObject();
                    list.add(errorLogBean);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    public boolean deleteFile() {
        boolean isDelete = false;
        // The count and time are reset even when no file exists. Because checkUpload first
        // requires the file, the zero time is never measured, and the next write sets a fresh
        // time.
        RPPreferenceManager.getInstance().setFileLength(0);
        RPPreferenceManager.getInstance().setFileTime(0l);
        File file = new File(getCachePath(), "log.txt");
        if (file.exists()) {
            isDelete = file.delete();
        }
        return isDelete;
    }

    private boolean logFileExists() {
        if (TextUtils.isEmpty(getCachePath())) return false;
        File file = new File(getCachePath(), "log.txt");
        return file.exists();
    }

    public boolean checkUpload(long now) {
        if (logFileExists()) {
            int errorCount = getLogCount();
            long timeUp = getMinutesSince(now);
            // Either limit triggers an upload. For example, 3 records in a file created 45 minutes
            // ago upload because 45 >= 30. Returning true only means the upload was handed off;
            // the file is not deleted here.
            if (errorCount >= 10 || timeUp >= 30) {
                uploadLogs();
                return true;
            }
            return false;
        }
        return false;
    }

    private void uploadLogs() {
        ArrayList<ErrorLogBean> list = readErrorLogs();
        // An empty or unreadable file results in no upload at all.
        if (list.size() == 0) return;
        ArrayList<JSONObject> jsonObjectList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            JSONObject jsonObject = toJsonObject(list.get(i));
            // A bean whose JSON conversion fails is left out, and the rest are still sent.
            if (jsonObject != null) {
                jsonObjectList.add(jsonObject);
            }
        }
        LogPresenter logPresenter = new LogPresenter();
        // ArrayList.toString joins each JSONObject's JSON text inside brackets, which produces a
        // JSON array such as [{...}, {...}].
        logPresenter.uploadLog(jsonObjectList.toString());
    }

    private int getLogCount() {
        return RPPreferenceManager.getInstance().getFileLength();
    }

    private long getMinutesSince(long now) {
        long createAt = RPPreferenceManager.getInstance().getFileTime();
        // Integer division truncates to whole minutes, so 179,999 ms gives 2. When no time is
        // stored, the default is the current time, which gives 0.
        return (now - createAt) / (1000 * 60);
    }

    private JSONObject toJsonObject(ErrorLogBean errorLogBean) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", errorLogBean.getName());
            jsonObject.put("url", errorLogBean.getUrl());
            jsonObject.put("timestamp", errorLogBean.getTimestamp());
            jsonObject.put("errorMsg", errorLogBean.getErrorMsg());
            // The key "request-id" matches the header name that RequestUtil sends, so a logged
            // error can be matched to its request.
            jsonObject.put("request-id", errorLogBean.getRequestId());
            return jsonObject;
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return null;
    }

    public ErrorLogBean createObject(String name, String url, String timestamp, String errorMsg, String requestId) {
        ErrorLogBean errorLogBean = new ErrorLogBean();
        errorLogBean.setName(name);
        errorLogBean.setUrl(url);
        errorLogBean.setTimestamp(timestamp);
        // A null or empty message is replaced with a fixed default text, so each record carries
        // some message.
        if (TextUtils.isEmpty(errorMsg)) {
            errorLogBean.setErrorMsg("token expired or illegal");
        } else {
            errorLogBean.setErrorMsg(errorMsg);
        }
        errorLogBean.setRequestId(requestId);
        return errorLogBean;
    }
}
