/*
 * Shows the detail panel for the product that the host ProductDetailActivityV3 currently reports.
 * While resumed, the fragment is registered with the activity's change listener manager. Each
 * change is posted to a Handler made in onCreateView, so updateViews runs on that handler's
 * thread. For single products updateViews shows the tempo, solo and accompaniment icons, the
 * preview sheets and the information table; for other products it hides them, and it sets the
 * description in both cases. The inner adapter draws the fragment's previewSheetList field as a
 * horizontal strip and loads each page image asynchronously.
 */
package com.milador.musicplayalong.product;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.MusicScore;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.widget.ProductCoverView;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class DetailInfoFragmentV3 extends MiladorBaseFragment implements OnProductDetailChangedListener {
    /**
     * Created in onCreateView, so it is bound to the looper of the thread that inflates the view;
     * onProductDetailChanged must not be called before then, or the handler is still null.
     */
    private Handler handler;
    /**
     * updateViews replaces this list wholesale with the product's score list. The adapter reads
     * this field on every call, so it always follows the latest assignment.
     */
    private List<MusicScore> previewSheetList = new ArrayList<>();
    private PreviewSheetAdapter previewSheetAdapter;
    /**
     * True between onResume and onPause. updateViews checks it so that an update posted just
     * before a pause is dropped instead of touching a paused view.
     */
    private boolean resumed;

    @Override
    public void onResume() {
        super.onResume();
        // The flag is raised before registering, so an update delivered right after registration
        // is not discarded by updateViews.
        this.resumed = true;
        if (getActivity() instanceof ProductDetailActivityV3) {
            ProductDetailChangeListenerManager manager = ((ProductDetailActivityV3) getActivity()).getProductDetailChangeListenerManager();
            if (manager != null) {
                manager.addOnProductDetailChangedListener(this);
            }
        }
    }

    @Override
    public void onPause() {
        // Cleared first, so updates already queued on the handler become no-ops once the fragment
        // stops listening.
        this.resumed = false;
        if (getActivity() instanceof ProductDetailActivityV3) {
            ProductDetailChangeListenerManager manager = ((ProductDetailActivityV3) getActivity()).getProductDetailChangeListenerManager();
            if (manager != null) {
                manager.removeOnProductDetailChangedListener(this);
            }
        }
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.detail_info_layout_v3, container, false);

        RecyclerView previewSheetListView = (RecyclerView) contentView.findViewById(R.id.preview_sheet_list);
        previewSheetListView.setHasFixedSize(true);
        // A horizontal, non-reversed list, so the preview pages scroll side by side from left to
        // right.
        previewSheetListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        previewSheetAdapter = new PreviewSheetAdapter();
        previewSheetListView.setAdapter(previewSheetAdapter);

        AppUtils.isDebuggable(getContext());

        handler = new Handler();
        return contentView;
    }

    @Override
    public void onProductDetailChanged(final ProductV3 product) {
        Log.i("DetailInfo", "DetailInfoFragmentV3 onProductDetailChanged ......" + product);
        // Whichever thread delivers the change, the view work runs later on the handler's thread,
        // after any work already queued there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateViews(product);
            }
        });
    }

    @UiThread
    private void updateViews(ProductV3 product) {
        // Three guards in order: a paused fragment, a destroyed view and a missing product. Any
        // one of them leaves the current views untouched.
        if (!this.resumed) {
            return;
        }

        View rootView = getView();
        if (rootView == null) {
            return;
        }
        if (product == null) {
            return;
        }

        // solo 数据
        if (product.isSingle()) {
            // The six solo-only sections are switched as a group, and the else branch hides the
            // same six, so a new section must be added to both lists.
            rootView.findViewById(R.id.description_top_area).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.description_top_area_divider).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.preview_sheet_list).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.preview_sheet_list_divider).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.product_information_table_divider).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.product_information_table).setVisibility(View.VISIBLE);

            //icon
            ImageLoaderManager.getInstance(getContext()).displayImage(product.getSoloIcon(), new ImageViewAware((ImageView) rootView.findViewById(R.id.solo_icon)));
            ImageLoaderManager.getInstance(getContext()).displayImage(product.getAccIcon(), new ImageViewAware((ImageView) rootView.findViewById(R.id.acc_icon)));

            //Speed
            ((TextView) rootView.findViewById(R.id.speed_text)).setText(product.getItemBpm());
            // Preview sheet list
            previewSheetList = product.getMusicScores();
            // A full reset is needed because the list object was replaced, not edited; the item
            // count and every bound cell now come from the new list.
            previewSheetAdapter.notifyDataSetChanged();

            //product Information
            loadInformationTable(rootView.findViewById(R.id.product_information_table), product);
        } else {
            rootView.findViewById(R.id.description_top_area).setVisibility(View.GONE);
            rootView.findViewById(R.id.description_top_area_divider).setVisibility(View.GONE);
            rootView.findViewById(R.id.preview_sheet_list).setVisibility(View.GONE);
            rootView.findViewById(R.id.preview_sheet_list_divider).setVisibility(View.GONE);
            rootView.findViewById(R.id.product_information_table_divider).setVisibility(View.GONE);
            rootView.findViewById(R.id.product_information_table).setVisibility(View.GONE);
        }

        //product Description // 所有的产品都有Description
        ((TextView) rootView.findViewById(R.id.product_description)).setText(product.getDescription());

    }

    /**
     * Looks each field up inside the table view rather than the whole root, and copies the
     * product's values straight into the seven text fields.
     */
    private void loadInformationTable(View infoTable, ProductV3 product) {
        ((TextView) infoTable.findViewById(R.id.genre)).setText(product.getGenre());
        ((TextView) infoTable.findViewById(R.id.category)).setText(product.getCategory());
        ((TextView) infoTable.findViewById(R.id.music_style)).setText(product.getMusicStyle());
        ((TextView) infoTable.findViewById(R.id.music_kind)).setText(product.getMusicKind());
        ((TextView) infoTable.findViewById(R.id.play_type)).setText(product.getPlayType());

        ((TextView) infoTable.findViewById(R.id.have_solo)).setText(product.getHaveSolo());
        ((TextView) infoTable.findViewById(R.id.have_click)).setText(product.getHaveClick());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Keeps no list of its own; it reads the outer previewSheetList directly and depends on the
     * fragment's notify calls to refresh.
     */
    private class PreviewSheetAdapter extends RecyclerView.Adapter<PreviewSheetAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.product_cover_preview, parent, false);
            ((ProductCoverView)v).setWaterMark("  Preview  ");

            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final ProductCoverView sheet = (ProductCoverView) holder.itemView;
            // A recycled cell may still hold an earlier page's image, so it is reset to the
            // loading placeholder before the new request starts.
            sheet.setBackgroundResource(R.drawable.img_default_loading);
            sheet.setImageBitmap(null);
            final String imageUrl = previewSheetList.get(position).getImageUrl();
            // The URL tag marks which request the cell is now waiting for, and the completion
            // check below compares against it.
            sheet.setTag(imageUrl);
            ImageLoaderManager.getInstance(getContext()).loadImage(imageUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // If the cell was rebound while loading, its tag holds a newer URL and this
                    // stale result is ignored. For example, a cell bound to page A is scrolled and
                    // rebound to page B; when A finishes later, it is dropped.
                    if (loadedImage != null && imageUrl.equals(sheet.getTag())) {
                        sheet.setImageBitmap(BitmapUtils.waterMarkBitmap(getActivity(), loadedImage, sheet.getWaterMark()));
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

        @Override
        public int getItemCount() {
            return previewSheetList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public MyViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
