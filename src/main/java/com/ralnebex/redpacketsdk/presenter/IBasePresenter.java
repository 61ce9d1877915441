package com.ralnebex.redpacketsdk.presenter;

/**
 * 所有 Contract.Presenter 的公共部分：绑定与分离 View
 */
public interface IBasePresenter<V> {

    void attach(V view);

    void detach(boolean retainInstance);
}
