/*
 * Hosts the main screen as four fragment tabs and routes deep links, broadcasts and action-bar
 * clicks to them. The tabs are built from string and image resource arrays and matched to fragment
 * classes by position. onCreate sets up the database, the tab host and several receivers. It then
 * either selects a tab from the deep link's path or reopens the player from a product list saved
 * in preferences, and onDestroy unregisters the same receivers and listeners. Requests aimed at a
 * tab are delivered at once while resumed; otherwise they are queued and replayed in
 * onResumeFragments. Lifecycle callbacks and the activity launches overridden here are forwarded
 * to a shared helper before or after the framework call.
 */
package com.milador.musicplayalong.home;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.receiver.MiladorBaseReceiver;
import com.milador.lib.ui.ActivityHelper;
import com.milador.lib.ui.GartetorActionBar;
import com.milador.musicplayalong.ActivityStartupHelper;
import com.milador.musicplayalong.AnalyticManager;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.SplashScreen;
import com.milador.musicplayalong.analytic.AnalyticDataKeys;
import com.milador.musicplayalong.analytic.UMengAnalyticManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.GartetorDataSyncReceiver;
import com.milador.musicplayalong.common.appwidget.StartupDataReceiver;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.ActionFlowUtils;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.widget.CoverView;
import com.milador.musicplayalong.common.widget.InstrumentsWindows;
import com.milador.musicplayalong.db.DBManager;
import com.milador.musicplayalong.manager.MySongDataManager;
import com.milador.musicplayalong.notification.NotificationCenterActivity;
import com.milador.musicplayalong.player.Midi.MidiDeviceManager;
import com.milador.musicplayalong.search.SearchActivityV3;
import com.milador.musicplayalong.sign.LoginActivity;
import com.milador.musicplayalong.special.FeatureMainFragment;
import com.milador.musicplayalong.store.StoreMainFragment;
import com.milador.musicplayalong.user.MineMainFragmentV3;
import com.milador.musicplayalong.user.MyProductListFragment;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Home activity that listens for app foreground and background changes, instrument-store
 * selection, tab switches and action-bar clicks.
 */
