/*
 * Shows one product card on top of the shared ProductView, adding a composer or publisher line, a
 * touch-blocking mask and a checkbox for select mode. bindProduct chooses the subtitle text and
 * decides, from status, ownership and subscription, whether the mask hides the product button.
 * setSelectMode swaps the action and product buttons for the checkbox, and later clicks on the
 * card either toggle that checkbox or go to the ActionListener. Menu clicks for the playlist and
 * share items go to the listener first and fall back to the parent's handling otherwise.
 */
package com.milador.musicplayalong.special;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.ViewUtils;
import com.milador.musicplayalong.common.widget.ProductView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class MyProductView extends ProductView {

    private TextView composerText;
    private View expiredMask;

    private ActionListener actionListener;

    /**
     * When true, a click on the card toggles the checkbox and the product's selected flag instead
     * of opening the product.
     */
    private boolean isSelectMode;
    /**
     * Looked up from the layout and may be absent, which is why most uses check it for null.
     */
    private CheckBox checkBox;

    public MyProductView(Context context) {
        super(context);
    }

    public MyProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyProductView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        composerText = (TextView)findViewById(R.id.composer_text);
        checkBox = (CheckBox)findViewById(R.id.checkbox);

        coverView.setDisablePlayIcon(true);

        expiredMask = findViewById(R.id.expired_mask);
        if (expiredMask != null) {
            // swallow touches so the product below can't be used
            expiredMask.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        // Starts every card outside select mode, with the action and product buttons shown and the
        // checkbox hidden.
        setSelectMode(false);
    }

    /**
     * Always shows the composer name, unlike bindProduct, which switches to publishers for
     * products that are not single.
     */
    @Override
    public void setProduct(ProductV3 product) {
        super.setProduct(product);

        composerText.setText(product.getComposerName());

        if (checkBox != null) {
            checkBox.setChecked(product.isSelected());
        }

    }

    /**
     * Calling this after setSelectMode(true) sets the product button visible again, so select mode
     * must be reapplied after binding if the button should stay hidden.
     */
    @Override
    public void bindProduct(ProductV3 product) {
        super.bindProduct(product);

        if (product.isSingle()) {
            composerText.setText(product.getComposerName());
        } else {
            composerText.setText(product.getPublishers());
        }

        if (checkBox != null) {
            checkBox.setChecked(product.isSelected());
        }

        // Any status other than 4 unmasks the card; with status 4 the mask shows only when the
        // product is neither owned nor in a subscription, for example status 4, not owned, not
        // subscribed gives mask VISIBLE and product button GONE.
        if (product.getStatus() != 4) {
            if (expiredMask != null) expiredMask.setVisibility(View.GONE);
            productButton.setVisibility(View.VISIBLE);

        } else {
            if (product.isOwn() || product.isInSubscription(getContext())) {
                // owned or subscribed product
                if (expiredMask != null) expiredMask.setVisibility(View.GONE);
                productButton.setVisibility(View.VISIBLE);

            } else {
                // neither owned nor subscribed: show mask
                if (expiredMask != null) expiredMask.setVisibility(View.VISIBLE);
                productButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the title from the inherited product field, so a product must already be bound; the
     * highlight uses the title's current text colour.
     */
    public void highlightTitle(String key) {
        title.setText(ViewUtils.getHighlightKeyword(product.getTitle(), key, title.getCurrentTextColor()));
    }

    public void setSelectMode(boolean enabled) {
        isSelectMode = enabled;
        if (enabled) {
            if (actionButton != null) actionButton.setVisibility(View.GONE);
            if (productButton != null) productButton.setVisibility(View.GONE);
            if (checkBox != null) checkBox.setVisibility(View.VISIBLE);

        } else {
            if (actionButton != null) actionButton.setVisibility(View.VISIBLE);
            if (productButton != null) productButton.setVisibility(View.VISIBLE);
            if (checkBox != null) checkBox.setVisibility(View.GONE);
        }
    }

    public void setActionListener(ActionListener l) {
        actionListener = l;
    }

    /**
     * Playlist items count as handled only when the listener returns true, while share is always
     * handled once a listener is set; every path reports its result to VdsAgent before returning.
     */
    @Override
    @Instrumented
    public boolean onMenuItemClick(MenuItem item) {
        VdsAgent.onMenuItemClick(this, item);
        if (item.getItemId() == R.id.add_to_play_list && actionListener != null) {
            if (actionListener.onAddToPlaylist(this)) {
                VdsAgent.handleClickResult(new Boolean(true));
                return true;
            }
        }
        if (item.getItemId() == R.id.remove_from_play_list && actionListener != null) {
            if (actionListener.onRemoveFromPlaylist(this)) {
                VdsAgent.handleClickResult(new Boolean(true));
                return true;
            }
        }
        if (item.getItemId() == R.id.share && actionListener != null) {
            actionListener.onShare(this);
            VdsAgent.handleClickResult(new Boolean(true));
            return true;
        }
        // Reached for other items, when no listener is set, or when a playlist callback returned
        // false.
        boolean handled = super.onMenuItemClick(item);
        VdsAgent.handleClickResult(new Boolean(handled));
        return handled;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only clicks on the card itself are intercepted; clicks on child views always go to the
        // parent's onClick.
        if (v == this) {
            if (isSelectMode) {
                checkBox.setChecked(!checkBox.isChecked());
                // Writes the new checkbox state back into the product so a later bind shows the
                // same selection.
                product.setSelected(checkBox.isChecked());

                // callback event
                if (actionListener != null) actionListener.onItemSelected(this, checkBox.isChecked());
                return;
            }
            // The listener's boolean result is ignored; once a listener is set it fully replaces
            // the parent's click handling for the card.
            if (actionListener != null) {
                actionListener.onProductViewClicked((MyProductView)v);
                return;
            }
        }
        super.onClick(v);
    }

    // callbacks for product actions
    public interface ActionListener {
        boolean onProductViewClicked(MyProductView v);
        void onShare(MyProductView v);
        boolean onAddToPlaylist(MyProductView v);
        boolean onRemoveFromPlaylist(MyProductView v);
        void onItemSelected(MyProductView v, boolean selected);
    }
}
