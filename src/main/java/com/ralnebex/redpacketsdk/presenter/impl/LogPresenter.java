/*
 * Uploads log text through LogModel and deletes the local log file only after the upload reports
 * success, so a failed upload keeps the file.
 */
package com.ralnebex.redpacketsdk.presenter.impl;

import com.ralnebex.redpacketsdk.model.impl.LogModel;
import com.ralnebex.redpacketsdk.contract.LogContract;
import com.ralnebex.redpacketsdk.utils.FileUtil;

/**
 * sdk日志上传
 *
 */
public class LogPresenter implements LogModel.LogListener, LogContract.Presenter {

    private LogModel mLogModel;

    public LogPresenter() {
        mLogModel = new LogModel();
        mLogModel.setListener(this);
    }

    @Override
    public void uploadLog(String fileContent) {
        mLogModel.uploadLog(fileContent);
    }

    @Override
    public void onLogSuccess(String message) {
        // 日志上传成功后，删除日志文件
        FileUtil.getInstance().deleteFile();
    }

    @Override
    public void onLogError(String errorCode, String errorMessage) {

    }
}
