package com.milador.musicplayalong;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Arranges children in a fixed number of equal-width vertical columns, taking the count from an
 * integer resource when the view is built. addView(View) places each child in the column that
 * currently holds the fewest children, so columns are balanced by count, not by height.
 * removeAllViews empties the columns but keeps them. Only the one-argument addView is overridden;
 * other addView overloads attach a view straight to this horizontal layout.
 */
public class MultiColumnLinearLayout extends LinearLayout {
    private List<LinearLayout> mList;
    
    public MultiColumnLinearLayout(Context context) {
        super(context);
        init();
    }

    public MultiColumnLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultiColumnLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mList = new ArrayList<LinearLayout>();

        setOrientation(LinearLayout.HORIZONTAL);
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.vertical_divider_transparent_16dp, null));
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Equal weight on every column shares the width evenly between them.
        params.weight = 1;
        
        int columnSize = getContext().getResources().getInteger(R.integer.product_package_list_column_size);
        
        for (int i = 0; i < columnSize; i++) {
            LinearLayout layout = new LinearLayout(this.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setShowDividers(SHOW_DIVIDER_BEGINNING | SHOW_DIVIDER_MIDDLE);
            layout.setDividerDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.horizontal_divider, null));
            // Goes through super so each column becomes a direct child of this layout rather than
            // being put into a column.
            super.addView(layout, params);
            
            mList.add(layout);
        }
    }
    
    @Override
    public void addView(View child) {
        LinearLayout fewest = null;
        
        for (LinearLayout layout : mList) {
            if (null == fewest) {
                fewest = layout;
            } else if (layout.getChildCount() < fewest.getChildCount()) {
                fewest = layout;
            }
        }
        
        fewest.addView(child);
    }
    
    /**
     * Only the columns' children are removed, so later addView calls still have columns to fill.
     */
    public void removeAllViews() {

        for (LinearLayout layout : mList) {
            layout.removeAllViews();
        }
    }
}
