/*
 * Shows one store product's detail page: a banner pager, a purchase bar, a list of packages that
 * contain the product, an "also bought" list and an audio preview. Callers must build it with
 * newInstance so that the profile, product and listener are set before onCreateView, which returns
 * no view without a profile. Page content is rebuilt on each onResume by posting update to the
 * main-thread handler. Navigation is handed to OnActionListener as an ACTION_ code, mostly posted
 * through the same handler. One MediaPlayer created in onCreate is reused for every preview:
 * playTrialMP3 toggles it, onPrepared starts it and a 10 ms progress loop, and onPause stops it.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.musicplayalong.api.StoreProduct;
import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProductFragment extends Fragment implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{

    //Actions
    public static final int ACTION_PURCHASE_BY_CASH = 0;
    /**
     * Action codes passed to OnActionListener.onProductAction; within this class only
     * ACTION_VIEW_PRODUCT and ACTION_BUY_PRODUCT_CASH_COMPLETED are sent, while the listener is
     * also handed to the purchase bar, list rows and banner adapter.
     */
    public static final int ACTION_PURCHASE_BY_CREDIT = 1;
    public static final int ACTION_PURCHASE_CREDIT = 2;
    public static final int ACTION_START_DOWNLOAD = 3;
    public static final int ACTION_GOTO_HISTORY = 4;
    public static final int ACTION_PAUSE_DOWNLOAD = 5;
    public static final int ACTION_RESUME_DOWNLOAD = 6;
    public static final int ACTION_PLAY = 7;
    public static final int ACTION_VIEW_MY_DOWNLOAD = 8;
    public static final int ACTION_FREE_DOWNLOAD = 9;
    public static final int ACTION_VIEW_PRODUCT = 10;
    public static final int ACTION_VIEW_PRODUCT_LIST = 11;
    public static final int ACTION_VIEW_PACKAGE_LIST = 12;
    public static final int ACTION_VIEW_PRODUCT_GRID = 13;
    public static final int ACTION_DOWNLOAD_ALL = 14;
    public static final int ACTION_PAUSE_ALL = 15;
    public static final int ACTION_VIEW_HISTORY = 16;
    public static final int ACTION_BUY_PRODUCT_CASH_COMPLETED = 17;
    public static final int ACTION_VIEW_STORE = 18;
    public static final int ACTION_PURCHASE_BY_CREDIT_CHECKED = 19;
    public static final int ACTION_LOGOUT = 20;
    public static final int ACTION_VIEW_PLAY_LIST_CONTENT = 21;
    public static final int ACTION_CHOOSE_PRODUCT = 22;
    public static final int ACTION_CHOOSE_PLAY_LIST = 23;

    public final static String TAG = "ProductFragment";

    /**
     * When null, onCreateView returns null and no page is built.
     */
    private UserProfile mProfile;
    /**
     * The ShowProduct taken from mStoreProduct in setProduct; used for the preview URL, cover
     * image and purchase bar.
     */
    private ShowProduct mProduct;
    private StoreProduct mStoreProduct;
    private OnActionListener mListener;
    /**
     * Created in onCreate on the main thread, so every posted runnable, including the progress
     * loop, runs on the UI thread.
     */
    private Handler mHandler;

    /**
     * Single player reused for every preview; stopTrialMP3 resets it to idle so a new data source
     * can be set.
     */
    private MediaPlayer mPlayer;
    private TextView mProgressText;
    private TitleBarView mTitleBar;
    private Typeface mAwesomeFont;

    private String mInstrument;

    //google analytics
    private Tracker mTracker;

    private ProductPurchaseBarView mPurchaseBarView;

    public ProductFragment() {
    }

    /**
     * Sets state through plain fields, not the arguments bundle; product must be non-null because
     * setProduct reads its ShowProduct at once.
     */
    public static ProductFragment newInstance(UserProfile profile, StoreProduct product, OnActionListener listener)
    {
        ProductFragment fragment = new ProductFragment();
        fragment.setProfile(profile);
        fragment.setProduct(product);
        fragment.setListener(listener);
        return fragment;
    }

    private void setProfile(UserProfile profile)
    {
        mProfile = profile;
    }

    private void setProduct(StoreProduct product)
    {
        mStoreProduct = product;
        mProduct = product.getShowProduct();
    }

    private void setListener(OnActionListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        mPlayer = new MediaPlayer();
        //google analytics
        MyApplication application = (MyApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (mProfile == null) return null;
        View rootView = inflater.inflate(R.layout.fragment_product, container, false);
        ProductPurchaseBarView barView = (ProductPurchaseBarView) rootView.findViewById(R.id.purchase_bar);
        barView.setup(mProfile, mProduct, mListener,null);
        mPurchaseBarView = barView;

        // Loaded here because updateBanner, run later from onResume, applies it to the share and
        // play icons.
        mAwesomeFont = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");

        final  TextView playButton = (TextView)rootView.findViewById(R.id.play_button);
        final  AnalyticManager analyticManager = AnalyticManager.shared();
        // The play button and the play text start the same preview; since playTrialMP3 toggles, a
        // second click stops a preview that is playing.
        playButton.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if(analyticManager != null) {
                    analyticManager.sendEventWithGA("Single Detail", "click", "preview");
                }
                ProductFragment.this.playTrialMP3(mProduct.getTrialMP3());
            }
        }));

        final  TextView playText = (TextView)rootView.findViewById(R.id.play_text);

        playText.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if(analyticManager != null) {
                    analyticManager.sendEventWithGA("Single Detail", "click", "preview");
                }
                ProductFragment.this.playTrialMP3(mProduct.getTrialMP3());
            }
        }));

        // Must be set before any playTrialMP3 or stopTrialMP3 call, both of which change its
        // visibility; onPause calls stopTrialMP3.
        mProgressText = (TextView)rootView.findViewById(R.id.playing_text);
        return rootView;
    }

    /**
     * Runs from a posted runnable, so it checks isAdded in case the fragment was removed before
     * the post ran; a null product leaves the page unfilled.
     */
    private void update(StoreProduct storeProduct)
    {
        if (!isAdded() || storeProduct == null) return;

        this.updateBanner(storeProduct);
        updatePackageList(storeProduct);
        updateAlsoBuyList(storeProduct);
    }

    /**
     * Clears the container first so repeated resumes do not duplicate rows; package entries are
     * added before product entries, and the order inside each map follows HashMap iteration, which
     * is unspecified. Package rows log two analytics events on click, product rows log none.
     */
    private void updateAlsoBuyList(StoreProduct storeProduct)
    {
        LinearLayout container = (LinearLayout)getView().findViewById(R.id.also_buy_list);
        container.removeAllViews();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        HashMap<String, Product> pkgList = storeProduct.getAlsoBuyPackage();
        for (Object key : pkgList.keySet())
        {
            ProductPackageListItemView child = (ProductPackageListItemView)inflater.inflate(R.layout.product_package_list_item, null);
            child.setProduct(mProfile, pkgList.get(key), mListener);
            child.setTag(pkgList.get(key));
            child.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final AnalyticManager analyticManager = AnalyticManager.shared();
                    if(analyticManager!=null) {
                        analyticManager.sendEventWithGA("Single Detail","click","also_buy");
                        analyticManager.sendEventWithGA("Single Detail","pagefrom","also_buy");
                    }

                    final Product product = (Product) v.getTag();
                    // The product is read from the row's tag, and navigation is posted so it runs
                    // after the click handler returns; mListener is read only when the runnable
                    // runs.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onProductAction(product, ACTION_VIEW_PRODUCT);
                        }
                    });
                }
            }));
            container.addView(child);
        }

        HashMap<String, Product> pdcList = storeProduct.getAlsoBuyProduct();
        for (Object key : pdcList.keySet())
        {
            ProductPackageListItemView child = (ProductPackageListItemView)inflater.inflate(R.layout.product_package_list_item, null);
            child.setProduct(mProfile, pdcList.get(key), mListener);
            child.setTag(pdcList.get(key));
            child.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Product product = (Product)v.getTag();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onProductAction(product, ACTION_VIEW_PRODUCT);
                        }
                    });
                }
            }));
            container.addView(child);
        }

        TextView title = (TextView)getView().findViewById(R.id.also_buy_list_title);
        // The title is hidden only when both the package map and the product map are empty.
        if (pkgList.size() == 0 && pdcList.size() == 0)
            title.setVisibility(View.GONE);
        else
            title.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the rows for packages containing this product, skipping null entries; each row
     * carries its Product as a tag for the click handler.
     */
    private void updatePackageList(StoreProduct storeProduct)
    {
        LinearLayout container = (LinearLayout)getView().findViewById(R.id.package_list);
        container.removeAllViews();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        List<Product> list = storeProduct.getPackageList();
        for (Product p : list)
        {
            if (p == null) continue;
            ProductPackageListItemView child = (ProductPackageListItemView)inflater.inflate(R.layout.product_package_list_item, null);
            child.setProduct(mProfile, p, mListener);
            child.setTag(p);
            child.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final AnalyticManager analyticManager = AnalyticManager.shared();
                    analyticManager.sendEventWithGA("Single Detail","pagefrom","package_list");
                    final Product product = (Product)v.getTag();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onProductAction(product, ACTION_VIEW_PRODUCT);
                        }
                    });
                }
            }));

            container.addView(child);
        }

        TextView title = (TextView)getView().findViewById(R.id.package_list_title);
        if (list.size() == 0)
            title.setVisibility(View.GONE);
        else
            title.setVisibility(View.VISIBLE);
    }

    /**
     * Wires the banner pager, indicator, share button, icon fonts, blurred cover background and
     * press-and-hold preview. A new adapter is built on each call and given the pager; the
     * indicator is then bound to that pager.
     */
    private void updateBanner(final StoreProduct storeProduct)
    {
        final AnalyticManager analyticManager = AnalyticManager.shared();
        ViewPager bannerPager = (ViewPager)getView().findViewById(R.id.banner);
        bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every page change logs a flip event.
                if(analyticManager!=null)
                    analyticManager.sendEventWithGA("Single Detail", "click", "flip");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        ProductViewPagerAdapter adapter = new ProductViewPagerAdapter(getActivity(), bannerPager, mProfile, storeProduct.getShowProduct(), mListener);
        CirclePageIndicator indicator = (CirclePageIndicator)getView().findViewById(R.id.indicator);
        indicator.setViewPager(bannerPager);
        indicator.setRadius(getResources().getDimensionPixelSize(R.dimen.product_page_indicator_radius));

        Button share = (Button)getView().findViewById(R.id.share);
        share.setTypeface(mAwesomeFont);
        share.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(analyticManager != null) {
                    analyticManager.sendEventWithGA("Single Detail", "click", "share");
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // Shares the title and share URL on two lines, e.g. a title "Song" and URL u give
                // "Song\nu".
                share.putExtra(Intent.EXTRA_TEXT, storeProduct.getTitle() + "\n"+storeProduct.getShowProduct().getShareUrl());
                startActivity(Intent.createChooser(share, getString(R.string.social_share_chooser_title)));
            }
        }));

        TextView playButton = (TextView)getView().findViewById(R.id.play_button);
        playButton.setTypeface(mAwesomeFont);

        WebImageView bgImage = (WebImageView)getView().findViewById(R.id.image_bg);
        bgImage.setBlurImage(true);
        bgImage.setImageURL(mProduct.getCover());

        // Holding a banner page previews audio: ACTION_DOWN calls playTrialMP3 and ACTION_UP or
        // ACTION_CANCEL stops it. Because playTrialMP3 toggles, pressing while a preview is
        // already playing stops it instead. Returning false leaves the touch unconsumed, so the
        // pager can still handle swipes.
        adapter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        playTrialMP3(storeProduct.getTrialMP3());
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        stopTrialMP3();
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // mTitleBar is looked up in onActivityCreated, which runs before onResume; the padding
        // view is sized to the bar's height so content starts below it, which is 0 if the bar has
        // not been laid out yet.
        if (mTitleBar != null)
        {
            mTitleBar.show();
            mTitleBar.setTitle(getResources().getString(R.string.product_title));
            getView().findViewById(R.id.title_bar_padding).getLayoutParams().height = mTitleBar.getHeight();
        }
        // Posted so the lists and banner are rebuilt on a later main-loop pass, after onResume
        // returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                update(mStoreProduct);
            }
        });
        final AnalyticManager analyticManager = AnalyticManager.shared();
        if(analyticManager!=null) {
            analyticManager.sendScreenNameWithGA(TAG);//google analytics
            analyticManager.onResume(this);
        }

        // If a cash purchase was in progress, a recorded success is cleared and reported once as
        // ACTION_BUY_PRODUCT_CASH_COMPLETED with null data; the in-progress flag is cleared
        // whatever the outcome, so a later resume does not report it again.
        if (mPurchaseBarView!=null){
            mPurchaseBarView.onActivityOrFragmentResume();
            SharedPrefManager prefManager = SharedPrefManager.shared();
            if (prefManager != null && prefManager.isBuyingProductByCash()){
                if (mListener != null && prefManager.isBuyProductByCashSuccessfully()){
                    prefManager.setBuyProductByCashSuccess(false);
                    mListener.onProductAction(null, ACTION_BUY_PRODUCT_CASH_COMPLETED);
                }
                SharedPrefManager.shared().setBuyProductByCash(false);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Title bar belongs to the host activity, so it is looked up in the activity's view tree.
        mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the fragment holds no reference to the listener after detaching.
        mListener = null;
    }

    /**
     * Does nothing without network. If audio is playing it only stops; otherwise it resets the
     * player, shows "00:00:00" and prepares the encoded URL asynchronously, and playback starts in
     * onPrepared. Exceptions from the player setup are printed and leave no audio playing.
     */
    private void playTrialMP3(String url)
    {
        Log.i(TAG, "playTrialMP3");
        if(!Utils.checkNetwork(getActivity()))
        {
            return;
        }
        if(mPlayer.isPlaying()){
            stopTrialMP3();
        }
        else {
            // Also called when nothing is playing, to reset a player that may be preparing or has
            // completed before a new data source is set.
            stopTrialMP3();
            mProgressText.setVisibility(View.VISIBLE);
            mProgressText.setText("00:00:00");
            try {
                mPlayer.reset();
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.setDataSource(Utils.getEncodedURL(url).toString());
                mPlayer.setOnBufferingUpdateListener(this);
                mPlayer.setOnPreparedListener(this);
                mPlayer.setOnCompletionListener(this);
                mPlayer.setOnErrorListener(this);
                mPlayer.prepareAsync();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * stop followed by reset returns the player to idle, which setDataSource in playTrialMP3
     * requires; hiding the text also ends the visible progress.
     */
    private void stopTrialMP3()
    {
        Log.i(TAG, "stopTrialMP3");
        mPlayer.stop();
        mPlayer.reset();
        mProgressText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {

    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // The player is left in its completed state; the next playTrialMP3 resets it.
        mProgressText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Starts playback once preparation finishes and begins the progress loop, which runs only
        // while the player is playing.
        if(!mPlayer.isPlaying()){
            mPlayer.start();
            updateProgressBar();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.i(TAG, "onError what = " + what);
        // Returning false means the player then calls onCompletion, which hides the progress text.
        return false;
    }

    @Override
    public void onPause()
    {
        final AnalyticManager analyticManager = AnalyticManager.shared();
        if(analyticManager!=null)
            analyticManager.onPause(this);
        super.onPause();
        // Stops the preview when the fragment leaves the foreground; the progress loop ends on its
        // next tick because isPlaying is then false.
        stopTrialMP3();
    }

    /**
     * Reschedules itself every 10 ms while playing and stops once playback ends. Hours are always
     * "00" and minutes are not wrapped: 125000 ms gives 2 minutes and 125 − 120 = 5 seconds,
     * "00:02:05", while 3700000 ms gives "00:61:40".
     */
    private void updateProgressBar()
    {
        if (mPlayer.isPlaying()){
            int position = mPlayer.getCurrentPosition();
            mProgressText.setText(String.format("00:%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes( position),
                    TimeUnit.MILLISECONDS.toSeconds( position) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes( position))));
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateProgressBar();
                }
            }, 10);
        }
    }

    /**
     * Receives a data object and an ACTION_ code; data may be null, as for
     * ACTION_BUY_PRODUCT_CASH_COMPLETED.
     */
    public interface OnActionListener
    {
        public void onProductAction(Object data, int action);
    }
}
