/*
 * Fills a RecyclerView with product cards. onCreateViewHolder inflates each card, sizes it to a
 * fraction of the parent's width and attaches the one click listener given to the constructor.
 * onBindViewHolder then copies the Product at that position into the card's views and stores it in
 * the holder.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class StoreProductListAdapter extends RecyclerView.Adapter<StoreProductListAdapter.ViewHolder> {

	/**
	 * Finds the card's child views once, when the card is inflated, so each later bind only sets
	 * values; mProduct stays null until the first bind.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public WebImageView mCover;
		public TextView mType;
		public TextView mMarketingLabel;
		public TextView mTitle;
		public TextView mPublishers;
		public Product mProduct;

		public ViewHolder(View v) {
			super(v);
			mCover = (WebImageView)v.findViewById(R.id.cover_image);
			mType = (TextView)v.findViewById(R.id.product_type);
			mMarketingLabel = (TextView)v.findViewById(R.id.marketing_label);
			mTitle = (TextView)v.findViewById(R.id.title);
			mPublishers = (TextView)v.findViewById(R.id.publishers);
		}
	}

	private List<Product> mList;
	private Context mContext;
	private View.OnClickListener mClickListener;

	public StoreProductListAdapter(List<Product> list, Context context, View.OnClickListener clickListener) {
		mList = list;
		mContext = context;
		mClickListener = clickListener;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent,
										 int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.product_list_item, parent, false);
		// set the view's size and layout parameters
		int childWidth = (int)(parent.getWidth() * mContext.getResources().getDimension(R.dimen.store_product_list_ratio));
		// The resource value is used as a multiplier on the parent's width: a 1000 px parent with
		// a value of 0.4 gives a 400 px wide card, while the height fills the parent.
		v.setLayoutParams(new ViewGroup.LayoutParams(childWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		// All cards share one listener, which receives the card's root view as its argument.
		v.setOnClickListener(mClickListener);

		return new ViewHolder(v);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Product product = mList.get(position);
		holder.mCover.setImageURL(product.getCover());
		holder.mType.setText(product.getProductTypeLabel(mContext));
		holder.mMarketingLabel.setText(product.getMarketingLabel());
		holder.mTitle.setText(product.getTitle());
		// Singles show the composer name in the publishers field; every other product type shows
		// its publishers.
		if (Product.TYPE_SINGLE.equals(product.getProductType())) {
			holder.mPublishers.setText(product.getComposerName());
		} else {
			holder.mPublishers.setText(product.getPublishers());
		}
		holder.mProduct = product;
		
		// マーケティングラベルの色付け
		if("1".equals(product.getMarketingLabelID())){
			// ID "1" selects the on-sale color, "2" the recommend color and "3" the new color; any
			// other ID leaves the text color as it was.
			holder.mMarketingLabel.setTextColor(mContext.getResources().getColor(R.color.store_marketing_label_onsale));
		}
		if("2".equals(product.getMarketingLabelID())){
			holder.mMarketingLabel.setTextColor(mContext.getResources().getColor(R.color.store_marketing_label_recommend));
		}
		if("3".equals(product.getMarketingLabelID())){
			holder.mMarketingLabel.setTextColor(mContext.getResources().getColor(R.color.store_marketing_label_new));
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mList.size();
	}

}
