/*
 * Shows a grid of instruments and reports the one the user picks. Tapping a tile marks it selected
 * and, unless profileModifying is set, asks for confirmation in a dialog whose negative and cancel
 * paths clear the mark. A confirmed or direct pick stores the ID and informs the
 * OnIstrumentSelectListener2. It then posts exit, so the PageCallbackListener is told to close
 * this fragment. While resumed, the fragment locks the navigation drawer closed, shows the title
 * bar and reports the screen to analytics; onPause releases the lock.
 */
package com.milador.musicplayalong;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.milador.musicplayalong.api.CodeList;
import com.milador.musicplayalong.commons.AnalyticManager;
import com.google.android.gms.analytics.Tracker;

public class InstrumentSelectFragment extends Fragment {
    private Handler mHandler;
    private PageCallbackListener mListener;
    private TitleBarView mTitleBar;
    private String mInstrument;
    /**
     * When true, a tap picks the instrument at once without the confirmation dialog.
     */
    private boolean profileModifying = false;

    private Tracker mTracker;

    private OnIstrumentSelectListener2 onIstrumentSelectListener;
    private DrawerLayout mDrawerLayout;

    /**
     * The listener and drawer are set directly on the instance rather than through arguments; an
     * instance made only by the empty constructor has both null, which exit, onResume and onPause
     * check for.
     */
    public static InstrumentSelectFragment newInstance(DrawerLayout drawer, PageCallbackListener listener) {
        InstrumentSelectFragment fragment = new InstrumentSelectFragment();
        fragment.setListener(listener);
        fragment.setDrawerLayout(drawer);
        return fragment;
    }

    private void setListener(PageCallbackListener listener) {
        mListener = listener;
    }

    private void setDrawerLayout(DrawerLayout drawer) {
        mDrawerLayout = drawer;
    }

    public void setOnIstrumentSelectListener2(OnIstrumentSelectListener2 listener) {
        onIstrumentSelectListener = listener;
    }

    public static interface OnInstrumentSelectListener {
        public void onInstrumentSelectResult(String instrument);
    }

    public static interface OnIstrumentSelectListener2 {
        public void onInstrumentSelected(String ID, String name);
    }

    /**
     * Null until an instrument has been picked.
     */
    public String getInstrument() {
        return mInstrument;
    }

    public void setProfileModifying(boolean modifying) {
        profileModifying = modifying;
    }

    public InstrumentSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // The hosting activity's application must be MyApplication; the tracker is fetched once
        // here.
        MyApplication application = (MyApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_instrument_select, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.grid_view);
        recyclerView.setHasFixedSize(true);

        // The column count is read from an integer resource, so layouts can differ by
        // configuration.
        int spanCount = getResources().getInteger(R.integer.instrument_select_item_span_count);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Adds the same padding on all four sides of every tile, so adjacent tiles are separated
        // by twice that value, for example 8 px padding gives a 16 px gap.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            int padding = getResources().getDimensionPixelSize(R.dimen.instrument_select_item_padding);
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = padding;
                outRect.right = padding;
                outRect.top = padding;
                outRect.bottom = padding;
            }
        });

        InstrumentAdapter ia = new InstrumentAdapter(CodeList.getMemberIns(), getActivity(), OnSingleClickListener.wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The clicked view is the item view that InstrumentAdapter gave the listener, so
                // its holder carries the instrument's ID and name from the last bind.
                final InstrumentAdapter.ViewHolder vh = (InstrumentAdapter.ViewHolder) recyclerView.getChildViewHolder(v);
                // The tile is marked before any dialog appears; the negative and cancel paths
                // clear it again, while confirming keeps it marked.
                vh.itemView.setSelected(true);

                if (!profileModifying) {
                    // After show() the dialog's message TextView exists, so it is looked up from
                    // the returned dialog and its text centered; the format inserts the instrument
                    // name.
                    String strFormat = getString(R.string.instrument_select_confirm_message);
                    ((TextView) new AlertDialog.Builder(getActivity())
                            .setMessage(String.format(strFormat, vh.instrumentName))
                            .setNegativeButton(R.string.cancel_select_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    vh.itemView.setSelected(false);
                                }
                            })
                            .setPositiveButton(R.string.confirm_select_button, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onInstrumentPressed(vh.instrumentId, vh.instrumentName);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                // Cancelling the dialog clears the mark, the same as the negative
                                // button.
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    vh.itemView.setSelected(false);
                                }
                            })
                            .show()
                            .findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                } else {
                    // Profile editing skips confirmation and picks directly.
                    onInstrumentPressed(vh.instrumentId, vh.instrumentName);
                }
            }
        }));

        recyclerView.setAdapter(ia);
        return rootView;
    }

    /**
     * Removes a global-layout listener with the method the running API level provides; below API
     * 16 only the older removeGlobalOnLayoutListener exists.
     */
    @TargetApi(16)
    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * The state is set and the selection listener called synchronously, but exit is posted to the
     * handler, so it runs on a later message-loop turn after the current click or dialog callback
     * has returned.
     */
    private void onInstrumentPressed(String instrument, String instrumentName) {
        // update state
        mInstrument = instrument;

        if (onIstrumentSelectListener != null) {
            onIstrumentSelectListener.onInstrumentSelected(instrument, instrumentName);
        }

        // exit
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                exit();
            }
        });
    }

    /**
     * Without a listener, for example after onDetach cleared it, exit does nothing.
     */
    private void exit() {
        if(mListener != null) {
            mListener.onExit(InstrumentSelectFragment.this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // mTitleBar is looked up in onActivityCreated; if the activity has no title_bar view it
        // stays null and this block is skipped.
        if(mTitleBar != null) {
            mTitleBar.show();
            mTitleBar.setTitle(getResources().getString(R.string.instrument_select_title));
            // Top padding equal to the title bar height starts the grid below the bar; getHeight
            // returns 0 if the bar has not been laid out yet.
            getView().setPadding(0, mTitleBar.getHeight(), 0, 0);
        }

        if(mDrawerLayout != null) {
            // The drawer stays locked closed while this screen is resumed; onPause sets it back to
            // LOCK_MODE_UNLOCKED.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        AnalyticManager analyticManager = AnalyticManager.shared();
        // Analytics is skipped whenever shared() returns null.
        if(analyticManager != null) {
            analyticManager.sendScreenNameWithGA("InstrumentSelectFragment");
            analyticManager.onResume(this);
        }
    }

    @Override
    public void onPause() {
        // Analytics is paused before super.onPause, the reverse of onResume, which notifies it
        // after super.onResume.
        AnalyticManager analyticManager = AnalyticManager.shared();
        if(analyticManager != null) {
            analyticManager.onPause(this);
        }

        super.onPause();

        if(mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTitleBar = (TitleBarView)getActivity().findViewById(R.id.title_bar);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // With the listener cleared, an exit posted before detach that runs afterwards is ignored.
        mListener = null;
    }
}
