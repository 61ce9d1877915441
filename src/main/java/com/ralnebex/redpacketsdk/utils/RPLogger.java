/*
 * Writes SDK log messages to Android's debug-level log under the given tag.
 */
package com.ralnebex.redpacketsdk.utils;

import android.util.Log;

/**
 * 红包sdk日志输出
 */
public class RPLogger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
