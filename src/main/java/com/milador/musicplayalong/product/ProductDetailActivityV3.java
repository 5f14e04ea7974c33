/*
 * Hosts ProductDetailFragmentV3 in a fragment stack, as a dialog-style window on tablets and a
 * window without a title elsewhere. It owns a ProductDetailChangeListenerManager for its fragments
 * from onCreate to onDestroy, and it closes itself when the home receiver fires. Analytics and
 * share-SDK calls are paired with its lifecycle. Network failures reported through the retry
 * listener close the screen instead of retrying.
 */
package com.milador.musicplayalong.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.GartetorActionBar;
import com.milador.lib.ui.MiladorStackFragmentActivity;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.widget.CoverView;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.home.HomeActionReceiver;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

public class ProductDetailActivityV3 extends MiladorStackFragmentActivity implements ModelApi.OnRetryListener {

    private GartetorActionBar actionBar;

    private ProductDetailChangeListenerManager dataChangeListenerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and window feature are chosen before super.onCreate, since a window feature
        // must be requested before content is set.
        final boolean isTablet = AppUtils.isTablet(this.getApplicationContext());
        if (isTablet)
            setTheme(R.style.NoTitleDialogActivityTheme);
        else
            requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // Pushed only on a fresh start; after recreation the fragment manager restores the
        // existing fragments.
        if (savedInstanceState == null)
            putFragment2Stack(new ProductDetailFragmentV3());

        // Valid from here until onDestroy recycles it; after that the getter returns null.
        dataChangeListenerManager = ProductDetailChangeListenerManager.obtain();

        // Field initializers run at construction, before onCreate, so the receiver already exists
        // here even though it is declared further down.
        if (!homeActionReceiver.isRegistered())
            homeActionReceiver.registerTo(this);
    }

    @Override
    protected void onDestroy() {
        if (dataChangeListenerManager != null) {
            dataChangeListenerManager.recycle();
            dataChangeListenerManager = null;
        }

        if (homeActionReceiver.isRegistered())
            homeActionReceiver.unregisterFrom();

        UMShareAPI.get(this).release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session calls come in pairs: onResume here and onPause in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CoverView.stopMP3(null);
        MobclickAgent.onPause(this);
    }

    ProductDetailChangeListenerManager getProductDetailChangeListenerManager() {
        return dataChangeListenerManager;
    }

    private Handler mainHandler = new Handler();

    /**
     * Finishes the activity it was built with when the action arrives, unless that activity is a
     * GartetorHomeActivity.
     */
    private HomeActionReceiver homeActionReceiver = new HomeActionReceiver(this) {

        @Override
        protected void onAction(Context context, Intent intent) {
            if (!(activity instanceof GartetorHomeActivity))
                activity.finish();
        }
    };

    @Override
    public boolean onApiRetry(final ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager) {
        // Instead of retrying, it closes the progress indicator, shows the no-network toast,
        // detaches this listener and finishes. All of this is posted to the UI thread because it
        // touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                modelApi.closeProgress();
                GartetorUtils.showNoNetworkToast(ProductDetailActivityV3.this);
                modelApi.setOnRetryListener(null);
                finish();
            }
        });
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the share SDK receives replies from screens it launched; onDestroy
        // releases the same SDK instance.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
