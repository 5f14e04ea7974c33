/*
 * Shows the user's playlists as a selectable list, so that the products passed to newInstance can
 * be added to the chosen playlists or to a newly created one. Build it through newInstance, which
 * sets the product list, profile, listener and Handler that the other methods use. onResume loads
 * playlists from the UserProfile only while the local list is empty and hands them to the shared
 * PlayListDataProvider. A row tap toggles that playlist's selection, and apply() adds the products
 * to every selected playlist. onCreateClick asks for a title in an AlertDialog, prepends the new
 * playlist, saves the profile and fills the playlist with the products.
 */
package com.milador.musicplayalong;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.milador.musicplayalong.commons.AnalyticManager;

import java.util.ArrayList;
import java.util.List;

public class PlayListChooserFragment extends ListChooserFragment {
    private static final String TAG = "PlayListChooserFragment";

    /**
     * Products to add to each playlist the user picks or creates.
     */
    private List<String> mProductList;
    /**
     * Starts empty so that onResume knows it must load. It is later replaced by the list the
     * profile delivers, and the provider shares that same list.
     */
    private List<PlayList> mData = new ArrayList<PlayList>();
    private PlayListDataProvider mProvider;
    private PlayListChooserAdapter mAdapter;

    public static PlayListChooserFragment newInstance(List<String> productList, UserProfile profile, ProductFragment.OnActionListener listener) {
        PlayListChooserFragment fragment = new PlayListChooserFragment();
        fragment.mProductList = productList;
        fragment.mProfile = profile;
        fragment.mListener = listener;
        fragment.mHandler= new Handler();
        fragment.mIsStatusTextEnabled = false;
        fragment.mIsCreateEnabled = true;
        return fragment;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected String getStatusString() {
        return null;
    }

    @Override
    protected SpannableString getSpannableStatusString() {
        return null;
    }

    @Override
    protected AbstractDataProvider getDataProvider() {
        // Created lazily, so the adapter and every other caller get the same provider instance; it
        // first wraps the empty mData.
        if (mProvider == null) {
            mProvider = new PlayListDataProvider(mData);
        }
        return mProvider;
    }

    @Override
    protected ListChooserAdapter createAdapter() {
        // Going through getDataProvider() rather than reading mProvider ensures the provider
        // exists before the adapter keeps it.
        mAdapter = new PlayListChooserAdapter(getActivity(), (PlayListDataProvider) getDataProvider(), mClickListener);
        return mAdapter;
    }

    @Override
    protected void onCreateClick() {
        resetSearchWidget();

        // create new playlist
        final EditText input = new EditText(getActivity());
        // Prefilled default title; the dialog sets select-all-on-focus, so typing replaces this
        // text.
        input.setText(getString(R.string.play_list_default_title));
        getStringInput(input, getString(R.string.play_list_create_title), getString(R.string.play_list_create_description), new Runnable() {
            @Override
            public void run() {
                String title = input.getText().toString();
                final PlayList playList = new PlayList(title, System.currentTimeMillis());
                // Prepended to mData, the list the provider shares, so the new playlist appears
                // first.
                mData.add(0, playList);
                mProfile.savePlayList();

                playList.add(mProductList);

                updateViews();
                mAdapter.notifyDataSetChanged();
                exit();
            }
        });
    }

    @Override
    protected void apply() {
        // Walks mData, the full list, rather than the provider's filtered copy, so selected
        // playlists hidden by a search still receive the products.
        for (AbstractDataProvider.Data d : mData) {
            PlayList pl = (PlayList)d;
            if (pl.isSelected()){
                pl.add(mProductList);
            }
            updateSearchHistory();
            resetSearchWidget();
        }
    }

    @Override
    protected void back() {
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticManager analyticManager = AnalyticManager.shared();
        if (analyticManager != null) {
            analyticManager.sendScreenNameWithGA("PlayListChooserFragment");
            analyticManager.onResume(this);
        }

        // Loads only while nothing is held yet, so returning to this screen keeps the selections
        // already made.
        if (mData.size() == 0) {
            // These fields set the title and the empty-list text that the base class displays.
            mIsSubList = false;
            mTitleString = getString(R.string.play_list_chooser_title);
            mEmptyBackgroundDescription = getString(R.string.play_list_empty_background_indicator);

            mProfile.getPlayList(getActivity(), new UserProfile.OnDataReadyListener() {
                @Override
                public void onDataReady(Object data) {
                    // getView() is null once the view has been torn down, so a late result is
                    // dropped instead of touching views that no longer exist.
                    View rootView = getView();
                    if (rootView != null) {
                        // The delivered list replaces mData, so later inserts and apply() act on
                        // the same list object the provider displays.
                        mData = (List<PlayList>) data;
                        mProvider.setData(mData);
                        mAdapter.notifyDataSetChanged();
                        updateViews();
                    }
                }

                @Override
                public void onError(int resultCode) {
                }
            });
        }
    }

    /**
     * Shows a dialog containing the given EditText. Only OK runs confirmRunnable, and it is posted
     * to mHandler so it runs after the click callback returns. Cancel only closes the dialog.
     */
    private void getStringInput(final EditText input, String title, String message, final Runnable confirmRunnable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSelectAllOnFocus(true);
        // Fully transparent background.
        input.setBackgroundColor(0x00000000);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mHandler.post(confirmRunnable);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to open together with the dialog.
        dialog.getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // These lookups come after show(), because the dialog builds its content views when it is
        // shown; each lookup may find nothing, hence the null checks.
        TextView message_text = (TextView)dialog.findViewById(android.R.id.message);
        if (message_text != null) {
            message_text.setGravity(Gravity.CENTER);
        }
        // The title view is located by its platform resource name, resolved at runtime.
        TextView title_text = (TextView)dialog.findViewById(getActivity().getResources().getIdentifier("alertTitle", "id", "android"));
        if (title_text != null) {
            title_text.setGravity(Gravity.CENTER);
        }
        // If no resource has this name, the lookup finds no view and the null check below skips
        // it.
        final int divierId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(divierId);
        if (divider != null) {
            divider.setBackgroundColor(0x00000000);
        }
    }

    /**
     * Guards against repeated taps. A row tap reads the PlayList stored as the view's tag during
     * binding and flips its selected flag. Notifying the adapter then rebinds the rows so the new
     * state is drawn.
     */
    private View.OnClickListener mClickListener = new OnSingleClickListener(){
        @Override
        public void onSingleClick(View v) {
            switch(v.getId()){
                case R.id.play_list_edit_item:
                    PlayList data = (PlayList)v.getTag();
                    data.setSelected(!data.isSelected());
                    updateViews();
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
}
