/*
 * A title bar whose layout is merged into this horizontal LinearLayout. The constructor reads the
 * title and the right-hand text from XML attributes. The setters later change the texts,
 * visibilities and click listeners of the inflated child views.
 */
package com.ralnebex.redpacketui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnebex.redpacketui.R;

/**
 * 标题栏：左侧返回，中间标题和副标题，右侧图片或文字按钮
 */
public class RPTitleBar extends LinearLayout {

    private TextView titleView;
    private TextView subTitleView;

    public RPTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.color.rp_title_bg);
        // attachToRoot is true, so the layout's views become children of this bar and findViewById
        // can find them straight away.
        LayoutInflater.from(context).inflate(R.layout.rp_title_bar, this, true);
        titleView = findViewById(R.id.tv_title);
        subTitleView = findViewById(R.id.tv_sub_title);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RPTitleBar);
        titleView.setText(array.getString(R.styleable.RPTitleBar_rp_title));
        String rightText = array.getString(R.styleable.RPTitleBar_rp_right_text);
        // Without rp_right_text, the right-hand view keeps whatever text the layout gives it.
        if (rightText != null) {
            ((TextView) findViewById(R.id.tv_title_right)).setText(rightText);
        }
        // The TypedArray is recycled only after both attributes have been read from it.
        array.recycle();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubTitle(String subTitle) {
        subTitleView.setText(subTitle);
    }

    public void setSubTitleVisibility(int visibility) {
        subTitleView.setVisibility(visibility);
    }

    public void setRightImageLayoutVisibility(int visibility) {
        // The right-hand and left views are looked up on every call. Only the two title views are
        // kept in fields.
        findViewById(R.id.iv_title_right).setVisibility(visibility);
    }

    public void setRightTextLayoutVisibility(int visibility) {
        findViewById(R.id.tv_title_right).setVisibility(visibility);
    }

    public void setLeftLayoutClickListener(OnClickListener listener) {
        findViewById(R.id.tv_title_left).setOnClickListener(listener);
    }

    public void setRightTextLayoutClickListener(OnClickListener listener) {
        findViewById(R.id.tv_title_right).setOnClickListener(listener);
    }
}
