/*
 * Builds its two single-line text views in code rather than from a layout, and setMedia fills them
 * from a Media item, so a list adapter can create one per row and rebind it.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.musicplayalong.common.appmodel.entity3.Media;

/**
 * One media item of a list: its title over its author.
 */
public class MediaView extends LinearLayout {
    private TextView titleView;
    private TextView authorView;

    public MediaView(Context context) {
        super(context);
        init(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // List adapters size the item through these params, so they exist from the start.
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView = new TextView(context);
        // Single-line, so a long title or author takes one line and does not wrap.
        titleView.setSingleLine(true);
        authorView = new TextView(context);
        authorView.setSingleLine(true);
        // The title is added first, so the vertical layout puts it above the author.
        addView(titleView);
        addView(authorView);
    }

    public void setMedia(Media media) {
        // A null media clears both lines, so a reused row shows no leftover text.
        titleView.setText(media != null ? media.getTitle() : null);
        authorView.setText(media != null ? media.getAuthor() : null);
    }
}
