/*
 * Wraps a single text message in a full-width frame: the constructors inflate the notice layout
 * into this view and keep its message TextView, which setNoticeMessage then updates.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.milador.musicplayalong.R;

public class FeatureNoticeView extends FrameLayout {
    private TextView noticeMessage;


    public FeatureNoticeView(Context context) {
        super(context);
        init(context);
    }

    public FeatureNoticeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.feature_notice_view, this, true);

        this.noticeMessage = (TextView) findViewById(R.id.notice_message);
    }

    /**
     * Works as soon as construction finishes, because init has already looked up the TextView.
     */
    public void setNoticeMessage(String msg) {
        this.noticeMessage.setText(msg);
    }
}
