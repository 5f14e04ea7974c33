/*
 * Onboarding screen where the user picks one instrument from a grid before choosing interests.
 * onCreate builds the grid and starts loading instruments through AppModelManager behind a
 * progress dialog; UserInstrumentsHandler passes the list to onAllSystemInstrumentsLoaded, which
 * swaps it into data. Tapping a tile changes the single selected instrument in memory and enables
 * Next. Next sends the choice to be stored, and InstrumentUpdateHandler then opens
 * SelectUserInterestsActivity for a result. On RESULT_OK the screen broadcasts the
 * interests-selected intent synchronously and finishes.
 */
package com.milador.musicplayalong.introduction;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorInstrument;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectUserInstrumentActivity extends MiladorActivity implements View.OnClickListener {
    /**
     * Request code matched in onActivityResult to recognize the interests screen's result.
     */
    static final int REQ_CODE_SELECT_INTERESTS = 1;

    private static final String TAG = "SelectUserInst Activity";
    private TextView headLine;
    /**
     * Starts at 1 and is replaced in onCreate from resources. The span lookup also returns it as
     * the footer's width.
     */
    private int LIST_COLUMN_NUMBER = 1;
    private RecyclerView listView;
    private GridLayoutManager listLayoutManager;
    private Button nextButton;

    /**
     * Both the adapter and the Next button read this field directly. The selected flags on these
     * objects are the screen's only selection state until Next is pressed.
     */
    private List<GartetorInstrument> data = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.instrument_select_title), isEnabledBack(), null);

        setContentView(R.layout.list_select_layout_v3);

        headLine = (TextView) findViewById(R.id.headline_text);
        headLine.setText(getString(R.string.instrument_select_headline));

        // Read before the layout manager is built, because the span count is fixed at
        // construction.
        LIST_COLUMN_NUMBER = getResources().getInteger(R.integer.instrument_list_column_count);

        listView = (RecyclerView) findViewById(R.id.list_view);

        listLayoutManager = new GridLayoutManager(this, LIST_COLUMN_NUMBER, LinearLayoutManager.VERTICAL, false);
        // With 3 columns, a footer position gets span 3 and fills its own row; every instrument
        // tile gets span 1.
        listLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the footer spans the whole row
                return listView.getAdapter().getItemViewType(position) == ListAdapter.VIEW_TYPE_FOOTER ? LIST_COLUMN_NUMBER : 1;
            }
        });

        listView.setLayoutManager(listLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());

        ListAdapter adapter = new ListAdapter();
        // With the footer disabled, getItemCount returns exactly data.size(), so no footer row is
        // shown.
        adapter.isFooterDisabled = true;
        listView.setAdapter(adapter);

        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setText(getString(R.string.instrument_next_button));
        nextButton.setOnClickListener(this);

        // The list is still empty here, so this leaves Next disabled until instruments load and
        // one is picked.
        updateViews();

        toLoadAllSystemInstruments();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Resets the invitation-ignored preference that isEnabledBack reads when the screen is
        // destroyed.
        SharedPrefManager.shared().ignoreInvitation(false);
        super.onDestroy();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.next_button: {
                // Only the first selected instrument is sent. If none is selected nothing happens,
                // although updateViews keeps the button disabled in that case.
                for (GartetorInstrument i : data) {
                    if (i.isSelected()) {
                        onSelectedInstrument(i.getInstrumentId());
                        break;
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Enables Next when at least one instrument is selected and disables it otherwise.
     */
    private void updateViews() {
        if (data == null)
            return;

        for (GartetorInstrument i : data) {
            if (i.isSelected()) {
                nextButton.setEnabled(true);
                return;
            }
        }

        nextButton.setEnabled(false);
    }

    /**
     * Back is allowed only when the preference manager exists and either the experiencing flag or
     * the invitation-ignored flag is set. The same answer decides the action bar's back option.
     */
    private boolean isEnabledBack() {
        SharedPrefManager prefManager = SharedPrefManager.shared();
        return prefManager != null
                && (prefManager.isExperiencing() || prefManager.isInvitationIgnored());
    }

    @Override
    public void onBackPressed() {
        // When back is not allowed, the press is swallowed and the screen stays.
        if (isEnabledBack()) {
            super.onBackPressed();
        }
    }

    private void toLoadAllSystemInstruments() {
        AppModelManager modelManager = AppModelManager.shared();
        // The dialog shown here is closed by closeProgress in the load or error callbacks of
        // UserInstrumentsHandler.
        MusicPlayAlongTask<List<GartetorInstrument>> task = modelManager.getUserInstrumentMenu(0, new UserInstrumentsHandler());
        ProgressDialog progressDialog = GartetorUtils.showProgressDialog(SelectUserInstrumentActivity.this, R.layout.progressbar, null);
        handleProgress(task, progressDialog);
    }

    /**
     * Replaces the list reference, so the adapter, which reads the outer data field, shows the new
     * items after notifyDataSetChanged.
     */
    private void onAllSystemInstrumentsLoaded(List<GartetorInstrument> data) {
        this.data = data;

        listView.getAdapter().notifyDataSetChanged();

        closeProgress();

        updateViews();
    }


    /**
     * Receives the result of storing the chosen instrument. Only a non-null result that is flagged
     * selected opens the interests screen.
     */
    private class InstrumentUpdateHandler extends GartetorAPIResultHandlerV3<GartetorInstrument> {
        InstrumentUpdateHandler() {
        }

        @Override
        protected void postResult(String action, GartetorInstrument result) {
            if (result != null && result.isSelected()) {
                SharedPrefManager prefManager = SharedPrefManager.shared();
                if (prefManager != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(getApplicationContext(), SelectUserInterestsActivity.class);
                    startActivityForResult(intent, REQ_CODE_SELECT_INTERESTS);
                }
            }
        }

        @Override
        public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager manager) {
            // Closes any progress dialog and offers the network dialog, which receives the task
            // and manager so the same request can be retried.
            closeProgress();
            AlertDialogUtils.showNetworkNotWorkingDialog(SelectUserInstrumentActivity.this, manager, task);
        }
    }

    private class UserInstrumentsHandler extends GartetorAPIResultHandlerV3<List<GartetorInstrument>> {
        UserInstrumentsHandler() {
        }

        @Override
        protected void postResult(String action, List<GartetorInstrument> result) {
            onAllSystemInstrumentsLoaded(result);
        }

        @Override
        public void postException(int code, String message) {
            // After the base handling, closes the dialog and offers Back or Retry. Retry restarts
            // the whole load with a new progress dialog.
            super.postException(code, message);
            closeProgress();

            AlertDialogUtils.showDialog(SelectUserInstrumentActivity.this,
                    R.drawable.ic_popup_question_mark,
                    R.drawable.bg_dialog_solid,
                    message,
                    null,
                    null,
                    getString(R.string.global_dialog_button_back),
                    null,
                    getString(R.string.global_button_retry),
                    new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            toLoadAllSystemInstruments();
                        }
                    }, true);
        }

        @Override
        public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager manager) {
            closeProgress();
            AlertDialogUtils.showNetworkNotWorkingDialog(SelectUserInstrumentActivity.this, manager, task);
        }

        /**
         * Empty override, so an unavailable token triggers nothing from this handler.
         */
        @Override
        public void postUnavailableTokenId(MusicPlayAlongTask task) {

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the interests screen ends this screen; any other result leaves it
        // open so the user can choose again.
        if (Activity.RESULT_OK == resultCode) {
            if (REQ_CODE_SELECT_INTERESTS == requestCode) {
                Intent intent = GartetorUtils.sendSelectedInterests();
                LocalBroadcastManager lbMgr = LocalBroadcastManager.getInstance(this);
                // sendBroadcastSync delivers to the registered local receivers before returning,
                // so they have run by the time finish is called.
                lbMgr.sendBroadcastSync(intent);

                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onSelectedInstrument(String instruId) {
        // A null or empty id sends nothing, and the screen stays as it is.
        if (!TextUtils.isEmpty(instruId)) {
            AppModelManager modelManager = AppModelManager.shared();
            modelManager.updateUserInstrumentSelection(instruId, new InstrumentUpdateHandler());
        }
    }

    /**
     * Shows one square tile per instrument plus an optional footer, and acts as the click listener
     * for every tile's button.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> implements View.OnClickListener {
        public static final int VIEW_TYPE_HEADER = 1;
        public static final int VIEW_TYPE_NORMAL = 2;
        public static final int VIEW_TYPE_FOOTER = 3;

        /**
         * Set by the activity before the adapter is attached; getItemCount reads it on every call.
         */
        protected boolean isFooterDisabled;

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            switch (v.getId()) {
                case R.id.item_button: {
                    GartetorInstrument inst = (GartetorInstrument) v.getTag();
                    // Keeps at most one tile selected by clearing the old one before marking the
                    // new one, then refreshing both positions. Tapping the tile that is already
                    // selected changes nothing, so a selection cannot be cleared by tapping.
                    if (!inst.isSelected()) {
                        GartetorInstrument oldInst = null;
                        for (GartetorInstrument i : data) {
                            if (i.isSelected()) {
                                oldInst = i;
                                break;
                            }
                        }

                        if (oldInst != null) {
                            oldInst.setSelected(false);
                            // Instruments occupy positions 0 to size-1 with any footer after them,
                            // so a list index is also the adapter position.
                            notifyItemChanged(data.indexOf(oldInst));
                        }

                        inst.setSelected(true);
                        notifyItemChanged(data.indexOf(inst));
                    }

                    updateViews();
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // getItemViewType returns only NORMAL or FOOTER, so the default branch is not reached
            // from this adapter.
            View v = null;
            switch (viewType) {
                case VIEW_TYPE_NORMAL: {
                    v = inflater.inflate(R.layout.square_item_view, parent, false);
                    break;
                }
                case VIEW_TYPE_FOOTER: {
                    v = inflater.inflate(R.layout.instrument_list_footer_view, parent, false);
                    break;
                }
                default:
                    break;
            }

            MyViewHolder vh = new MyViewHolder(v, viewType);
            // For a footer the listener sits on more_button, whose id falls to the default branch
            // in onClick.
            vh.button.setOnClickListener(this);
            return vh;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            switch (holder.type) {
                case VIEW_TYPE_NORMAL: {
                    // holder.id remembers the instrument last bound to this holder. Rebinding the
                    // same instrument, as after notifyItemChanged on a selection change, skips
                    // reloading the text and image and only refreshes the selected state.
                    if (!data.get(position).getInstrumentId().equals(holder.id)) {
                        holder.id = data.get(position).getInstrumentId();
                        holder.text.setText(data.get(position).getInstrumentName());
                        // Clears the recycled tile's old picture before the asynchronous load, so
                        // the previous instrument's image is not shown meanwhile.
                        holder.image.setImageDrawable(null);
                        ImageLoader.getInstance().displayImage(data.get(position).getFile(), new ViewAware(holder.image) {
                            // Left empty, so only decoded bitmaps are shown, each wrapped in a
                            // BitmapDrawable.
                            @Override
                            protected void setImageDrawableInto(Drawable drawable, View view) {

                            }

                            @Override
                            protected void setImageBitmapInto(Bitmap bitmap, View view) {
                                ImageView imageView = (ImageView) view;
                                imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                            }
                        });
                        // onClick reads this tag to find which instrument the tapped tile stands
                        // for.
                        holder.button.setTag(data.get(position));
                    }

                    // Runs on every bind, even when the cached id matches, so selection changes
                    // always reach the button.
                    if (data.get(position).isSelected()) {
                        holder.button.setSelected(true);
                    } else {
                        holder.button.setSelected(false);
                    }
                    break;
                }
                case VIEW_TYPE_FOOTER: {
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // With 5 instruments this gives 5 when the footer is disabled and 6 when it is
            // enabled. An empty list gives 0 either way, so a lone footer is never shown.
            return data.size() == 0 ? 0 : (isFooterDisabled ? data.size() : data.size() + 1);
        }

        @Override
        public int getItemViewType(int position) {
            // Any position at or past the end of data is the footer; with 5 instruments, position
            // 5 is the footer.
            return data.size() != 0 && position >= data.size() ? VIEW_TYPE_FOOTER : VIEW_TYPE_NORMAL;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            /**
             * Null in a new holder, so the first bind always loads the text and image.
             */
            public String id;
            public View button;
            public ImageView image;
            public TextView text;
            public int type;

            public MyViewHolder(View itemView, int type) {
                super(itemView);

                // Footer holders only get a button; image and text stay null, which is why binding
                // a footer does nothing.
                switch (type) {
                    case VIEW_TYPE_NORMAL: {
                        button = itemView.findViewById(R.id.item_button);
                        image = (ImageView) itemView.findViewById(R.id.item_image);
                        text = (TextView) itemView.findViewById(R.id.item_text);
                        this.type = type;
                        break;
                    }
                    case VIEW_TYPE_FOOTER: {
                        button = itemView.findViewById(R.id.more_button);
                        this.type = type;
                        break;
                    }
                }
            }
        }
    }
}
