/*
 * Shows a package product: a two-page banner, a share button, a blurred cover background, a
 * purchase bar, and one row per sub-product with a trial-audio button and a purchase button.
 * Profile, product and listener are handed in through newInstance. onCreateView builds the
 * purchase bar, and onResume posts update, which fills the banner and the rows once the view
 * exists. One MediaPlayer and the progress bar of the playing row are shared by all rows. A play
 * tap starts asynchronous preparation, onPrepared starts playback, a Handler loop refreshes
 * progress while audio plays, and onPause stops it.
 */
package com.milador.musicplayalong;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class PackageFragment extends Fragment implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {
    private UserProfile mProfile;
    private ShowProduct mProduct;
    private ProductFragment.OnActionListener mListener;
    private Handler mHandler;
    private TitleBarView mTitleBar;
    private ProductPurchaseBarView mPurchaseBarView;
    /**
     * A single player is reused for every row and is reset before each new data source.
     */
    private MediaPlayer mPlayer;
    /**
     * Progress bar of the row whose trial is loaded or playing. It tells whether a tap hits the
     * playing row and receives the player callbacks' updates.
     */
    private ProgressBar mProgress;
    private Typeface mAwesomeFont;
    private Tracker mTracker;

    /**
     * State is set through setters rather than an arguments Bundle, so any instance not created
     * here has a null profile and onCreateView then builds no view.
     */
    public static PackageFragment newInstance(UserProfile profile,
                                              ShowProduct product,
                                              ProductFragment.OnActionListener listener) {
        PackageFragment fragment = new PackageFragment();
        fragment.setProfile(profile);
        fragment.setProduct(product);
        fragment.setListener(listener);
        return fragment;
    }

    private void setProfile(UserProfile profile) {
        mProfile = profile;
    }

    private void setProduct(ShowProduct product) {
        mProduct = product;
    }

    private void setListener(ProductFragment.OnActionListener listener) {
        mListener = listener;
    }

    public PackageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Handler is bound to the thread running onCreate, so runnables posted to it run on
        // the UI thread.
        mHandler = new Handler();
        mPlayer = new MediaPlayer();

        MyApplication application = (MyApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a profile, no view is built and the fragment shows nothing.
        if (mProfile == null) return null;

        final View rootView = inflater.inflate(R.layout.fragment_package, container, false);

        ProductPurchaseBarView purchaseBarView;
        purchaseBarView = (ProductPurchaseBarView) rootView.findViewById(R.id.purchase_bar);
        purchaseBarView.setup(mProfile, mProduct, mListener, null);
        mPurchaseBarView = purchaseBarView;

        // The icon font is applied to the play and share buttons in updateProducts and
        // updateBanner, which run later from onResume, so it must be loaded here first.
        mAwesomeFont = Typeface.createFromAsset(getActivity().getAssets(),"fontawesome-webfont.ttf");

        return rootView;
    }

    private void update(ShowProduct product) {
        if (product == null || !isAdded()) return;  // skip when the fragment is no longer attached

        updateBanner(product);
        updateProducts(product);
    }

    private void updatePurchaseBar(ShowProduct product) {
        ProductPurchaseBarView purchaseBarView;
        purchaseBarView = (ProductPurchaseBarView) getView().findViewById(R.id.purchase_bar);
        purchaseBarView.setup(mProfile, product, mListener, null);
    }

    private void updateProducts(ShowProduct product) {
        LinearLayout content = (LinearLayout) getView().findViewById(R.id.product_list);
        // Rows are rebuilt from scratch on every update, which runs on each resume, so the
        // previous rows are cleared first to avoid duplicates.
        content.removeAllViews();

        List<Product> products = product.getProductList();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        for(Product p : products) {
            // Null entries in the product list are skipped.
            if (p == null) continue;
            final View v = inflater.inflate(R.layout.package_product_list_item, null);

            TextView titleView = (TextView) v.findViewById(R.id.title);
            titleView.setText(p.getTitle());

            TextView playView = (TextView) v.findViewById(R.id.play_button);
            playView.setTypeface(mAwesomeFont);
            playView.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
                // Keeps this row's view, because onClick's own parameter is the play button, not
                // the row that holds the progress bar.
                private View playingProductView = v;

                @Override
                public void onClick(View v) {
                    playTrialMP3(p.getTrialMP3(), playingProductView);
                }
            }));

            ProductPurchaseButtonView purchaseButtonView;
            purchaseButtonView = (ProductPurchaseButtonView) v.findViewById(R.id.purchase_button);
            purchaseButtonView.setup(mProfile, p, mListener, null);

            // The tag carries the product to the row click handler, which reads it back from the
            // clicked view.
            v.setTag(p);
            v.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
				private Product product;
                @Override
                public void onClick(View v) {
                    product = (Product) v.getTag();

                    AnalyticManager analyticManager = AnalyticManager.shared();
					// A product that is neither single nor package leaves the category null.
					String cate = null;

                    if(TextUtils.equals(product.getProductType(), Product.TYPE_SINGLE)) {
						cate = "Single Detail";
					}
					else if(TextUtils.equals(product.getProductType(), Product.TYPE_PACKAGE)) {
						cate = "Package Detail";
					}
					if(analyticManager != null)analyticManager.sendEventWithGA( cate,  "pagefrom", "package");

                    // The listener call is posted, so it runs on a later turn of the main loop
                    // after this click handler returns.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onProductAction(product, ProductFragment.ACTION_VIEW_PRODUCT);
                        }
                    });
                }
            }));

            content.addView(v);
        }
    }

    private void playTrialMP3(String mp3Url, View v) {
        final ProgressBar progress = (ProgressBar) v.findViewById(R.id.player_progress);

        // A tap on the row that is already playing acts as stop. Any other tap stops the current
        // trial and starts this one.
        if (mProgress == progress && mPlayer.isPlaying()) {
            stopTrialMP3();
        }
        else {
            stopTrialMP3();

            mProgress = progress;
            mProgress.setVisibility(View.VISIBLE);
            mProgress.setProgress(0);
            mProgress.setSecondaryProgress(0);

            try {
                // reset returns the player to its idle state, which setDataSource needs, whatever
                // state the previous trial left it in.
                mPlayer.reset();
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.setDataSource(Utils.getEncodedURL(mp3Url).toString());
                mPlayer.setOnBufferingUpdateListener(this);
                mPlayer.setOnPreparedListener(this);
                mPlayer.setOnCompletionListener(this);
                mPlayer.prepareAsync();	// might take long! (for buffering, etc)
            } catch (Exception e) {
                // A failure here leaves this row's progress bar visible at zero with nothing
                // playing.
                e.printStackTrace();
            }
        }
    }

    private void stopTrialMP3() {
        // Only a playing player is stopped and reset. One that is still preparing is left alone,
        // and playTrialMP3 resets it before reuse.
        if (mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer.reset();
        }

        if (mProgress != null)
            mProgress.setVisibility(View.INVISIBLE);
    }

    private void updateBanner(final ShowProduct storePackage) {
        AnalyticManager analyticManager = AnalyticManager.shared();

        ViewPager viewPager = (ViewPager) getView().findViewById(R.id.banner);
        // Every page flip sends an analytics event.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if(analyticManager != null)analyticManager.sendEventWithGA( "Package Detail",  "click", "flip");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The adapter's constructor attaches itself to the pager, so no setAdapter call is needed
        // here.
        PackageViewPagerAdapter adapter = new PackageViewPagerAdapter(getActivity(),
                viewPager, storePackage, mProfile, mListener);

        CirclePageIndicator pageIndicator = (CirclePageIndicator) getView().findViewById(R.id.indicator);
        // Must come after the adapter is attached, since the indicator reads its page count from
        // the pager's adapter.
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setRadius(getResources().getDimensionPixelSize(
                R.dimen.product_page_indicator_radius));

        Button share = (Button) getView().findViewById(R.id.share);
        share.setTypeface(mAwesomeFont);
        share.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(analyticManager != null)analyticManager.sendEventWithGA( "Package Detail",  "click", "share");

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The shared text is the package title and the share URL on two lines.
                intent.putExtra(Intent.EXTRA_TEXT, storePackage.getTitle()
                        + "\n" + storePackage.getShareUrl());
                startActivity(Intent.createChooser(intent,
                        getString(R.string.social_share_chooser_title)));
            }
        }));

        /////////////////////////////////////////////////////////////////////////////////
        // blur bg image
        WebImageView backgroundImage = (WebImageView) getView().findViewById(R.id.image_bg);

        backgroundImage.setBlurImage(true);
        backgroundImage.setImageURL(mProduct.getCover());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Titlebar block.
        if (mTitleBar != null) {
            mTitleBar.show();
            mTitleBar.setTitle(getResources().getString(R.string.package_title));
            // mTitleBar is found in onActivityCreated, which runs before onResume. The padding
            // view is sized to the title bar's height so the content starts below it.
            View view = getView().findViewById(R.id.title_bar_padding);
            view.getLayoutParams().height = mTitleBar.getHeight();
        }

        // Posted rather than called directly, so the banner and rows are filled on a later
        // main-loop turn after resume completes. update returns early if the fragment has been
        // detached by then.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                update(mProduct);
            }
        });
        AnalyticManager analyticManager = AnalyticManager.shared();
        if(analyticManager != null){
            analyticManager.sendScreenNameWithGA("PackageFragment");
            analyticManager.onResume( this);
        }
        if (mPurchaseBarView != null) {
            mPurchaseBarView.onActivityOrFragmentResume();
            SharedPrefManager spManager = SharedPrefManager.shared();
            // A pending cash-purchase flag is consumed on return. On success, the success flag is
            // cleared and the listener gets action code 17 with no product. In every case the
            // pending flag is then cleared, so this runs once per purchase.
            if(spManager != null && spManager.isBuyingProductByCash()){
                if(mListener != null && spManager.isBuyProductByCashSuccessfully()){
                    spManager.setBuyProductByCashSuccess(false);
                    mListener.onProductAction(null, 17);
                }

                SharedPrefManager.shared().setBuyProductByCash(false);
            }
        }
    }

    @Override
    public void onPause()
    {
        AnalyticManager analyticManager = AnalyticManager.shared();
        if(analyticManager != null){
            analyticManager.onPause( this);
        }
        super.onPause();
        // Stops any trial so audio does not continue after the fragment leaves the foreground.
        stopTrialMP3();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title bar belongs to the activity layout, so it is looked up once the activity's
        // view exists; onResume then uses it.
        mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the reference to the host's listener once detached.
        mListener = null;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // percent is the buffered share of the stream, from 0 to 100, shown as the secondary bar
        // behind the playback progress.
        mProgress.setSecondaryProgress(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback end hides the bar. updateProgressBar stops itself because isPlaying is now
        // false.
        mProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts only once preparation finishes, and only then does the progress loop
        // begin.
        if (!mPlayer.isPlaying()) {
            mPlayer.start();
            updateProgressBar();
        }
    }

    private void updateProgressBar() {
        if (mPlayer.isPlaying()) {
            // Position as a percentage of duration. For example, 15000 ms into a 30000 ms trial
            // gives 15000*100/30000 = 50. The product fits in an int for positions under about
            // 21.4 million ms.
            int progress = mPlayer.getCurrentPosition() * 100 / mPlayer.getDuration();
            mProgress.setProgress(progress);

            // Reschedules itself every 10 ms while playing. The loop ends at the first check after
            // playback stops.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateProgressBar();
                }
            }, 10);
        }
    }
}
