/*
 * Keeps the attached view in mView between attach and detach. detach clears it whatever the value
 * of retainInstance.
 */
package com.ralnebex.redpacketsdk.presenter;

/**
 * Presenter 基类，持有 View
 */
public class BasePresenter<V> implements IBasePresenter<V> {

    protected V mView;

    @Override
    public void attach(V view) {
        mView = view;
    }

    @Override
    public void detach(boolean retainInstance) {
        mView = null;
    }
}
