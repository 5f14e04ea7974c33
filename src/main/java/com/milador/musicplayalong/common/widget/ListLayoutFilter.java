/*
 * Shows a list of FilterItem choices either as one button that opens a single-choice dialog or as
 * a row of radio buttons inside a scroll view, and reports the chosen index to an
 * OnCheckedChangeListener. setData stores the items, the selected index and a ViewMode, then
 * updateButtons rebuilds the child views for that mode. Until the first setData call no choices
 * are shown. The selected index is shared by the radio callback, the dialog callback and
 * getCheckedItemId. In round mode, onScrollChanged and onMeasure keep the scroll button's arrow
 * and visibility in step with the scroll position and with whether the row is wider than its view.
 */
package com.milador.musicplayalong.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.ArtistCategory;
import com.milador.musicplayalong.common.appmodel.entity3.TestLevel;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class ListLayoutFilter extends RelativeLayout implements RadioGroup.OnCheckedChangeListener, View.OnClickListener,
        GartetorHorizontalScrollView.ScrollViewListener {

    private static final String TAG = ListLayoutFilter.class.getSimpleName();

    /**
     * Added to a list index to form each radio button's view id and subtracted again in
     * onCheckedChanged, so index 2 becomes id 102 and then 2 again.
     */
    private static final int RADIO_BUTTON_ID_OFFSET = 100;
    private GartetorHorizontalScrollView scrollView;
    private Button scrollButton;
    private Button selectButton;
    private RadioGroup radioGroup;
    private List<FilterItem> data;
    /**
     * An index into data, not an item id; it must be a valid index whenever getCheckedItemId,
     * select mode or the dialog reads it.
     */
    private int selectedItem;
    private ViewMode mode;
    /**
     * Built only in select mode and read by the dialog opened from onClick.
     */
    private ArrayAdapter<FilterItem> adapter;
    private OnCheckedChangeListener listener;
    /**
     * True when the row is scrolled to its right end; it sets the scroll button's arrow (">" or
     * "<") and which way the button jumps.
     */
    private boolean scrollEnd;
    /**
     * Set in round mode by onMeasure and decides whether the scroll button is visible.
     */
    private boolean canScroll;

    public void setData(List<FilterItem> data) {
        setData(data, 0);
    }

    /**
     * Picks the mode from the item count. With a threshold resource of 5, five or more items get
     * the dialog button and four or fewer get square radio buttons. Round mode can only be reached
     * through the three-argument overload.
     */
    public void setData(List<FilterItem> data, int selected) {
        int minimal = getResources().getInteger(R.integer.product_list_filter_minimal_select_mode_size);
        setData(data, selected, data.size() >= minimal ? ViewMode.SELECT_BUTTON : ViewMode.SQUARE_RADIO_BUTTON);
    }

    /**
     * The list is stored by reference and indexed again by later clicks and by getCheckedItemId.
     */
    public void setData(List<FilterItem> data, int selected, ViewMode mode) {
        this.data = data;
        this.selectedItem = selected;
        this.mode = mode;

        updateButtons();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Requires an earlier setData call; returns the id of the item at the current index.
     */
    public String getCheckedItemId() {
        return data.get(selectedItem).getId();
    }

    public ListLayoutFilter(Context context) {
        super(context);
        init(context, null);
    }

    public ListLayoutFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ListLayoutFilter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.list_layout_filter_view, this, true);

        scrollView = (GartetorHorizontalScrollView) findViewById(R.id.scroll_view);
        scrollView.setScrollViewListener(this);

        scrollButton = (Button) findViewById(R.id.scroll_button);
        scrollButton.setOnClickListener(this);

        selectButton = (Button) findViewById(R.id.select_button);
        selectButton.setSelected(false);

        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(this);

        // mode is still null while the view is being constructed, so this call changes nothing;
        // content appears only after setData.
        updateViews();
    }

    private void updateViews() {
        if (mode == ViewMode.ROUND_RADIO_BUTTON) {
            if (scrollEnd) {
                scrollButton.setText("<");
            } else {
                scrollButton.setText(">");
            }
        }
    }

    /**
     * Every mode's widgets are cleared and hidden first, so switching modes through setData leaves
     * only the current mode visible. The scroll button stays hidden here, and onMeasure decides
     * whether round mode shows it.
     */
    private void updateButtons() {
        radioGroup.removeAllViews();
        scrollView.setVisibility(View.GONE);
        scrollButton.setVisibility(View.GONE);
        selectButton.setVisibility(View.GONE);

        switch (mode) {
            case SELECT_BUTTON:
                updateSelectButton();
                break;
            case SQUARE_RADIO_BUTTON:
                updateRadioButton(
                        getResources().getDimensionPixelSize(R.dimen.list_layout_button_width),
                        getResources().getDimensionPixelSize(R.dimen.list_layout_button_height),
                        R.style.Gartetor_RadioButton_Store
                );
                break;
            case ROUND_RADIO_BUTTON:
                updateRadioButton(
                        getResources().getDimensionPixelSize(R.dimen.list_layout_round_button_size),
                        getResources().getDimensionPixelSize(R.dimen.list_layout_round_button_size),
                        R.style.Gartetor_RadioButton_Circle
                );
                scrollButton.setText(">");
                break;
        }
    }

    /**
     * Builds one radio button per item. Each button is styled through a ContextThemeWrapper so
     * that the style resource supplies its look, and each is given a fixed size of width by height
     * pixels.
     */
    private void updateRadioButton(int width, int height, int style) {
        for (FilterItem item : data) {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), style);
            RadioButton button = new RadioButton(wrapper, null, 0);
            button.setGravity(Gravity.CENTER);
            button.setText(item.getName());
            // FilterItem keeps Object.equals, so indexOf finds the item by identity and returns
            // its position in data.
            button.setId(data.indexOf(item) + RADIO_BUTTON_ID_OFFSET);
            // Ids are regenerated on each rebuild, so the buttons do not save or restore their own
            // checked state; the checked button comes only from selectedItem.
            button.setSaveEnabled(false);
            button.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            radioGroup.addView(button);

            if (data.indexOf(item) == selectedItem) {
                button.setChecked(true);
            }
        }

        scrollView.setVisibility(VISIBLE);
    }

    private void updateSelectButton() {
        // The adapter shows each item through FilterItem.toString, which returns its name.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, data);
        selectButton.setText(data.get(selectedItem).getName());
        selectButton.setOnClickListener(this);
        selectButton.setVisibility(VISIBLE);
    }

    @Override
    public void onScrollChanged(GartetorHorizontalScrollView scrollView,
                                int x, int y, int oldX, int oldY) {
        if (mode != ViewMode.ROUND_RADIO_BUTTON) {
            return;
        }

        // Compares the right edge of the scroll view's last child with the visible right edge. A
        // child ending at 900 px, in a 600 px wide view scrolled by 300 px, gives a diff of 0,
        // which means the row is at its end.
        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
        int diff = (view.getRight() - (scrollView.getWidth() + scrollView.getScrollX()));
        scrollEnd = diff == 0;
        updateViews();
    }

    @Override
    @Instrumented
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        VdsAgent.onCheckedChanged(this, group, checkedId);
        // Turns the view id back into a list index; for example, id 101 gives index 1.
        selectedItem = checkedId - RADIO_BUTTON_ID_OFFSET;

        if (listener != null) {
            listener.onCheckedChanged(selectedItem);
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.scroll_button:
                // Posting runs the jump from the scroll view's message queue after the current
                // event. At the end of the row it jumps back to the start; otherwise it jumps to
                // the far end.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollEnd) {
                            scrollView.fullScroll(View.FOCUS_LEFT);
                        } else {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        }
                    }
                });
                break;
            case R.id.select_button:
                RadioButton rb = (RadioButton) view;
                rb.setChecked(false);

                // Opens a single-choice list with the current index preselected. Picking a row
                // updates the button text and selectedItem, notifies the listener even when the
                // same row is picked again, and then closes the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setSingleChoiceItems(adapter, selectedItem, new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);

                                selectButton.setText(data.get(which).getName());
                                selectedItem = which;

                                if (listener != null) {
                                    listener.onCheckedChanged(selectedItem);
                                }

                                dialog.cancel();
                            }
                        }).create();

                if (!(alertDialog instanceof AlertDialog)) {
                    alertDialog.show();
                } else {
                    VdsAgent.showDialog(alertDialog);
                }
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mode == ViewMode.ROUND_RADIO_BUTTON) {
            // 外觀模式為 圓形按鈕時，有可能需要可捲動的按鈕
            View view = scrollView.getChildAt(0);
            if (view != null) {
                int width = view.getWidth();
                // Uses widths from the last layout pass. A 500 px child plus 20 px of horizontal
                // padding in a 480 px wide scroll view overflows, so the scroll button is shown;
                // if the content fits, the button is hidden.
                canScroll = scrollView.getWidth() < width + scrollView.getPaddingLeft() + scrollView.getPaddingRight();
                if (canScroll) {
                    scrollButton.setVisibility(VISIBLE);
                } else {
                    scrollButton.setVisibility(GONE);
                }
            }
        }
    }

    public enum ViewMode {
        SELECT_BUTTON,
        SQUARE_RADIO_BUTTON,
        ROUND_RADIO_BUTTON
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(int selected);
    }

    /**
     * Pairs an id, which getCheckedItemId returns, with a display name, which toString returns so
     * that adapters show the name.
     */
    public static class FilterItem {
        String id;
        String name;

        public FilterItem(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }


    /*
     ****************************************************************************************
     * For商品影音的預設值
     ****************************************************************************************
     */

    public static List<FilterItem> getMediaTypeFilterItem(Context context) {
        // Two fixed items with names from string resources, audio first and video second.
        List<FilterItem> items = new ArrayList<>();
        items.add(new FilterItem("1", context.getString(R.string.global_media_type_audio)));
        items.add(new FilterItem("2", context.getString(R.string.global_media_type_video)));
        return items;
    }

    public static List<FilterItem> getProductTypeFilterItem(Context context) {
        List<FilterItem> items = new ArrayList<>();
        items.add(new FilterItem("1", context.getString(R.string.global_product_type_single_button)));
        items.add(new FilterItem("2", context.getString(R.string.global_product_type_package_button)));
        return items;
    }

    /**
     * One item per category, using its id and name and keeping the input order.
     */
    public static List<FilterItem> getArtistCategoryFilterItem(List<ArtistCategory> categories) {
        List<FilterItem> items = new ArrayList<>();
        for (ArtistCategory category : categories) {
            items.add(new FilterItem(category.getArtistCategoryId(), category.getArtistCategoryName()));
        }
        return items;
    }

    /**
     * One item per level, using its id and name and keeping the input order.
     */
    public static List<FilterItem> getTestLevelFilterItem(List<TestLevel> levels) {
        List<FilterItem> items = new ArrayList<>();
        for (TestLevel level : levels) {
            items.add(new FilterItem(level.getTestLevelId(), level.getTestLevelName()));
        }
        return items;
    }
}