public class GartetorHomeActivity extends FragmentActivity implements
        ActivityHelper.ApplicationDisplayListener,
        InstrumentsWindows.OnMusicStoreChangedListener,
        TabHost.OnTabChangeListener, GartetorActionBar.OnActionBarItemClickListener {

    /**
     * Created at field initialisation, so lifecycle, progress and launch calls can be forwarded to
     * it from onCreate onward.
     */
    private HomeActivityHelper activityHelper = new HomeActivityHelper();

    /**
     * Tab positions. They must follow the order of the home_tab_tags array, because onCreate maps
     * each position to a fragment class and updateViews maps it to a title.
     */
    public static final int INDEX_SPECIAL = 0;
    public static final int INDEX_STORE = 1;
    public static final int INDEX_MY_PRODUCTS = 2;
    public static final int INDEX_MINE = 3;

    /**
     * Path segments recognised in a deep-link URI. Each one selects the matching tab.
     */
    public static final String URI_FEATURE = "feature";
    public static final String URI_STORE = "store";
    public static final String URI_LIBRARY = "library";
    public static final String URI_ACCOUNT = "account";

    private FragmentTabHost tabHost;
    private InstrumentsWindows instrumentsWindows;
    /**
     * Store picked through the instruments window or loaded as the selection. It is null until
     * then, and getStoreName returns null in that case.
     */
    private MusicStore store;

    /**
     * Guarded by synchronising on the list itself. Add, remove, notify, the startup receiver and
     * onDestroy all take the same lock.
     */
    private final List<OnInstrumentMenuChangedListener> instrumentChangedListeners =
            new ArrayList<OnInstrumentMenuChangedListener>();

    private GartetorActionBar actionBar;

    /**
     * Created in onCreate on the main thread. gotoPageByIndex posts tab switches to it.
     */
    private Handler handler;
    /**
     * First recognised deep-link segment, or null when there is no link or no segment matches.
     */
    private String uriType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A pending playlist upload flagged in preferences is started before anything else is set
        // up.
        if(SharedPrefManager.shared(getApplication()).getIsNeedUploadPlayList()) {
            MySongDataManager.Holder.getInstance().upload();
        }
        DBManager.Holder.getInstance().InitDB(this);
        // Paired with FragmentEventsManager.destroy in onDestroy. sendEventToFragment reads the
        // manager this creates and skips notification when it is null.
        FragmentEventsManager.init();

        // The helper sees onCreate before the layout is set. Registering this as its display
        // listener is what drives onForeground and onBackground.
        activityHelper.onCreate(this, savedInstanceState);
        activityHelper.setApplicationDisplaiedListener(this);

        setContentView(R.layout.main_home_layout_v3);

        // The action bar reports clicks to this activity. The sync receiver registered next only
        // updates the badge when this field is non-null.
        actionBar = ActionBarHelper.getGartetorHomeActionBar(this, activityHelper, this);
        handler = new Handler();
        dataSyncReceiver.registerTo(this);

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab call, or the tab host has no fragment manager or
        // content container to add fragments into.
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        tabHost.setOnTabChangedListener(this);

        // The tag array sets the tab count. The image array is read at the same index, and a
        // missing image gives resource id 0.
        String[] tabTags = getResources().getStringArray(R.array.home_tab_tags);
        TypedArray tabImages =
                getResources().obtainTypedArray(R.array.home_tab_images);
        TabHost.TabSpec[] tabSpecs = new TabHost.TabSpec[tabTags.length];
        Bundle[] tabArgs = new Bundle[tabSpecs.length];

        // Each tab gets its own inflated indicator. The tag serves as the spec tag, the visible
        // title and the "extra_tag" argument passed to the fragment.
        for(int index = 0; index < tabSpecs.length; index++) {
            tabSpecs[index] = tabHost.newTabSpec(tabTags[index]);

            View indicator =
                    getLayoutInflater().inflate(R.layout.main_home_tabindicator_v3, null);
            ((ImageView) indicator.findViewById(
                    android.R.id.icon)).setImageResource(tabImages.getResourceId(index, 0));
            ((TextView) indicator.findViewById(
                    android.R.id.title)).setText(tabTags[index]);
            tabSpecs[index].setIndicator(indicator);

            tabArgs[index] = new Bundle();
            tabArgs[index].putString("extra_tag", tabTags[index]);
        }
        // The TypedArray is recycled only after the loop, since getResourceId is called inside it.
        tabImages.recycle();

        // Maps each position to a fragment class. Any position past INDEX_MINE leaves clazz null
        // and its spec is not added, so a fifth tag would produce no tab. tabArgs uses the same
        // counter.
        int index = 0;
        for(TabHost.TabSpec spec : tabSpecs) {
            Class<?> clazz = null;
            switch(index) {
                case INDEX_SPECIAL:
                    clazz = FeatureMainFragment.class;
                    break;
                case INDEX_STORE:
                    clazz = StoreMainFragment.class;
                    break;
                case INDEX_MY_PRODUCTS:
                    clazz = MyProductListFragment.class;
                    break;
                case INDEX_MINE:
                    clazz = MineMainFragmentV3.class;
                    break;
            }

            if(clazz != null) {
                tabHost.addTab(spec, clazz, tabArgs[index]);
            }

            index++;
        }

        // Deal with deep link
        if (getIntent().getData() != null) {
            // Segments are scanned in order and the first recognised one wins. For example, a path
            // /x/store/feature gives uriType "store", and the "feature" segment is never examined.
            List<String> pathSegments = getIntent().getData().getPathSegments();
            int count = pathSegments.size();
            for (int i = 0; i < count; i++) {
                String pathSegment = pathSegments.get(i);
                if (URI_FEATURE.equals(pathSegment)) {
                    uriType = URI_FEATURE;
                    break;
                } else if (URI_STORE.equals(pathSegment)) {
                    uriType = URI_STORE;
                    break;
                } else if (URI_LIBRARY.equals(pathSegment)) {
                    uriType = URI_LIBRARY;
                    break;
                } else if (URI_ACCOUNT.equals(pathSegment)) {
                    uriType = URI_ACCOUNT;
                    break;
                }
            }

            // Selects the tab for the deep link and records a button analytics event. The feature
            // tab is selected without an event. An unrecognised link leaves the default tab.
            if (URI_LIBRARY.equals(uriType)) {
                UMengAnalyticManager.getInstance().setAnalyticEventID("Feature_MyButton").setAnalyticData(AnalyticDataKeys.Builder.create().getDataKeys()).trace();
                tabHost.setCurrentTab(INDEX_MY_PRODUCTS);
            } else if (URI_ACCOUNT.equals(uriType)) {
                UMengAnalyticManager.getInstance().setAnalyticEventID("Feature_MeButton").setAnalyticData(AnalyticDataKeys.Builder.create().getDataKeys()).trace();
                tabHost.setCurrentTab(INDEX_MINE);
            } else if (URI_FEATURE.equals(uriType)) {
                tabHost.setCurrentTab(INDEX_SPECIAL);
            } else if (URI_STORE.equals(uriType)) {
                UMengAnalyticManager.getInstance().setAnalyticEventID("Feature_StoreButton").setAnalyticData(AnalyticDataKeys.Builder.create().getDataKeys()).trace();
                tabHost.setCurrentTab(INDEX_STORE);
            }
        }

        // Each registration is guarded by isRegistered, so a receiver already registered is not
        // registered twice.
        if(!startupReceiver.isRegistered()) {
            startupReceiver.registerTo(this);
        }
        if(!productAddedReceiver.isRegistered()) {
            productAddedReceiver.registerTo(this);
        }
        if(!homeActionReceiver.isRegistered()) {
            homeActionReceiver.registerTo(this);
        }
        if(!restartActionReceiver.isRegistered()) {
            restartActionReceiver.registerTo(this);
        }

        // ProductManager.shared may be null here, in which case no product callbacks are
        // registered. The same handler object serves both change and download callbacks and is
        // removed in onDestroy.
        ProductManager manager = ProductManager.shared();
        if(manager != null) {
            manager.registerOnProductChangedListenerV3(productDataHandler);
            manager.registerOnProductDownloadListenerV3(productDataHandler);
        }


        // The player is reopened only on a normal launch. A deep-link launch skips it, so the tab
        // chosen from the link is not replaced by the my-products tab that checkToLaunchPlayer
        // switches to.
        if (getIntent().getData() == null) {
            checkToLaunchPlayer();
        }
    }

    /**
     * Called on every onResume. It asks first for coarse location, then for storage and camera
     * together, and shows an explanation dialog before a request whenever the framework reports
     * that a rationale is due.
     */
    private void onCheckPermission(Context context) {
        //Location
        boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // When a rationale is due, the request is made only from the dialog's confirm button.
            // The dialog's last argument is false, unlike the add-to-playlist dialog, which passes
            // true.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                AlertDialogUtils.showSimpleMessageDialog(this, getString(R.string.global_location_permission_request), getString(R.string.global_button_confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showRequestLocation();
                            }
                        }, false);
            } else {
                showRequestLocation();
            }
        }

        //Notify
        boolean finalGranted = true;
        String permission = null;
        // The first candidate that is not granted decides the rationale check, but the request
        // always asks for both. For example, with storage granted and camera denied, permission is
        // CAMERA and the request still lists both permissions.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        for (String candidate : permissions) {
            if (ContextCompat.checkSelfPermission(context, candidate) != PackageManager.PERMISSION_GRANTED) {
                finalGranted = false;
                permission = candidate;
                break;
            }
        }
        if (!finalGranted) {
            // permission is always set when finalGranted is false, because both are assigned
            // together in the loop.
            if (permission != null && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final String[] finalPermissions = permissions;
                AlertDialogUtils.showSimpleMessageDialog(this, getString(R.string.global_push_notify_permission_request), getString(R.string.global_button_confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showRequestPushNotifyPermission(finalPermissions);
                            }
                        }, false);
            } else {
                showRequestPushNotifyPermission(permissions);
            }
        }
    }

    private void showRequestLocation() {
        // Request code 0 marks the location request and 1 marks the storage and camera request.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
    }

    private void showRequestPushNotifyPermission(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    /**
     * Sets the action-bar title from the current tab and hides the menu flag icon for each of the
     * four positions. Any other position leaves both views as they were.
     */
    private void updateViews() {
        View centerArea = actionBar.getCenterAreaView(R.id.gartetor_actbar_centeral);
        TextView textArea =
                (TextView)actionBar.getCenterAreaView(android.R.id.text1);
        switch(tabHost.getCurrentTab()) {
            case INDEX_SPECIAL:
                centerArea.findViewById(R.id.toolbar_menu_flag_icon).setVisibility(View.GONE);
                textArea.setText(R.string.home_tabtag_special);
                break;
            case INDEX_STORE:
                centerArea.findViewById(R.id.toolbar_menu_flag_icon).setVisibility(View.GONE);
                textArea.setText(R.string.home_tabtag_store);
                break;
            case INDEX_MY_PRODUCTS:
                centerArea.findViewById(R.id.toolbar_menu_flag_icon).setVisibility(View.GONE);
                textArea.setText(R.string.home_tabtag_myproduct);
                break;
            case INDEX_MINE:
                centerArea.findViewById(R.id.toolbar_menu_flag_icon).setVisibility(View.GONE);
                textArea.setText(R.string.home_tabtag_mine);
                break;
        }
    }

    private void goToNotificationCenter() {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setClass(getApplicationContext(), NotificationCenterActivity.class);
        startActivity(myIntent);
    }

    private void goToSearch() {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setClass(getApplicationContext(), SearchActivityV3.class);
        startActivity(myIntent);
    }


    /**
     * Null is ignored. Duplicates are skipped, using equals through indexOf, so a listener is
     * called at most once per notification.
     */
    public void addOnInstrumentMenuChangedListener(
            OnInstrumentMenuChangedListener listener) {
        if(listener == null) {
            return;
        }

        synchronized (instrumentChangedListeners) {
            if(instrumentChangedListeners.indexOf(listener) < 0) {
                instrumentChangedListeners.add(listener);
            }
        }
    }

    public void removeOnInstrumentMenuChangedListener(
            OnInstrumentMenuChangedListener listener) {
        if(listener == null) {
            return;
        }

        synchronized (instrumentChangedListeners) {
            instrumentChangedListeners.remove(listener);
        }
    }

    /**
     * Listeners run on the caller's thread while the lock is held. A listener must not add or
     * remove listeners from inside its callback, because the reentrant lock would let the list
     * change during iteration.
     */
    public void notifyOnInstrumentMenuChangedListener(MusicStore store) {
        synchronized (instrumentChangedListeners) {
            for(OnInstrumentMenuChangedListener listener : instrumentChangedListeners) {
                listener.onInstrumentChanged(store);
            }
        }
    }

    /**
     * Both callbacks refresh the unread-message badge. If SharedPrefManager has not been set up
     * yet, it is initialised from the receiver's context first.
     */
    private GartetorDataSyncReceiver dataSyncReceiver = new GartetorDataSyncReceiver() {
        @Override protected void onProductNeedUpdate(Context context) {
            onNotificationCountUpdate(context);
        }

        @Override protected void onNotificationCountUpdate(Context context) {
            if(actionBar != null) {
                SharedPrefManager pmgr = SharedPrefManager.shared();
                if (pmgr == null) {
                    SharedPrefManager.init(context);
                    pmgr = SharedPrefManager.shared();
                }
                ActionBarHelper.setNotificationCount(actionBar, pmgr.getUnreadMessageCount());
            }
        }
    };

    /**
     * When startup system data arrives, every registered listener is told the instrument list is
     * ready.
     */
    private StartupDataReceiver startupReceiver = new StartupDataReceiver() {
        @Override protected void onGetSystemDataSet(Context context) {
            //Update Instrument list
            synchronized (instrumentChangedListeners) {
                for(OnInstrumentMenuChangedListener listener : instrumentChangedListeners) {
                    listener.onInstrumentPrepared();
                }
            }
        }
    };

    /**
     * Registered with a local filter for a single action. onReceive checks the action again and
     * ignores a missing or empty product id.
     */
    private MiladorBaseReceiver productAddedReceiver = new MiladorBaseReceiver() {
        @Override public boolean registerTo(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.milador.musicplayalong.action.PRODUCT_ADDED");

            return localRegisterTo(context, filter);
        }

        @Override public void onReceive(Context context, Intent args) {
            if("com.milador.musicplayalong.action.PRODUCT_ADDED".equals(args.getAction())) {
                String id = args.getStringExtra("extra_product_id");
                if(!TextUtils.isEmpty(id)) {
                    onProductAddedToHistory(id);
                }
            }
        }
    };

    /**
     * Carries a parent tab tag and a child tag from the intent extras. Delivery happens at once
     * only while resumed; otherwise the event is queued, so fragments are not driven while the
     * activity is paused.
     */
    private HomeActionReceiver homeActionReceiver = new HomeActionReceiver(this) {
        @Override protected void onAction(Context context, Intent args) {
            String parentTag = args.getStringExtra("extra_parent_tag");
            String childTag = args.getStringExtra("extra_parent_child");

            if(resumed) {
                sendEventToFragment(parentTag, childTag, args.getExtras());
            }
            else {
                FragmentEventsManager.EventData evtData=
                        new FragmentEventsManager.EventData();
                evtData.parentTag = parentTag;
                evtData.childTag = childTag;
                evtData.extraData = args.getExtras();

                fragmentEventDataList.add(evtData);
            }
        }
    };

    /**
     * Schedules the splash screen through an RTC alarm 100 ms ahead, then ends the process. The
     * alarm outlives the process and relaunches the app from the splash screen.
     */
    private RestartActionReceiver restartActionReceiver = new RestartActionReceiver(this) {
        @Override
        protected void onAction(Context context, Intent args) {
            Intent myIntent = new Intent(GartetorHomeActivity.this,SplashScreen.class);
            PendingIntent restartIntent = PendingIntent.getActivity(GartetorHomeActivity.this,
            0x1E240, myIntent,
            Intent.FLAG_ACTIVITY_NEW_TASK);
            //退出程序
            AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC,
            System.currentTimeMillis() + 100,
            restartIntent); // 重启应用
            System.exit(0);
        }
    };

    /**
     * The action bar's home item opens the notification centre after recording an analytics event.
     */
    @Override
    public void onHomeItemClicked(View v) {
        UMengAnalyticManager.getInstance().setAnalyticEventID("Feature_NotificationButton").setAnalyticData(AnalyticDataKeys.Builder.create().getDataKeys()).trace();
        goToNotificationCenter();
    }

    @Override
    public void onCenterItemClicked(View v) {
        // Returns for every one of the four defined tab positions. The toggle below runs only when
        // the current tab is some other position.
        if (tabHost.getCurrentTab() == INDEX_MY_PRODUCTS || tabHost.getCurrentTab() == INDEX_MINE || tabHost.getCurrentTab() == INDEX_SPECIAL || tabHost.getCurrentTab() == INDEX_STORE) {
            return;
        }
        // Toggles the instruments window. A showing window is dismissed and its reference dropped;
        // otherwise a new one is anchored on the tab content and reports store changes back here.
        if (instrumentsWindows != null && instrumentsWindows.isShowing()) {
            instrumentsWindows.dismiss();
            instrumentsWindows = null;
        } else {
            instrumentsWindows = new InstrumentsWindows(GartetorHomeActivity.this);
            instrumentsWindows.setOnMusicStoreChangedListener(GartetorHomeActivity.this);
            instrumentsWindows.showOnTop(findViewById(android.R.id.tabcontent));
        }
    }

    @Override
    public void onButton1Clicked(View v) {
        UMengAnalyticManager.getInstance().setAnalyticEventID("Feature_SearchButton").setAnalyticData(AnalyticDataKeys.Builder.create().getDataKeys()).trace();
        goToSearch();
    }

    @Override
    public void onButton2Clicked(View v) {
        UMengAnalyticManager.getInstance().setAnalyticEventID("Feature_RedeemButton").setAnalyticData(AnalyticDataKeys.Builder.create().getDataKeys()).trace();
        ActivityStartupHelper.startRedeemActivity(this, "action_bar");
    }

    /**
     * Strips every parenthesised run of digits from the store name. For example, "Guitar(3)"
     * becomes "Guitar", while "Piano (12)" becomes "Piano " with the space kept.
     */
    private String getStoreName() {
        return store != null ? (store.getName().replaceAll("\\([0-9]+\\)", ""))
                : null;
    }

    private void onLoadedSelectedMusicStore(MusicStore store) {
        this.store = store;

        updateViews();
    }

    /**
     * The button switches to the my-products tab by its tag and clears the upgrade flag. Because
     * the flag is cleared only there, the dialog is shown again on each resume until the button is
     * pressed.
     */
    private void onUpgradingFromV2() {
        AlertDialogUtils.showDialog(this, R.drawable.ic_popup_info,
                R.drawable.bg_dialog_solid,
                null,
                getString(R.string.sign_auto_login_dialog_message), null, null, null,
                getString(R.string.my_tab_all_products), new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        String tag = getResources()
                                .getStringArray(R.array.home_tab_tags)[
                                GartetorHomeActivity.INDEX_MY_PRODUCTS];

                        sendEventToFragment(tag, null, null);

                        SharedPrefManager.shared().setUpgradingFromV2(false);
                    }
                }, false);
    }

    private boolean storeDataLoading;
    /**
     * True between onResume and onPause. It decides whether home-action events are delivered now
     * or queued.
     */
    private boolean resumed;

    private boolean needGoToUsrProducts;
    /**
     * Checked in onResume so the deep-link switch to the my-products tab happens at most once per
     * activity instance.
     */
    private boolean wentToUsrProducts;

    /**
     * Every tab switch refreshes the title and closes any open instruments window, so the window
     * never stays over another tab.
     */
    @Override public void onTabChanged(String tabId) {
        // Update views
        updateViews();

        // Dismiss the instruments window
        if (instrumentsWindows != null && instrumentsWindows.isShowing()) {
            instrumentsWindows.dismiss();
            instrumentsWindows = null;
        }
    }

    /**
     * A null or empty tag drops the whole event, child tag included. The tab is switched first,
     * then the manager is notified with the child tag and extras; when the manager is null, only
     * the switch happens.
     */
    public void sendEventToFragment(String tag,
                                    String childTag, Bundle extras) {
        if(!TextUtils.isEmpty(tag)) {
            tabHost.setCurrentTabByTag(tag);

            FragmentEventsManager manager =
                    FragmentEventsManager.getManager();
            if(manager != null) {
                manager.doNotify(childTag, extras);
            }
        }
    }

    /**
     * Events received while not resumed. They are replayed in arrival order in onResumeFragments
     * and then cleared.
     */
    private List<FragmentEventsManager.EventData> fragmentEventDataList =
            new ArrayList<FragmentEventsManager.EventData>();

    @Override protected void onResume() {
        super.onResume();

        resumed = true;

        // Check first time login reward
        ActionFlowUtils.checkFirstTimeLoginReward(this, null);

        activityHelper.onResume(this);
        MobclickAgent.onResume(this);

        SharedPrefManager spm = SharedPrefManager.shared();
        // A required sign-in sends the user to the login screen and finishes this activity. The
        // return skips the badge, tab and permission steps below.
        if(spm.needSignIn()) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setClass(getApplicationContext(), LoginActivity.class);
            startActivity(myIntent);
            finish();
            return;
        }
        else if(spm.isUpgradingFromV2()) {
            onUpgradingFromV2();
        }

        // Refreshes the badge on each resume, since broadcasts may have changed the count while
        // paused.
        ActionBarHelper.setNotificationCount(actionBar, spm.getUnreadMessageCount());

        if (getIntent().getData() != null && needGoToUsrProducts) {
            if(!wentToUsrProducts) {
                gotoPageByIndex(INDEX_MY_PRODUCTS);
                wentToUsrProducts = true;
            }
        }

        // Undoes the disabling done in onPause.
        tabHost.getTabWidget().setEnabled(true);
        onCheckPermission(getApplicationContext());
    }

    /**
     * Posted rather than applied directly, so the switch runs after the current callback returns;
     * that matters when this is called from onCreate or onResume.
     */
    private void gotoPageByIndex(final int index) {
        handler.post(new Runnable() {
            @Override public void run() {
                tabHost.setCurrentTab(index);
            }
        });
    }

    // Reopen the player with the product list saved in preferences, then clear it
    private void checkToLaunchPlayer() {
        // An empty or missing saved list means nothing to reopen. For example, list [a, b, c] with
        // saved index 1 opens the player at that index with the saved package flag.
        SharedPrefManager spm = SharedPrefManager.shared();
        List<String> productIds = spm.getPlayerProductList();
        if(productIds == null || productIds.isEmpty()) {
            return;
        }

        Intent playerIntent = ProductCardUtils.getPlayerIntent(this, productIds,
                spm.getPlayerProductIndex());
        playerIntent.putExtra("prod_play_package", spm.getPlayerIsPackage());

        if(tabHost.getCurrentTab() != INDEX_MY_PRODUCTS) {
            gotoPageByIndex(INDEX_MY_PRODUCTS);
        }

        startActivity(playerIntent);
        // Clearing the saved list after launching keeps the player from reopening on the next
        // normal start.
        spm.setPlayerProductList(null, 0, false);
    }

    /**
     * Queued events are replayed here because fragments are resumed by this point, so the target
     * tab's fragment is attached when notified.
     */
    @Override protected void onResumeFragments() {
        super.onResumeFragments();

        if(fragmentEventDataList.isEmpty()) {
            return;
        }

        for(FragmentEventsManager.EventData evt : fragmentEventDataList) {
            sendEventToFragment(evt.parentTag, evt.childTag, evt.extraData);
        }

        fragmentEventDataList.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;

        MobclickAgent.onPause(this);
        activityHelper.onPause(this);

        // With the instruments window open, closing it ends the method. The tab widget then stays
        // enabled and cover audio is not stopped on this pause.
        if (instrumentsWindows != null && instrumentsWindows.isShowing()) {
            instrumentsWindows.dismiss();
            instrumentsWindows = null;
            return;
        }

        // Tabs are disabled while paused and re-enabled in onResume. Cover audio playback is
        // stopped.
        tabHost.getTabWidget().setEnabled(false);
        CoverView.stopMP3(this);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Each receiver registered in onCreate is unregistered only if still registered, so a
        // receiver that was never registered is not unregistered.
        if(dataSyncReceiver.isRegistered()) {
            dataSyncReceiver.unregisterFrom();
        }
        if(startupReceiver.isRegistered()) {
            startupReceiver.unregisterFrom();
        }
        if(productAddedReceiver.isRegistered()) {
            productAddedReceiver.unregisterFrom();
        }
        if(homeActionReceiver.isRegistered()) {
            homeActionReceiver.unregisterFrom();
        }
        if(restartActionReceiver.isRegistered()) {
            restartActionReceiver.unregisterFrom();
        }

        activityHelper.onDestory(this);

        // Listeners are dropped and the fragment event manager destroyed, so later notifications
        // and sendEventToFragment calls reach nothing.
        synchronized (instrumentChangedListeners) {
            instrumentChangedListeners.clear();
        }
        FragmentEventsManager.destroy();

        ProductManager manager = ProductManager.shared();
        if(manager != null) {
            manager.unregisterOnProductChangedListenerV3(productDataHandler);
            manager.unregisterOnProductDownloadListenerV3(productDataHandler);
        }

        // Releases the MIDI device and the share API's resources before the framework destroys the
        // activity.
        MidiDeviceManager.stopAndRelease();

        UMShareAPI.get(this).release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the share API, which needs it to complete share or login flows
        // it started.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        // The helper runs after super on start and restart, and before super on stop.
        super.onStart();
        activityHelper.onStart(this);
    }

    @Override
    protected void onStop() {
        activityHelper.onStop(this);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        activityHelper.onRestart(this);
    }

    /**
     * Progress dialogs and tasks are handed to the helper, which owns showing and closing them.
     */
    public void handleProgress(ProgressDialog dialog) {
        activityHelper.handleProgress(dialog);
    }
    public void handleProgress(
            MusicPlayAlongTask task, ProgressDialog dialog) {
        activityHelper.handleProgress(task, dialog);
    }
    public void closeProgress() {
        activityHelper.closeProgress();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Each overridden launch method lets the helper see the intent or intents before the
        // framework starts them.
        activityHelper.onStartActivity(this, intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override public void startActivity(Intent intent) {
        activityHelper.onStartActivity(this, intent);
        super.startActivity(intent);
    }

    @Override public void startActivities(Intent[] intents) {
        activityHelper.onStartActivity(this, intents);
        super.startActivities(intents);
    }

    @Override
    public void onMusicStoreChanged(MusicStore store) {
        // A null store is accepted. The field is cleared and listeners are notified with null, but
        // no selection is saved.
        this.store = store;
        if (store != null) {
            AppModelManager.shared().updateMusicStoreSelection(
                    this.store.getId(), null);
        }

        updateViews();

        notifyOnInstrumentMenuChangedListener(store);
    }

    @Override
    public boolean startActivityIfNeeded(@NonNull Intent intent, int requestCode) {
        activityHelper.onStartActivity(this, intent);
        return super.startActivityIfNeeded(intent, requestCode);
    }

    /**
     * Records app-open analytics, initialising SharedPrefManager if needed. A pending forced
     * logout shows the re-login dialog once, because the showing flag is set before the dialog
     * opens.
     */
    @Override
    public void onForeground(Context context) {
        AnalyticManager manager = AnalyticManager.shared();
        if(manager != null) {
            manager.traceAppOpen();
            manager.traceAppOpenDiffTime();
        }

        SharedPrefManager pmgr = SharedPrefManager.shared();
        if(pmgr == null) {
            SharedPrefManager.init(context);
            pmgr = SharedPrefManager.shared();
        }

        if(pmgr.needToLogout()) {
            if(!pmgr.isLogoutMessageShowing()) {
                pmgr.setLogoutMessageShowing(true);
                UserUtils.showReLoginDialog(this);
            }
        }
    }

    @Override public void onBackground(Context context) {
    }

    private void onProductAddedToHistory(String productId) {
        // The message is shown at most as often as the helper allows. It is marked shown before
        // the dialog opens, so a repeat broadcast does not open a second one.
        if(!ProductCardUtils.needToShowPlaylistAddMessage(this)) {
            return;
        }

        ProductCardUtils.setPlaylistAddMessageShown(this);

        // The product is looked up by id. Its title is the dialog message, and the confirm button
        // adds that same product to the playlist.
        final ProductV3 product = ProductHelper.obtain(this).getBaseProduct(productId);
        AlertDialogUtils.showDialog(this, R.drawable.ic_popup_add_list,
                R.drawable.bg_dialog_solid,
                getString(R.string.dialog_title_add_to_playlist),
                product.getTitle(),
                null,
                getString(R.string.global_dialog_button_back),
                null,
                getString(R.string.dialog_button_add_to_playlist),
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        ProductCardUtils.addToPlayList(GartetorHomeActivity.this,
                                product);
                    }
                }, true);
    }

    /**
     * Registered for both product changes and downloads, but its only override here,
     * onProductChanged, does nothing.
     */
    private ProductManager.SimpleProductDataHandlerV3 productDataHandler =
            new ProductManager.SimpleProductDataHandlerV3() {
                @Override
                public synchronized void onProductChanged(List<ProductV3> products) {
                }
            };
}
