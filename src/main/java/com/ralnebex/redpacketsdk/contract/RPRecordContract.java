/*
 * Pages through the record list. A refresh brings the list with a head entry and a PageInfo,
 * matching the head, list and page keys of BaseModel.pageData; loading more brings only entries
 * and a PageInfo.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.bean.PageInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

import java.util.ArrayList;

public interface RPRecordContract {

    interface View {
        void refreshListData(ArrayList<RedPacketInfo> list, RedPacketInfo head, PageInfo page);

        void addMoreListData(ArrayList<RedPacketInfo> list, PageInfo page);

        void onLoadError(String errorCode, String errorMsg);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        void getRecordList(int event, int pageno, int pagesize);
    }
}
