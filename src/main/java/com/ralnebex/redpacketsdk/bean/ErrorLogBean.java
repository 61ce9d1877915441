/*
 * Records one failed request as a Serializable bean holding a name, URL, timestamp, error text and
 * request id, accessed through plain getters and setters. BaseModel.request hands these same five
 * values to FileUtil for every failed request.
 */
package com.ralnebex.redpacketsdk.bean;

import java.io.Serializable;

/**
 * 请求错误日志，FileUtil 以序列化对象的形式写入日志文件
 */
public class ErrorLogBean implements Serializable {
    /**
     * A fixed version id lets Java serialization read objects written earlier, as long as field
     * changes stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String url;
    /**
     * Kept as a string; BaseModel passes currentTimeMillis converted with String.valueOf.
     */
    private String timestamp;
    private String errorMsg;
    private String requestId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
