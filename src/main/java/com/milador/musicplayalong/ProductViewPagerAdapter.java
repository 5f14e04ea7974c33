/*
 * Builds the four pages of a product detail pager (cover, information, description and preview)
 * from one ShowProduct and the user's profile. The constructor attaches the adapter to the given
 * ViewPager itself. instantiateItem picks a loader by position. Each loader inflates its layout,
 * fills it from mProduct, adds the view to the container and returns that view as the page key,
 * which isViewFromObject compares by identity and destroyItem removes. Cover clicks become pause
 * or resume actions for mListener, and touches on the cover's trial player are forwarded to the
 * listener given to setOnTouchListener.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ProductViewPagerAdapter extends PagerAdapter {
	private final static String TAG = "ProductViewPagerAdapter";
	
	private LayoutInflater mInflater;
	private Context mContext;
	private ViewPager mViewPager;
	private UserProfile mProfile;
	private ShowProduct mProduct;
	/**
	 * Read only when the trial player is touched, so a listener set after the cover page was built
	 * still receives events; while null, touches are only logged.
	 */
	private View.OnTouchListener mTouchListener;
	/**
	 * Receives pause and resume download actions from cover clicks; it is called without a null
	 * check.
	 */
	ProductFragment.OnActionListener mListener;
	
	public ProductViewPagerAdapter(Context context, ViewPager viewPager, UserProfile profile, ShowProduct product, ProductFragment.OnActionListener listener) {
		mContext = context;
		mViewPager = viewPager;
		mProfile = profile;
		mProduct = product;
		mListener = listener;
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The fields are assigned first because the pager may start asking this adapter for pages
		// once it is set; with the order swapped, pages could see a null product or profile.
		viewPager.setAdapter(this);
	}
	
	public void setOnTouchListener(View.OnTouchListener l) {
		mTouchListener = l;
	}
	
	@Override
	public int getCount() {
		// Fixed at four pages, one per position branch in instantiateItem; a larger count with no
		// matching branch would return a null page.
		return 4;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's own view serves as its key, so reference equality is enough.
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Stays null for positions outside 0 to 3, which the pager does not request while getCount
		// returns 4.
		View view = null;
		if (position == 0) {
			view = loadCoverPage(container);
		} else if (position == 1) {
			view = loadInformationPage(container);
		} else if (position == 2) {
			view = loadDescriptionPage(container);
		} else if (position == 3) {
			view = loadPreviewPage(container);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Every loader adds its view to the container, so removing that same view here is the
		// matching step.
		container.removeView((View) object);
	}
	
	private View loadPreviewPage(ViewGroup container) {
		// Inflated with no parent, so the view is attached only by the addView call before
		// returning.
		View view = mInflater.inflate(R.layout.store_product_preview_page, null);
		RecyclerView listView = (RecyclerView)view.findViewById(R.id.preview_list_view);
		listView.setHasFixedSize(true);
		// Use LinearLayoutManager.
		LinearLayoutManager manager = new LinearLayoutManager(mContext);
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		// With a vertical manager in reverse layout, the adapter's first item is drawn at the
		// bottom and later items stack upwards.
		manager.setReverseLayout(true);
		listView.setLayoutManager(manager);
	
		// Create and set the adapter.
		StoreProductPreviewListAdapter adapter = new StoreProductPreviewListAdapter(mProduct.getMusicScore(), mContext);
		listView.setAdapter(adapter);

		Utils.interceptVerticalScroll(view);
		
		container.addView(view);
		return view;
	}
	
	/**
	 * Copies thirteen product fields into the TextViews with matching ids, passing each value
	 * straight to setText.
	 */
	private View loadInformationPage(ViewGroup container) {
		View view = mInflater.inflate(R.layout.store_product_information_page, null);
		
		TextView genre = (TextView)view.findViewById(R.id.genre);
		genre.setText(mProduct.getGenre());
		
		TextView composer = (TextView)view.findViewById(R.id.composer);
		composer.setText(mProduct.getComposerName());
		
		TextView solo = (TextView)view.findViewById(R.id.solo);
		solo.setText(mProduct.getSolo());
		
		TextView acc = (TextView)view.findViewById(R.id.acc);
		acc.setText(mProduct.getAcc());
		
		TextView category = (TextView)view.findViewById(R.id.category);
		category.setText(mProduct.getCategory());
		
		TextView musicStyle = (TextView)view.findViewById(R.id.music_style);
		musicStyle.setText(mProduct.getMusicStyle());
		
		TextView musicKind = (TextView)view.findViewById(R.id.music_kind);
		musicKind.setText(mProduct.getMusicKind());
		
		TextView playType = (TextView)view.findViewById(R.id.play_type);
		playType.setText(mProduct.getPlayType());
		
		TextView bpm = (TextView)view.findViewById(R.id.bpm);
		bpm.setText(mProduct.getBPM());
		
		TextView level = (TextView)view.findViewById(R.id.level);
		level.setText(mProduct.getLevel());
		
		TextView haveSolo = (TextView)view.findViewById(R.id.have_solo);
		haveSolo.setText(mProduct.getHaveSolo());
		
		TextView haveClick = (TextView)view.findViewById(R.id.have_click);
		haveClick.setText(mProduct.getHaveClick());
		
		TextView pubilshers = (TextView)view.findViewById(R.id.publishers);
		pubilshers.setText(mProduct.getPublishers());
		
		container.addView(view);
		return view;
	}
	
	private View loadDescriptionPage(ViewGroup container) {
		View view = mInflater.inflate(R.layout.store_product_description_page, null);
		TextView description = (TextView)view.findViewById(R.id.description);
		description.setText(mProduct.getDescription());
		// Lets the description TextView scroll its own text when the text is taller than the view.
		description.setMovementMethod(new ScrollingMovementMethod());
		
		container.addView(view);
		return view;
	}
	
	private View loadCoverPage(ViewGroup container) {
		View view = mInflater.inflate(R.layout.store_product_cover_page, null);

		ProductCoverView coverView = (ProductCoverView)view.findViewById(R.id.cover_image);
		coverView.setImageURL(mProduct.getCover());
		coverView.setProduct(mProfile, mProduct);
		coverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any status other than downloading or paused leaves the click without effect.
				int status = mProfile.getProductStatus(mProduct);
				if (status == UserProfile.PRODUCT_STATUS_DOWNLOADING){
					mListener.onProductAction(mProduct, ProductFragment.ACTION_PAUSE_DOWNLOAD);
				}else if (status == UserProfile.PRODUCT_STATUS_DOWNLOAD_PAUSE) {
					mListener.onProductAction(mProduct, ProductFragment.ACTION_RESUME_DOWNLOAD);
				}
			}
		});
		
		TextView title = (TextView)view.findViewById(R.id.title);
		title.setText(mProduct.getTitle());
		
		TextView fileSize = (TextView)view.findViewById(R.id.file_size);
		String fileSizeText = mContext.getString(R.string.file_size);
		// The file_size resource string is the format pattern and the size is its only argument;
		// release date and composer below follow the same pattern.
		fileSize.setText(String.format(fileSizeText, mProduct.getFileSize()));
		
		TextView releaseDate = (TextView)view.findViewById(R.id.release_date);
		String releaseDateText = mContext.getString(R.string.release_date);
		releaseDate.setText(String.format(releaseDateText, mProduct.getPubDate()));
		
		TextView composer = (TextView)view.findViewById(R.id.composer);
		String composerText = mContext.getString(R.string.composer_title);
		composer.setText(String.format(composerText, mProduct.getComposerName()));
		
		TextView solo = (TextView)view.findViewById(R.id.solo);
		solo.setText(mProduct.getSolo());
		
		container.addView(view);
		
		View player = view.findViewById(R.id.trial_player);
		player.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i(TAG, "onTouch = " + event.getAction());
				if (mTouchListener != null) {
					mTouchListener.onTouch(v, event);
				}
				// Returning false leaves the event unconsumed, so the player's own touch handling
				// still runs; the forwarded listener's return value is ignored.
				return false;
			}
		});
		return view;
	}
}
