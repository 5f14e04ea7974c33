/*
 * A product list row with a cover image, a title, an optional subtitle, a pinned tag and an action
 * button that opens a popup menu. Tapping the button builds the menu and tries to force its icons
 * to show. Choosing a menu item passes the product id and the item's menu id to the listener.
 * Without a listener the tap does nothing, so setActionClickListener must be called for the menu
 * to appear.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MyProductItemView extends LinearLayout
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    private long productId;

    private OnClickListener listener;
    private ImageView coverView;
    private TextView titleView;
    private ImageView actionButton;
    private TextView subTitleView;
    private TextView pinTagView;
    private boolean isPinned;

    public MyProductItemView(Context context) {
        super(context);
        init(context);
    }

    public MyProductItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        setOrientation(HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.my_product_item_view, this, true);

        setBackgroundResource(R.drawable.bg_states_transparent);

        titleView = (TextView) findViewById(R.id.title_text);
        subTitleView = (TextView) findViewById(R.id.sub_title_text);

        pinTagView = (TextView) findViewById(R.id.pinned_tag);

        actionButton = (ImageView) findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);

        coverView = (ImageView) findViewById(R.id.cover_image_0);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // The menu is shown only when there is a listener to receive the chosen item.
        if (listener != null) {
            showPopMenu(view);
        }
    }

    @Override
    @Instrumented
    public boolean onMenuItemClick(MenuItem item) {
        VdsAgent.onMenuItemClick(this, item);
        if (listener != null) {
            listener.onClick(productId, item.getItemId());
        }
        VdsAgent.handleClickResult(new Boolean(false));
        // Returning false reports the menu click as not consumed.
        return false;
    }

    private void showPopMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);

        // One of two menu resources is chosen by the AppUtils device check.
        if (AppUtils.isSamsung()) {
            popupMenu.getMenuInflater().inflate(R.menu.playlist_action_samsung_menu, popupMenu.getMenu());
        } else {
            popupMenu.getMenuInflater().inflate(R.menu.playlist_action_menu, popupMenu.getMenu());
        }

        // 以反射強制顯示選單圖示
        try {
            // Reads the popup's private helper field and calls its hidden setForceShowIcon(true)
            // so that menu items draw their icons. If these internal names are absent, the
            // exception is printed and the menu still opens without forced icons.
            Field field = popupMenu.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            Object obj = field.get(popupMenu);
            Method method = Class.forName("com.android.internal.view.menu.MenuPopupHelper")
                    .getDeclaredMethod("setForceShowIcon", boolean.class);
            method.setAccessible(true);
            method.invoke(obj, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        popupMenu.setOnMenuItemClickListener(this);
        if (!(popupMenu instanceof PopupMenu)) {
            popupMenu.show();
        } else {
            VdsAgent.showPopupMenu(popupMenu);
        }
    }

    public void setCoverView(int resId) {
        coverView.setImageResource(resId);
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    public void setSubTitle(String text) {
        subTitleView.setText(text);
    }

    public void setSubTitleVisibility(boolean visible) {
        subTitleView.setVisibility(visible ? VISIBLE : GONE);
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

    public void setPin(boolean pin) {
        // The flag drives only the visibility of the pinned tag.
        isPinned = pin;
        pinTagView.setVisibility(isPinned ? VISIBLE : GONE);
    }

    public interface OnClickListener {
        void onClick(long productId, int id);
    }
}
