/*
 * Loads pages of records of the type given at construction and routes each result by the event tag
 * stored when the request was made. getRecordList saves the tag before asking the model for a
 * page. Tag 326 refreshes the list with its list, head and page entries, and any other tag appends
 * a page. Only the latest tag is kept, so overlapping requests share it.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import com.ralnebex.redpacketsdk.model.impl.RecordModel;
import com.ralnebex.redpacketsdk.bean.PageInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.contract.RPRecordContract;
import com.ralnebex.redpacketsdk.presenter.BasePresenter;

import java.util.ArrayList;
import java.util.Map;

public class RPRecordPresenter extends BasePresenter<RPRecordContract.View>
        implements RecordModel.RecordCallback, RPRecordContract.Presenter<RPRecordContract.View> {

    private RecordModel mRecordModel;
    private int mEventTag;

    public RPRecordPresenter(int recordType) {
        mRecordModel = new RecordModel(recordType);
        mRecordModel.setCallback(this);
    }

    @Override
    public void getRecordList(int event, int pageno, int pagesize) {
        mEventTag = event;
        mRecordModel.getRecordList(pageno, pagesize);
    }

    @Override
    public void onRecordListSuccess(Map<String, Object> result) {
        // 326 为首次加载，其余为加载更多
        if (mEventTag == 326) {
            // The map entries are cast to their expected types, so a different type under these
            // keys would throw ClassCastException.
            ArrayList billInfoArrayList = (ArrayList) result.get("list");
            RedPacketInfo head = (RedPacketInfo) result.get("head");
            PageInfo page = (PageInfo) result.get("page");
            mView.refreshListData(billInfoArrayList, head, page);
        } else {
            ArrayList billInfoArrayList = (ArrayList) result.get("list");
            PageInfo page = (PageInfo) result.get("page");
            mView.addMoreListData(billInfoArrayList, page);
        }
    }

    @Override
    public void onRecordListError(String errorCode, String errorMsg) {
        // Errors are reported as "326" for a first load and as "336" for every other tag, whatever
        // tag was passed.
        if (mEventTag == 326) {
            mView.onLoadError("326", errorMsg);
        } else {
            mView.onLoadError("336", errorMsg);
        }
    }

    @Override
    public void detach(boolean isFinishing) {
        super.detach(isFinishing);
        mRecordModel.release();
    }
}
