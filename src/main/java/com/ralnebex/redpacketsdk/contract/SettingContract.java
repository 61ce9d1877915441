/*
 * RedPacket.initSetting implements this view and forwards both outcomes to RPTokenCallback.
 */
package com.ralnebex.redpacketsdk.contract;

import com.ralnebex.redpacketsdk.presenter.IBasePresenter;

public interface SettingContract {

    interface View {
        void onSettingSuccess();

        void onSettingError(String errorCode, String errorMsg);
    }

    interface Presenter<T> extends IBasePresenter<T> {
        void initSetting();
    }
}
