/*
 * A title row with a text label and an action button. A tap on the button is passed to the
 * registered listener together with the product id set through setProductId. The product id is 0
 * until it is set, and taps are ignored until setActionClickListener is called.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class MyProductItemTitleView extends LinearLayout
        implements View.OnClickListener {

    private long productId;

    private TextView titleView;
    private TextView actionButton;
    private OnClickListener listener;

    public MyProductItemTitleView(Context context) {
        super(context);
        init(context);
    }

    public MyProductItemTitleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        setOrientation(HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.my_product_item_title_view, this, true);

        // Turns off baseline alignment so that the children are placed by their own layout
        // settings rather than by their text baselines.
        setBaselineAligned(false);

        titleView = (TextView) findViewById(R.id.title);

        actionButton = (TextView) findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        if (listener != null) {
            // Only the action button is registered with this listener, so the id passed on is that
            // button's id.
            listener.onClick(productId, view.getId());
        }
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    public void setActionClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public void enableActionButton(boolean enable) {
        actionButton.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public long getProductId() {
        return productId;
    }

    public interface OnClickListener {
        void onClick(long productId, int id);
    }
}
