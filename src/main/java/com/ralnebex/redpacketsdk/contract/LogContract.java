/*
 * Declares only a presenter, which takes log text as one string to upload; no view is defined.
 */
package com.ralnebex.redpacketsdk.contract;

public interface LogContract {

    interface Presenter {
        void uploadLog(String fileContent);
    }
}
