/*
 * Loads a packet's detail by sender and receiver ids with a page index and size. The view gets a
 * single-packet detail, or a group detail with that page's entries and a PageInfo, or an error.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.bean.PageInfo;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;
import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

import java.util.ArrayList;

public interface RPDetailContract {

    interface View {
        void showSinglePacketDetail(RedPacketInfo redPacketInfo);

        void showGroupPacketDetail(RedPacketInfo redPacketInfo, ArrayList<RedPacketInfo> list, PageInfo pageInfo);

        void showDetailError(String code, String errorMessage);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        void getPacketDetail(String sendId, String recvId, int pageIndex, int pageSize);
    }
}
