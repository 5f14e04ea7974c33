/*
 * Shows a list of preview score images, each in a ProductCoverView watermarked with a preview
 * label. Binding resets the cell to a loading background and loads the image asynchronously. The
 * callback draws the watermarked bitmap only if the cell is still bound to that URL.
 */
package com.milador.musicplayalong.product;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.MusicScore;
import com.milador.musicplayalong.common.widget.ProductCoverView;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

class PreviewSheetAdapter extends RecyclerView.Adapter<PreviewSheetAdapter.MyViewHolder> {
    private List<MusicScore> previewSheetList = new ArrayList<>();

    /**
     * Keeps the passed list itself, not a copy. It must not be null, since getItemCount calls
     * size() on it.
     */
    public PreviewSheetAdapter(List<MusicScore> previewSheetList) {
        this.previewSheetList = previewSheetList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_cover_preview, parent, false);
        ((ProductCoverView) view).setWaterMark("  Preview  ");
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final ProductCoverView sheet = (ProductCoverView) holder.itemView;
        // Resetting the background and bitmap first keeps a recycled cell from showing the
        // previous row's image while the new one loads. A failed or cancelled load leaves the
        // loading background.
        sheet.setBackgroundResource(R.drawable.img_default_loading);
        sheet.setImageBitmap(null);
        final String imageUrl = previewSheetList.get(position).getImageUrl();
        // Recording the URL lets the callback detect that the holder was rebound to another row
        // before the load finished.
        holder.boundImageUrl = imageUrl;

        ImageLoaderManager.getInstance(GartetorApplication.mContext).loadImage(imageUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && TextUtils.equals(imageUrl, holder.boundImageUrl)) {
                    sheet.setImageBitmap(BitmapUtils.waterMarkBitmap(sheet.getContext(), loadedImage, sheet.getWaterMark()));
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
        /**
         * URL of the image most recently requested for this holder.
         */
        String boundImageUrl;

        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
