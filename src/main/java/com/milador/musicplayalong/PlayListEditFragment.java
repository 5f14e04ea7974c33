/*
 * Lists the user's playlists for managing them. Outside edit mode a tap opens the playlist through
 * the listener; in edit mode a tap opens a dialog to rename it. newInstance sets the profile,
 * listener and Handler that the rest of the class depends on. onResume reloads the playlists from
 * the UserProfile every time and hands them to the shared PlayListDataProvider. onCreateClick asks
 * for a title, prepends and saves the new playlist, then hands it to the listener.
 */
package com.milador.musicplayalong;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.milador.musicplayalong.commons.AnalyticManager;

import java.util.ArrayList;
import java.util.List;

public class PlayListEditFragment extends ListEditFragment {
    private static final String TAG = "PlayListEditFragment";

    /**
     * Replaced by the profile's list on each load. Inserts go into this list, so the provider,
     * which shares it, sees them.
     */
    private List<PlayList> mData = new ArrayList<PlayList>();
    private PlayListDataProvider mProvider;
    private PlayListEditAdapter mAdapter;

    public static PlayListEditFragment newInstance(UserProfile profile, ProductFragment.OnActionListener listener) {
        PlayListEditFragment fragment = new PlayListEditFragment();
        fragment.mProfile = profile;
        fragment.mListener = listener;
        fragment.mHandler= new Handler();
        return fragment;
    }

    @Override
    protected AbstractDataProvider getDataProvider() {
        // Created empty and lazily, and filled later when the profile delivers its data.
        if (mProvider == null) {
            mProvider = new PlayListDataProvider();
        }
        return mProvider;
    }

    @Override
    protected ListEditAdapter createAdapter() {
        mAdapter = new PlayListEditAdapter(getActivity(), (PlayListDataProvider) getDataProvider(), mClickListener);
        return mAdapter;
    }

    @Override
    protected void saveData() {
    }

    @Override
    protected void back() {
    }

    @Override
    protected void onCreateClick() {
        // create new playlist
        final EditText input = new EditText(getActivity());
        // Prefilled default title; select-all-on-focus lets typing replace it.
        input.setText(getString(R.string.play_list_default_title));
        getStringInput(input, getString(R.string.play_list_create_title), getString(R.string.play_list_create_description), new Runnable() {
            @Override
            public void run() {
                String title = input.getText().toString();
                final PlayList playList = new PlayList(title, System.currentTimeMillis());
                // Inserted at index 0 so the new playlist shows first; the listener is then asked
                // to choose its products, while opening an existing playlist views its content.
                mData.add(0, playList);
                mProfile.savePlayList();

                updateViews();
                mAdapter.notifyDataSetChanged();
                mListener.onProductAction(playList, ProductFragment.ACTION_CHOOSE_PRODUCT);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticManager analyticManager = AnalyticManager.shared();
        if (analyticManager != null) {
            analyticManager.sendScreenNameWithGA("PlayListEditFragment");
            analyticManager.onResume(this);
        }

        // Title and empty-list text for the base class, set again on each resume.
        mEmptyBackgroundDescription = getString(R.string.play_list_empty_background_indicator);
        mIsSubList = false;
        mTitleString = getString(R.string.menu_play_list_button);

        // Reloaded on every resume; a result that arrives after the view is gone is dropped by the
        // getView() check.
        mProfile.getPlayList(getActivity(), new UserProfile.OnDataReadyListener() {
            @Override
            public void onDataReady(Object data) {
                View rootView = getView();
                if (rootView != null) {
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

    /**
     * Builds a dialog around the given EditText. OK posts confirmRunnable to mHandler, so it runs
     * after the click callback has returned; Cancel only closes the dialog.
     */
    private void getStringInput(final EditText input, String title, String message, final Runnable confirmRunnable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSelectAllOnFocus(true);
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
        // Requests the soft keyboard together with the dialog.
        dialog.getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // These lookups come after show(), because the dialog's views exist only once it is shown;
        // each one may find nothing.
        TextView message_text = (TextView)dialog.findViewById(android.R.id.message);
        if (message_text != null) {
            message_text.setGravity(Gravity.CENTER);
        }
        TextView title_text = (TextView)dialog.findViewById(getActivity().getResources().getIdentifier("alertTitle", "id", "android"));
        if (title_text != null) {
            title_text.setGravity(Gravity.CENTER);
        }
        // An unknown resource name leaves the lookup empty, and the null check then skips it.
        final int divierId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(divierId);
        if (divider != null) {
            divider.setBackgroundColor(0x00000000);
        }
    }

    private View.OnClickListener mClickListener = new OnSingleClickListener(){
        @Override
        public void onSingleClick(View v) {
            // Every view bound by PlayListEditAdapter carries its PlayList as tag, so this is the
            // row's playlist whichever part was tapped.
            final PlayList data = (PlayList)v.getTag();
            if (mAdapter.isEditMode()) {
                // edit playlist
                final EditText input = new EditText(getActivity());
                input.setText(data.getTitle());
                // A null title leaves only the message above the input, which is prefilled with
                // the current name.
                getStringInput(input, null, getString(R.string.play_list_create_description), new Runnable() {
                    @Override
                    public void run() {
                        // Renames the playlist in place, saves the profile, and rebinds the rows
                        // so the new title appears.
                        data.setTitle(input.getText().toString());
                        mProfile.savePlayList();
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
            else {
                // open
                mListener.onProductAction(data, ProductFragment.ACTION_VIEW_PLAY_LIST_CONTENT);
                // The search is recorded in history and then cleared once a playlist has been
                // opened.
                updateSearchHistory();
                resetSearchWidget();
            }
        }
    };
}
