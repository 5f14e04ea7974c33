/*
 * Supplies the two banner pages of a package screen to a ViewPager. Page 0 is a cover with title,
 * file size, release date, publishers, song count and solo text, and page 1 shows the description.
 * The constructor registers the adapter with the given pager, so constructing it is enough to
 * populate the pager. Pages are inflated when the pager asks for a position and removed when it
 * discards them. A tap on the cover asks the listener to pause or resume the product's download,
 * depending on its current status.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PackageViewPagerAdapter extends PagerAdapter {
    private static final String TAG = "ProductViewPagerAdapter";

    private Context mContext;
    private ViewPager mViewPager;
    private ShowProduct mProduct;
    private UserProfile mProfile;
    private LayoutInflater mInflater;
    private ProductFragment.OnActionListener mListener;

    public PackageViewPagerAdapter(Context context, ViewPager viewPager,
                                   ShowProduct product, UserProfile profile,
                                   ProductFragment.OnActionListener listener) {
        mContext = context;
        mViewPager = viewPager;
        mProduct =product;
        mProfile = profile;
        mListener = listener;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Runs last, after every field is set, since the pager may request pages as soon as it has
        // an adapter.
        viewPager.setAdapter(this);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View instance = null;
        // Only positions 0 and 1 occur, because getCount returns 2; any other position would get
        // null.
        if (position == 0) {
            instance = loadCoverPage(container);

        }
        else if (position == 1) {
            instance = loadDescriptionPage(container);
        }
        return instance;
    }

    private View loadDescriptionPage(ViewGroup container) {
        // Inflated without a parent and then added to the container by hand, because a
        // PagerAdapter must add the view it returns.
        View view = mInflater.inflate(R.layout.store_package_description_page, null);

        TextView description = (TextView) view.findViewById(R.id.description);
        description.setText(mProduct.getDescription());

        container.addView(view);
        return view;
    }

    private View loadCoverPage(ViewGroup container) {
        View view = mInflater.inflate(R.layout.store_package_cover_page, null);

        ProductCoverView cover = (ProductCoverView) view.findViewById(R.id.cover_image);
        cover.setImageURL(mProduct.getCover());
        cover.setProduct(mProfile, mProduct);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloading triggers pause and paused triggers resume. Any other status
                // ignores the tap.
                int status = mProfile.getProductStatus(mProduct);
                if (status == UserProfile.PRODUCT_STATUS_DOWNLOADING) {
                    mListener.onProductAction(mProduct, ProductFragment.ACTION_PAUSE_DOWNLOAD);
                }
                else if (status == UserProfile.PRODUCT_STATUS_DOWNLOAD_PAUSE) {
                    mListener.onProductAction(mProduct, ProductFragment.ACTION_RESUME_DOWNLOAD);
                }
            }
        });

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(mProduct.getTitle());

        TextView file_size = (TextView) view.findViewById(R.id.file_size);
        // Each detail line formats the product's value into its own string-resource pattern with
        // String.format.
        String mask = mContext.getString(R.string.file_size);
        file_size.setText(String.format(mask, mProduct.getFileSize()));

        TextView pub_date = (TextView) view.findViewById(R.id.release_date);
        mask = mContext.getString(R.string.release_date);
        pub_date.setText(String.format(mask, mProduct.getPubDate()));

        TextView publishers = (TextView) view.findViewById(R.id.publishers);
        mask = mContext.getString(R.string.publisher_title);
        publishers.setText(String.format(mask, mProduct.getPublishers()));

        TextView nums_of_song = (TextView) view.findViewById(R.id.number_of_song);
        mask = mContext.getString(R.string.number_of_song);
        nums_of_song.setText(String.format(mask, mProduct.getProductIDsNum()));

        TextView solo = (TextView) view.findViewById(R.id.solo);
        solo.setText(mProduct.getSolo());

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove the page when swipe it out of the limits
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        // Fixed at two pages: cover and description.
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the key, so an identity comparison
        // matches a view to its item.
        return view == o;
    }

}
