/*
 * Builds a search screen with a keyword field and a set of spinners, and reports the user's choice
 * to an OnActionListener. Each spinner is filled with coded choices from CodeList, behind a
 * leading prompt entry. onCreateView wires every control: start search gathers the keyword and the
 * ID chosen in each visible spinner into a Map sent with ACTION_SEARCH, and the close button sends
 * ACTION_CLOSE with no data. Picking a genre rebuilds the music-kind spinner from that genre's
 * list, and hides it when the list is empty, which drops it from the search map. The listener
 * comes from newInstance or else from the host activity in onAttach, and is dropped in onDetach.
 */
package com.milador.musicplayalong;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.milador.musicplayalong.api.CodeList;
import com.milador.musicplayalong.commons.AnalyticManager;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchStartFragment extends Fragment {

    public static final String TAG = "SearchStartFragment";

    /**
     * Action codes passed to OnActionListener.onAction: the start-search button sends
     * ACTION_SEARCH with a Map<String, String> of options, and the close button sends ACTION_CLOSE
     * with null.
     */
    public static final int ACTION_SEARCH = 0;
    public static final int ACTION_CLOSE = 1;

    private UserProfile mProfile;
    private TitleBarView mTitleBar;
    private Handler mHandler;
    private OnActionListener mListener;

    private Button mClear;
    private EditText mKeyword;

    /**
     * Profile and listener are set straight on the instance rather than in the arguments Bundle,
     * so a fragment the system recreates starts with both null.
     */
    public static SearchStartFragment newInstance(UserProfile profile,
            OnActionListener listener) {
        SearchStartFragment fragment = new SearchStartFragment();
        fragment.setProfile(profile);
        fragment.setListener(listener);
        return fragment;
    }

    private void setProfile(UserProfile profile) {
        mProfile = profile;
    }

    private void setListener(OnActionListener listener) {
        mListener = listener;
    }

    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        MyApplication application = (MyApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_search_start, container, false);

        // The search and clear views show glyphs from the bundled icon font, so they render as
        // symbols only with this typeface set.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
                "fontawesome-webfont.ttf");
        TextView icon = (TextView) rootView.findViewById(R.id.search_icon);
        icon.setTypeface(font);
        TextView clearIcon = (TextView) rootView.findViewById(R.id.clear_search_button);
        clearIcon.setTypeface(font);

        // Top padding equal to the status bar height keeps the content from sitting under the
        // status bar.
        rootView.setPadding(0, Utils.getStatusBarHeight(getActivity()), 0, 0);
        rootView.findViewById(R.id.close_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            mListener.onAction(ACTION_CLOSE, null);
                        }
                    }
                });

        mClear = (Button) rootView.findViewById(R.id.clear_search_button);
        mClear.setTypeface(font);
        mClear.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Emptying the text fires afterTextChanged below, which hides this button
                        // again.
                        mKeyword.setText("");
                    }
                });

        mKeyword = (EditText) rootView.findViewById(R.id.keyword);
        mKeyword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text and the field has focus: typing
                // "a" into the focused field shows it, and deleting back to "" hides it.
                if (mKeyword.getText().length() > 0 && mKeyword.hasFocus()) {
                    mClear.setVisibility(View.VISIBLE);
                } else {
                    mClear.setVisibility(View.INVISIBLE);
                }
            }
        });

        Button startSearch = (Button) rootView.findViewById(R.id.start_search);
        startSearch.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Keys are the same type names used to fill the spinners. The keyword is
                        // always present, even as an empty string, while a filter appears only
                        // when addSearchType finds a chosen ID; keyword "jazz" with only a level
                        // chosen yields two entries, Keyword and Level.
                        Map<String, String> options = new HashMap<String, String>();

                        // search query
                        options.put("Keyword", mKeyword.getText().toString());

                        addSearchType(R.id.solo_spinner, "Solo", options);
                        addSearchType(R.id.level_spinner, "Level", options);
                        addSearchType(R.id.category_spinner, "Category", options);
                        addSearchType(R.id.genre_spinner, "Genre", options);
                        // The music-kind spinner is filled only through the genre spinner's
                        // listener, not by updateSpinner below.
                        addSearchType(R.id.music_kind_spinner, "MusicKind", options);
                        addSearchType(R.id.play_type_spinner, "PlayType", options);
                        addSearchType(R.id.music_style_spinner, "MusicStyle", options);
                        addSearchType(R.id.publishers_spinner, "Publishers", options);
                        addSearchType(R.id.composer_spinner, "Composer", options);
                        addSearchType(R.id.bpm_spinner, "BPM", options);

                        if (null != mListener) {
                            mListener.onAction(ACTION_SEARCH, options);
                        }
                    }
                });

        // Each spinner gets its list and its prompt text here; the genre spinner's listener also
        // drives the music-kind spinner.
        updateSpinner(rootView, R.id.solo_spinner, "Solo", R.string.solo);
        updateSpinner(rootView, R.id.level_spinner, "Level", R.string.level);
        updateSpinner(rootView, R.id.category_spinner, "Category", R.string.category);
        updateSpinner(rootView, R.id.genre_spinner, "Genre", R.string.genre);
        updateSpinner(rootView, R.id.play_type_spinner, "PlayType", R.string.play_type);
        updateSpinner(rootView, R.id.music_style_spinner, "MusicStyle", R.string.music_style);
        updateSpinner(rootView, R.id.publishers_spinner, "Publishers", R.string.publishers);
        updateSpinner(rootView, R.id.composer_spinner, "Composer", R.string.composer);
        updateSpinner(rootView, R.id.bpm_spinner, "BPM", R.string.bpm);

        Button clearItems = (Button) rootView.findViewById(R.id.clear_items);
        clearItems.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Position 0 is each spinner's prompt entry; selecting it runs that
                        // spinner's listener, which restores the normal style and, for genre,
                        // refreshes the music-kind spinner.
                        clearSpinner(R.id.solo_spinner);
                        clearSpinner(R.id.level_spinner);
                        clearSpinner(R.id.category_spinner);
                        clearSpinner(R.id.genre_spinner);
                        clearSpinner(R.id.play_type_spinner);
                        clearSpinner(R.id.music_style_spinner);
                        clearSpinner(R.id.publishers_spinner);
                        clearSpinner(R.id.composer_spinner);
                        clearSpinner(R.id.bpm_spinner);
                    }
                });
        return rootView;
    }

    private void clearSpinner(int spinnerID) {
        // getView() is non-null only after onCreateView has returned, so this and the other
        // getView() helpers can run only from listeners on the built view.
        Spinner spinner = (Spinner) getView().findViewById(spinnerID);
        spinner.setSelection(0);
    }

    /**
     * Adds the ID of the spinner's chosen item under the given key. A hidden or gone spinner adds
     * nothing, and a chosen item with a null ID adds no entry, so the map holds only filters that
     * have a value.
     */
    private void addSearchType(int spinnerID, String type, Map<String, String> options) {
        Spinner spinner = (Spinner) getView().findViewById(spinnerID);
        if (spinner.getVisibility() == View.VISIBLE) {
            SearchItem item = (SearchItem) spinner.getSelectedItem();
            if (item.getID() != null) {
                options.put(type, item.getID());
            }
        }
    }

    /**
     * Fills one spinner with CodeList's items for the type and puts a prompt item named by
     * typeNameID at position 0. It then installs a listener that styles the spinner by whether the
     * prompt or a real value is chosen.
     */
    private void updateSpinner(View rootView, int spinnerID, final String type, int typeNameID) {
        final Spinner spinner = (Spinner) rootView.findViewById(spinnerID);
        List<SearchItem> list = CodeList.getSearchItemList(type);
        SearchItem typeItem = new SearchItem();
        typeItem.setName(getActivity().getString(typeNameID));
        // Inserting the prompt at 0 shifts every code item down by one, so position 0 stands for
        // no filter.
        list.add(0, typeItem);
        ArrayAdapter<SearchItem> dataAdapter = new ArrayAdapter<SearchItem>(getActivity(),
                android.R.layout.simple_spinner_item, list);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        //noinspection deprecation
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                            long id) {
                        // parent.getChildAt(0) is the view that shows the current choice in the
                        // closed spinner; its text colour and the spinner background show whether
                        // a filter is set.
                        if (position == 0) {
                            spinner.setBackgroundResource(R.drawable.search_item_spinner_bg);
                            ((TextView) parent.getChildAt(0)).setTextColor(
                                    getActivity().
                                            getResources().
                                            getColor(R.color.search_item_text_normal));
                        } else {
                            spinner.setBackgroundResource(
                                    R.drawable.search_item_spinner_bg_selected);
                            ((TextView) parent.getChildAt(0)).setTextColor(
                                    getActivity().getResources().
                                            getColor(R.color.search_item_text_selected));
                        }

                        // Spinner also reports the first selection after layout, so the music-kind
                        // spinner is built from the prompt item's list before the user touches
                        // genre.
                        if ("Genre".equals(type)) {
                            SearchItem item = (SearchItem) spinner.getItemAtPosition(position);
                            List<SearchItem> list = CodeList.getSearchItemListByGenre(item);
                            updateMusicKindSpinner(list);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
                );
    }

    /**
     * Rebuilds the music-kind spinner from a genre's list. An empty list sets the spinner GONE,
     * which addSearchType then skips; otherwise a prompt item goes at position 0, and a new
     * adapter and styling listener are installed.
     */
    private void updateMusicKindSpinner(List<SearchItem> list) {
        final Spinner spinner = (Spinner) getView().findViewById(R.id.music_kind_spinner);

        if (list.size() == 0) {
            spinner.setVisibility(View.GONE);
        } else {
            spinner.setVisibility(View.VISIBLE);

            SearchItem typeItem = new SearchItem();
            typeItem.setName(getActivity().getString(R.string.music_kind));
            list.add(0, typeItem);
            ArrayAdapter<SearchItem> dataAdapter = new ArrayAdapter<SearchItem>(getActivity(),
                    android.R.layout.simple_spinner_item, list);
            dataAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);
            //noinspection deprecation
            spinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                long id) {
                            if (position == 0) {
                                spinner.setBackgroundResource(R.drawable.search_item_spinner_bg);
                                ((TextView) parent.getChildAt(0)).setTextColor(
                                        getActivity().
                                                getResources().
                                                getColor(R.color.search_item_text_normal));
                            } else {
                                spinner.setBackgroundResource(
                                        R.drawable.search_item_spinner_bg_selected);
                                ((TextView) parent.getChildAt(0)).setTextColor(
                                        getActivity().getResources().
                                                getColor(R.color.search_item_text_selected));
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    }
                    );
        }
    }

    private void returnResult(final int type) {
        if (null != mListener) {
            mListener.onAction(ACTION_SEARCH, null);
        }
    }

    public interface OnActionListener {

        /**
         * Receives ACTION_SEARCH or ACTION_CLOSE with the matching data, called from this
         * fragment's click handlers.
         */
        public void onAction(int action, Object data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host's title bar is hidden while this screen shows, if the activity has one.
        mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
        if (null != mTitleBar) {
            mTitleBar.hide();
        }
        // Screen-name reporting and lifecycle tracking happen only when the shared AnalyticManager
        // exists.
        AnalyticManager analyticManager = AnalyticManager.shared();
        if(analyticManager != null) {
            analyticManager.sendScreenNameWithGA(TAG);
            analyticManager.onResume(this);
        }
    }

    @Override
    public void onPause() {
        // The analytics pause is reported before the fragment's own pause handling runs.
        AnalyticManager analyticManager = AnalyticManager.shared();
        if(analyticManager != null) {
            analyticManager.onPause(this);
        }
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A fragment recreated by the system has no listener; fall back to the host if it listens.
        if (null == mListener && activity instanceof OnActionListener) {
            mListener = (OnActionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the listener keeps later clicks from calling a host that is gone; onAttach sets
        // it again from the new host if that host implements the interface.
        mListener = null;
    }
}
