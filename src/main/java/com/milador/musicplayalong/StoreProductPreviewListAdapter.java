package com.milador.musicplayalong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class StoreProductPreviewListAdapter extends RecyclerView.Adapter<StoreProductPreviewListAdapter.ViewHolder> {

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public WebImageView mImage;

		public ViewHolder(View v) {
			super(v);
			// Looks the image up by the tag set in onCreateViewHolder. The holder's root is the
			// image itself, and findViewWithTag also matches the view it is called on.
			mImage = (WebImageView)v.findViewWithTag("WebImageView");
		}
	}

	private List<String> mList;
	private Context mContext;
	private int mImageHeight;

	public StoreProductPreviewListAdapter(List<String> list, Context context) {
		mList = list;
		mContext = context;
		// Only a starting value. onCreateViewHolder replaces it with 64% of the parent's height.
		mImageHeight = Utils.getDisplayHeight(mContext) * 2 / 5;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent,
										 int viewType) {
		// create a new view
		mImageHeight = parent.getHeight() * 64 / 100;
		WebImageView image = new WebImageView(mContext);
		image.setTag("WebImageView");
		// A 500 px parent gives a 320 px image with 32 px of top padding.
		image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mImageHeight));
		image.setPadding(0, mImageHeight / 10, 0, 0);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setWaterMark("  Preview  ");
		return new ViewHolder(image);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.mImage.setImageURL(mList.get(position));
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mList.size();
	}

}
