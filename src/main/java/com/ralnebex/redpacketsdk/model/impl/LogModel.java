/*
 * Posts log text under the "logs" key to "log" and reports either the reply's string form or the
 * error to a single listener.
 */
package com.ralnebex.redpacketsdk.model.impl;

/**
 * 上传错误日志（JSON 数组文本）
 */
public class LogModel extends BaseModel {

    public interface LogListener {
        void onLogSuccess(String message);

        void onLogError(String errorCode, String errorMessage);
    }

    private LogListener mListener;

    public void setListener(LogListener listener) {
        mListener = listener;
    }

    /**
     * The listener must be set first, because both callbacks use it.
     */
    public void uploadLog(String fileContent) {
        request("log", body(null, "logs", fileContent), result -> mListener.onLogSuccess(result.toString()),
                (code, msg) -> mListener.onLogError(code, msg));
    }
}
