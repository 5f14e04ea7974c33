/*
 * Hosts the app's fragments and a right-side drawer, and runs startup, login and logout. Startup
 * shows InitialFragment and loads the stored UserProfile. A logged-in user is synced and then the
 * ProductService is bound; otherwise a LoginController runs and binds the service once login
 * completes. After binding, a MainController takes over the fragment container and the drawer.
 * Logout clears the profile, the service data and the app's files, then starts again from
 * InitialFragment. Back presses go first to special-cased fragments, then the drawer, then the
 * title bar. A local purchase-success broadcast triggers a profile re-sync.
 */
package com.milador.musicplayalong;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.milador.musicplayalong.api.ResponseListener;
import com.milador.musicplayalong.api.SetTagForSignOut;

import java.io.File;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    private static final int USER_PROFILE_LOADER_ID = 1;

    private UserProfile mUserProfile;

    private LoginController mLoginController;

    private MainController mMainController;

    private Handler mHandler;

    private DrawerLayout mDrawerLayout;

    private FrameLayout mContentFrame;

    /**
     * Negative three-fifths of the display width, so the content slides left as the drawer opens
     * from the right. For example, a width of 1080 gives -648.
     */
    private int mOnDrawerShiftX;

    private TitleBarView mTitleBar;

    /**
     * Local broadcast action; this activity listens for it from onCreate to onDestroy.
     */
    public static final String RECEIVE_PURCHASE_CREDIT_SUCCESS = "com.milador.musicplayalong.RECEIVE_PURCHASE_CREDIT_SUCCESS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mHandler = new Handler();

        mContentFrame = (FrameLayout) findViewById(R.id.content_frame);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View v = mDrawerLayout.findViewById(R.id.drawer_content);
        // Pads the drawer panel by the status bar height so its contents start below the status
        // bar.
        v.setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
        // While the right drawer is open, touches that reach the panel itself are consumed, so
        // they don't fall through to the content behind it.
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mDrawerLayout.isDrawerOpen(Gravity.RIGHT);
            }
        });
        mDrawerLayout.setDrawerListener(mDrawerListener);

        mOnDrawerShiftX = -Utils.getDisplayWidth(this) * 3 / 5;


        mTitleBar = (TitleBarView) findViewById(R.id.title_bar);

        // The drawer stays locked closed through startup and login; startMainProcess unlocks it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Starting the service as well as binding it later keeps it running independently of the
        // binding.
        startService(new Intent(this, ProductService.class));

        startInitialProcess();

        // Turns off HTTP keep-alive for HttpURLConnection use across the whole process.
        System.setProperty("http.keepAlive", "false");


        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_PURCHASE_CREDIT_SUCCESS);
        bManager.registerReceiver(mReceiver, intentFilter);

        getWindow().setBackgroundDrawable(null);
    }


    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        Log.i(TAG, "onNewIntent intent = " + i.getScheme());
        // URL-scheme intents are handled only once the main controller exists; earlier ones are
        // only logged.
        if (mMainController != null) {
            mMainController.handleUrlScheme(i);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The profile is saved on every pause once it has loaded.
        if (mUserProfile != null) {
            mUserProfile.saveData(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only after bindProductService has actually called bindService.
        if (mIsBound == true) {
            unbindService(mConnection);
            mIsBound = false;
        }

        if (mLoginController != null) {
            mLoginController.stop();
        }

        LocalBroadcastManager  bManager = LocalBroadcastManager.getInstance(this);
        bManager.unregisterReceiver(mReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result goes to both controllers whenever each exists; each decides whether the
        // request code is its own.
        if (mLoginController != null) {
            mLoginController.onActivityResult(requestCode, resultCode, data);
        }

        if (mMainController != null) {
            mMainController.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void startInitialProcess() {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, InitialFragment.newInstance())
                .commit();
        // Loading the profile decides between the login path and the main path.
        loadUserProfile();
    }

    private void loadUserProfile() {
        final UserProfile profile = new UserProfile();
        profile.loadData(this, new UserProfile.OnDataReadyListener() {
            @Override
            public void onDataReady(Object data) {

                mUserProfile = profile;
                // The handler was created on the main thread in onCreate, so the branch below runs
                // there whatever thread delivered the load result.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A logged-in user is re-synced before the service is bound. On sync error
                        // nothing further runs, and InitialFragment stays shown.
                        if (mUserProfile.isLogin()) {
                            mUserProfile.syncInfo(MainActivity.this, new UserProfile.OnDataReadyListener() {
                                @Override
                                public void onDataReady(Object data) {
                                    bindProductService();
                                }

                                @Override
                                public void onError(int stateCode) {

                                }
                            });
                        } else {
                            startLoginProcess();
                        }
                    }
                });
            }

            @Override
            public void onError(int stateCode) {

            }
        });
    }

    private ProductService mProductService;
    private ServiceConnection mConnection;
    private boolean mIsBound;

    void bindProductService() {
        // When a service is already connected, for example after logging out and back in, it is
        // reused and the main process starts at once.
        if (mProductService != null) {
            mUserProfile.setProductService(mProductService);
            startMainProcess();
            return;
        }

        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder iservice) {

                // The binder is cast to ProductService.LocalBinder to get the service object, and
                // startMainProcess waits for this connection.
                mProductService = ((ProductService.LocalBinder) iservice).getService();
                mUserProfile.setProductService(mProductService);
                startMainProcess();
            }

            public void onServiceDisconnected(ComponentName className) {
                Log.i(TAG, "onServiceDisconnected" + className);
            }
        };
        bindService(new Intent(MainActivity.this, ProductService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as bindService is called, before the connection arrives.
        mIsBound = true;
    }

    private void startLoginProcess() {

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mLoginController = new LoginController(MainActivity.this, R.id.fragment_container, mUserProfile, new LoginController.onLoginCompletedListener() {
            @Override
            public void onLoginCompleted(UserProfile profile) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The profile produced by login is saved before the service is bound and
                        // the main UI starts.
                        mUserProfile.saveData(MainActivity.this);
                        bindProductService();
                    }
                });
            }

            @Override
            public void exitActivity() {
                MainActivity.this.finish();
            }

            @Override
            public void onLogout() {
                MainActivity.this.logout();
            }

            @Override
            public void onRestart() {
                // Restarts by finishing and relaunching with the same intent.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
        mLoginController.start();
    }

    private void startMainProcess() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mMainController = new MainController(MainActivity.this, R.id.fragment_container, mUserProfile, mDrawerLayout, new MainController.OnMainControlListener() {

            @Override
            public void onLogout(int errorCode) {
                // Logout is posted to the main-thread handler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        logout();
                    }
                });
            }

            @Override
            public void exitActivity() {
                MainActivity.this.finish();
            }
        });

        mMainController.start();
    }

    private void logout() {

        // Built from the profile's token and push IDs before the profile is cleared below; its
        // result is ignored.
        SetTagForSignOut api = new SetTagForSignOut(this, mUserProfile.getTokenID(), mUserProfile.getPushServiceChannelId(this), mUserProfile.getPushServiceUserId(this));
        api.request(new ResponseListener() {
            @Override
            public void onResult(int errorCode) {

            }
        });

        mUserProfile.clearData(this);
        mUserProfile = null;
        if (mProductService != null) {
            mProductService.clearData();
        }
        // Deletes every entry in the app's internal files directory.
        File productDir = new File(getFilesDir().getAbsolutePath());

        File[] files = productDir.listFiles();
        for (File inFile : files) {

            Utils.deleteFileOrDirectory(inFile);
        }

        // Empties the whole back stack, then restarts, which reloads the now-cleared profile and
        // leads to the login path.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        startInitialProcess();
    }

    @Override
    public void onBackPressed() {
        if (mMainController != null) {
            Fragment f = getFragmentManager().findFragmentById(mMainController.getContainerId());

            // Back on the welcome or instrument-select screen before a primary instrument is
            // chosen logs the user out.
            if (((f instanceof WelcomeFragment) || (f instanceof InstrumentSelectFragment)) && (mMainController.getUserProfile() != null) && (mMainController.getUserProfile().isPrimaryInsSelected() == false)) {

                logout();
                return;

            }

            // List fragments get the first chance to consume back, for example to leave a
            // sub-list.
            if (f instanceof ListChooserFragment) {
                ListChooserFragment front = (ListChooserFragment) f;

                if (front.onBackPress()) {
                    return;
                }
            }

            if(f instanceof ListEditFragment){
                ListEditFragment front = (ListEditFragment) f;

                if (front.onBackPress()) {
                    return;
                }

            }
        }

        // Remaining order: close the drawer, else collapse the title bar list, else confirm exit
        // when the back stack is empty, else pop the stack.
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawers();
        } else if (mTitleBar.expanded()) {
            mTitleBar.closeExpandList();
        } else if (getFragmentManager().getBackStackEntryCount() <= 0) {
            Utils.showAppExitConfirmDialog(this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Calls the base implementation directly, skipping this override, so the
                        // activity closes after confirmation.
                        MainActivity.super.onBackPressed();
                    }
                },
                null);

        } else {
            super.onBackPressed();
        }
    }

    private DrawerLayout.SimpleDrawerListener mDrawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);

            // slideOffset runs from 0 (closed) to 1 (open). At 0.5 with a 1080-pixel width, the
            // content moves -324 and rotates 22.5 degrees.
            mContentFrame.setTranslationX(mOnDrawerShiftX * slideOffset);
            mContentFrame.setRotationY(45 * slideOffset);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);

            if (mMainController != null) {
                // Posted so the drawer update runs after the open callback returns.
                mHandler.post(new Runnable() {
                    public void run() {
                        mMainController.updateDrawer();
                    }
                });
            }
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RECEIVE_PURCHASE_CREDIT_SUCCESS)) {
                Log.i(TAG, "RECEIVE_PURCHASE_CREDIT_SUCCESS");

                // Re-syncs only while the main UI is running; the controller is checked again when
                // the sync finishes.
                if (mMainController != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mUserProfile.syncInfo(MainActivity.this, new UserProfile.OnDataReadyListener() {
                                @Override
                                public void onDataReady(Object data) {
                                    Log.i(TAG, "    syncInfo onDataReady");

                                    if (mMainController != null) {
                                        mMainController.onUserProfileUpdate();
                                    }
                                }

                                @Override
                                public void onError(int stateCode) {

                                }
                            });

                        }
                    });
                }
            }
        }
    };

}
