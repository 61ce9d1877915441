/*
 * A popup with two choices, sent and received, both wired to one click listener, so the caller
 * tells them apart by view id.
 */
package com.ralnebex.redpacketui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ralnebex.redpacketui.R;

/**
 * 红包记录类型的选择：发出的、收到的
 */
public class RecordTypePopup extends PopupWindow {

    public RecordTypePopup(Context context, View.OnClickListener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.rp_popup_record_type, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        getContentView().findViewById(R.id.tv_choose_send).setOnClickListener(listener);
        getContentView().findViewById(R.id.tv_choose_received).setOnClickListener(listener);
        // Taps outside dismiss the popup, which the constructor's last argument also makes
        // focusable.
        setOutsideTouchable(true);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rp_bg_popup));
    }
}
