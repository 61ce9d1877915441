/*
 * Pages through received or sent records. The type fixed at construction goes out with each page
 * request, and the pageData result reaches a single callback.
 */
package com.ralnebex.redpacketsdk.model.impl;

import java.util.Map;

/**
 * 收到的或发出的红包记录（head 为合计，list、page 为当前页）
 */
public class RecordModel extends BaseModel {

    public static final int RECORD_TYPE_RECEIVED = 0;
    public static final int RECORD_TYPE_SENT = 1;

    public interface RecordCallback {
        void onRecordListSuccess(Map<String, Object> result);

        void onRecordListError(String errorCode, String errorMsg);
    }

    /**
     * Final, so each instance lists only one record type. A separate model is needed for the other
     * list.
     */
    private final int mRecordType;
    private RecordCallback mCallback;

    /**
     * @param recordType RECORD_TYPE_RECEIVED 或 RECORD_TYPE_SENT
     */
    public RecordModel(int recordType) {
        mRecordType = recordType;
    }

    public void setCallback(RecordCallback callback) {
        mCallback = callback;
    }

    /**
     * 页码从 0 开始
     */
    public void getRecordList(int pageNo, int pageSize) {
        // The page number and page size are passed through without checks.
        request("record", body(null, "type", mRecordType, "pageNo", pageNo, "pageSize", pageSize),
                result -> mCallback.onRecordListSuccess(pageData(result)), (code, msg) -> mCallback.onRecordListError(code, msg));
    }
}
