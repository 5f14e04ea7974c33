/*
 * Builds the settings screen from a layout: four switch-like text views backed by
 * SharedPrefManager booleans, a row of cursor color swatches whose tags hold color hex strings,
 * and link rows that open other screens or web pages. Every toggle click flips the view's selected
 * state, swaps its on/off icon text, writes the matching preference and sends an analytics event.
 * colorSelected is shared between onCreateView and the swatch click handler, so a click can clear
 * the earlier highlight. The title bar lives in the activity layout, so it is fetched in
 * onActivityCreated and applied in onResume.
 */
package com.milador.musicplayalong.settings;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.TitleBarView;
import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.commons.utility.ViewUtils;
import com.milador.musicplayalong.user.ContactUsActivity;

public class SettingsFragment extends Fragment {

    /**
     * Set in onActivityCreated; it stays null if the activity layout has no title_bar view, and
     * onResume then skips the title setup.
     */
    private TitleBarView mTitleBar;
    /**
     * The swatch that is currently highlighted; the click handler clears its selected state before
     * it selects the new one.
     */
    private View colorSelected;

    public SettingsFragment() {
    }

    public final static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings_layout, container, false);
        SharedPrefManager prefManager = SharedPrefManager.shared();

        TextView cursorDisplay = (TextView)view.findViewById(R.id.settings_cursor_display_toggle);
        TextView autoFilp = (TextView)view.findViewById(R.id.settings_auto_flip_toggle);
        TextView autoSleep = (TextView)view.findViewById(R.id.settings_auto_sleep_toggle);
        // mbookBg only gets the icon font below; it is not passed to setupToggle.
        TextView mbookBg = (TextView)view.findViewById(R.id.settings_musicbook_bg_icon);
        TextView mobileNetwork = (TextView)view.findViewById(R.id.settings_mobile_network_toggle);

        // init font type
        ViewUtils.setupTextViewFontType(cursorDisplay, "fontawesome-webfont.ttf");
        ViewUtils.setupTextViewFontType(autoFilp, "fontawesome-webfont.ttf");
        ViewUtils.setupTextViewFontType(autoSleep, "fontawesome-webfont.ttf");
        ViewUtils.setupTextViewFontType(mbookBg, "fontawesome-webfont.ttf");
        ViewUtils.setupTextViewFontType(mobileNetwork, "fontawesome-webfont.ttf");

        // initial toggle states from preferences
        setupToggle(cursorDisplay, prefManager.isDisplayPlayerCursor());
        // setupToggle both sets the starting state and attaches the click listener, so a toggle's
        // change is saved only if its view id is handled in onToggleButtonClicked.
        setupToggle(autoFilp, prefManager.isPlayerAutoFlip());
        setupToggle(autoSleep, prefManager.isPlayerAutoSleep());
        setupToggle(mobileNetwork, prefManager.isMobileNetworkNotice());

        TextView about_us_icon = (TextView)view.findViewById(R.id.settings_about_us_icon);
        TextView contact_icon = (TextView)view.findViewById(R.id.settings_contact_us_icon);
        TextView term_icon = (TextView)view.findViewById(R.id.settings_term_icon);

        // init font type
        ViewUtils.setupTextViewFontType(about_us_icon, "fontawesome-webfont.ttf");
        ViewUtils.setupTextViewFontType(contact_icon, "fontawesome-webfont.ttf");
        ViewUtils.setupTextViewFontType(term_icon, "fontawesome-webfont.ttf");

        CursorColorSelectedHandler selectedHandler = new CursorColorSelectedHandler();
        ViewGroup vg = (ViewGroup)view.findViewById(R.id.settings_player_cursor_colors);
        TextView child;
        String hex;
        int currSelectCursorColor = prefManager.getPlayerCursorColor();
        // Only TextView children are treated as swatches; any other child is skipped.
        for (int i = 0, count = vg.getChildCount(); i < count; ++i) {
            if (vg.getChildAt(i) instanceof TextView) {
                child = (TextView)vg.getChildAt(i);

                ViewUtils.setupTextViewFontType(child, "fontawesome-webfont.ttf");

                // The first swatch becomes colorSelected as a fallback, so the handler has a view
                // to deselect even when no tag matches the stored color; it is not marked selected
                // here.
                if (colorSelected == null) colorSelected = child;

                hex = null;
                if (child.getTag() instanceof String) {
                    hex = (String)child.getTag();
                }

                // The stored preference is an ARGB int, so the tag string is parsed and compared
                // as an int. A tag that is not a String counts as no match, and a malformed hex
                // string makes Color.parseColor throw IllegalArgumentException.
                if (hex != null && currSelectCursorColor == Color.parseColor(hex)) {
                    colorSelected = child;
                    colorSelected.setSelected(true);
                    // Both branches attach the same handler, so every swatch is clickable whether
                    // or not it starts selected.
                    child.setOnClickListener(selectedHandler);
                } else {
                    child.setOnClickListener(selectedHandler);
                }
            }
        }

        LinkToHandler linkToHandler = new LinkToHandler();

        view.findViewById(R.id.settings_musicbook).setOnClickListener(linkToHandler);
        view.findViewById(R.id.settings_about_us).setOnClickListener(linkToHandler);
        view.findViewById(R.id.settings_contact_us).setOnClickListener(linkToHandler);
        view.findViewById(R.id.settings_term).setOnClickListener(linkToHandler);

        return view;
    }

    private void setupToggle(final TextView toggle, boolean isSelected) {
        if (toggle != null) {
            // The selected state drives the toggle; the icon text is derived from it here and
            // again after each click.
            toggle.setSelected(isSelected);

            // default
            if (toggle.isSelected()) {
                toggle.setText(R.string.font_icon_toggle_on);
            } else {
                toggle.setText(R.string.font_icon_toggle_off);
            }

            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the same view as toggle, because this listener is only attached to
                    // toggle.
                    v.setSelected(!v.isSelected());
                    if (toggle.isSelected()) {
                        toggle.setText(R.string.font_icon_toggle_on);
                    } else {
                        toggle.setText(R.string.font_icon_toggle_off);
                    }
                    // The view id decides which preference is written, and the new selected state
                    // is the value saved.
                    onToggleButtonClicked(v.getId(), v.isSelected());
                }
            });
        }
    }

    private void onToggleButtonClicked(int id, boolean isSelected) {
        String lab = null;
        SharedPrefManager prefMgr = SharedPrefManager.shared();
        // An id not listed here leaves lab null, so nothing is saved and no event is sent.
        switch (id) {
            case R.id.settings_mobile_network_toggle:
                lab = "network_notice";
                prefMgr.setMobileNetworkNotice(isSelected);
                break;
            case R.id.settings_cursor_display_toggle:
                lab = "player_cursor_display";
                prefMgr.setDisplayPlayerCursor(isSelected);
                break;
            case R.id.settings_auto_flip_toggle:
                lab = "player_auto_flip";
                prefMgr.setPlayerAutoFlip(isSelected);
                break;
            case R.id.settings_auto_sleep_toggle:
                lab = "player_auto_sleep";
                prefMgr.setPlayerAutoSleep(isSelected);
                break;
        }
        if (lab != null) {
            AnalyticManager analyticManager = AnalyticManager.shared();
            // A null AnalyticManager only skips the event; the preference has already been written
            // above.
            if (analyticManager != null) analyticManager.sendEventWithGA("Settings Screen", "change", lab);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mTitleBar != null) {
            mTitleBar.setTitle(getString(R.string.global_settings));
            // getView() is non-null here because onCreateView returned a view, and the padding
            // view takes the title bar's collapsed height.
            getView().findViewById(R.id.title_bar_padding).getLayoutParams().height = mTitleBar.getCollapsedHeight();
        }
    }

    private void onMusicClicked() {
        Log.d(getClass().getSimpleName(), "onMusicClicked  :");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The application context is used only to name the target class; the activity is started
        // from this fragment.
        intent.setClass(getActivity().getApplicationContext(), PlayerBackgroundsActivity.class);
        startActivity(intent);

    }

    private void onGuideClicked() {
        Log.d(getClass().getSimpleName(), "onGuideClicked  :");
    }

    private void onAboutUsClicked(String title) {

        // Builds the page URL from the about-us string pattern and the title, then gets an intent
        // for the simple web screen from AppUtils. onContactUsClicked and onTermClicked follow the
        // same steps with their own patterns.
        String uri = AppUtils.loadUrlForSimpleWeb(getActivity().getApplicationContext(), R.string.pattern_about_us, title);
        Intent intent = AppUtils.openSimpleWebActivity(uri);
        startActivity(intent);
    }

    private void startContactUsPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getActivity().getApplicationContext(), ContactUsActivity.class);
        getActivity().startActivity(intent);
    }

    private void onContactUsClicked(String title) {
        Log.d(getClass().getSimpleName(), "onContactUsClicked  :");

        String uri = AppUtils.loadUrlForSimpleWeb(getActivity().getApplicationContext(), R.string.pattern_contact_us, title);
        Intent intent = AppUtils.openSimpleWebActivity(uri);
        startActivity(intent);
    }

    private void onTermClicked(String title) {
        String uri = AppUtils.loadUrlForSimpleWeb(getActivity().getApplicationContext(), R.string.pattern_policies, title);
        Intent intent = AppUtils.openSimpleWebActivity(uri);
        startActivity(intent);
    }

    private class CursorColorSelectedHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clearing the old highlight first keeps the previous swatch from staying selected; a
            // second click on the same swatch clears it and then selects it again.
            if (colorSelected != null) colorSelected.setSelected(false);
            v.setSelected(true);
            colorSelected = v;

            String colorHex;
            // A swatch without a String tag is highlighted but is neither saved nor reported.
            if (v.getTag() instanceof String) {
                colorHex = (String)v.getTag();

                String lab = null;
                // Only these five tag strings have an analytics label; any other valid hex string
                // is still saved but sends no event.
                if (TextUtils.equals(colorHex, "#80FB0008")) {
                    lab = "red";
                } else if (TextUtils.equals(colorHex, "#800000FC")) {
                    lab = "blue";
                } else if (TextUtils.equals(colorHex, "#8051849E")) {
                    lab = "dark_green";
                } else if (TextUtils.equals(colorHex, "#809A9A9A")) {
                    lab = "gray";
                } else if (TextUtils.equals(colorHex, "#8023FF0C")) {
                    lab = "green";
                }
                // For example, the tag "#800000FC" parses to the ARGB int 0x800000FC, which is
                // stored and later compared in onCreateView.
                int color = Color.parseColor(colorHex);
                if (lab != null) {
                    AnalyticManager analyticManager = AnalyticManager.shared();
                    if (analyticManager != null) analyticManager.sendEventWithGA("Settings Screen", "set_cursor", lab);
                }
                onCursorColorSelected(color);
            }
        }
    }

    private class LinkToHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String lab = null;
            // Routes by the clicked row's id. The musicbook row opens the backgrounds screen
            // without an analytics event because lab stays null.
            switch (v.getId()) {
                case R.id.settings_musicbook:
                    onMusicClicked();
                    break;
                case R.id.settings_about_us:
                    lab = "contact_us";
                    onAboutUsClicked(getString(R.string.settings_lab_about_us));
                    break;
                case R.id.settings_contact_us:
                    lab = "terms_n_policy";
                    onContactUsClicked(getString(R.string.settings_lab_contact_us));
                    break;
                case R.id.settings_term:
                    lab = "terms_n_policy";
                    onTermClicked(getString(R.string.settings_lab_term));
                    break;
            }
            if (lab != null) {
                AnalyticManager analyticManager = AnalyticManager.shared();
                if (analyticManager != null) analyticManager.sendEventWithGA("Settings Screen", "click", lab);
            }
        }
    }

    /**
     * Stored as an ARGB int; onCreateView reads it back to preselect the matching swatch.
     */
    private void onCursorColorSelected(int color) {
        SharedPrefManager.shared().setPlayerCursorColor(color);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title bar belongs to the activity layout, so it is looked up once the activity has
        // been created, and onResume uses it.
        mTitleBar = (TitleBarView)getActivity().findViewById(R.id.title_bar);
    }
}
