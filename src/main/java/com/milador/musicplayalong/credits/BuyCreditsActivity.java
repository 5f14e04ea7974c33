/*
 * Shows the credit packs for the user whose stored profile it loads. It builds a bare FrameLayout
 * screen under a title bar with an up button, then loads that profile in the background. When the
 * data is ready it adds a BuyCreditsFragment built from the profile, on the UI thread. A load
 * error closes the screen instead.
 */
package com.milador.musicplayalong.credits;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.UserProfile;
import com.milador.musicplayalong.commons.ActionBarHelper;

/**
 * Hosts the credit packs to buy, for the signed-in user of the stored profile. The packs show
 * once the profile is loaded.
 */
public class BuyCreditsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper.setupHomeUpTitleBar(this, getString(R.string.crd_buy_credits_title));

        FrameLayout container = new FrameLayout(this);
        // The id lets the transaction below target this container and lets the check find a
        // fragment already placed in it.
        container.setId(R.id.fragment_container);
        setContentView(container);

        final UserProfile profile = new UserProfile();
        profile.loadData(this, new UserProfile.OnDataReadyListener() {
            @Override
            public void onDataReady(Object data) {
                // The fragment transaction is posted to the UI thread whatever thread delivers the
                // data.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the add when the activity is closing or the container already
                        // holds a fragment, for example one restored after recreation, so two
                        // lists never stack.
                        if (!isFinishing() && getFragmentManager().findFragmentById(R.id.fragment_container) == null) {
                            // commitAllowingStateLoss lets the add go through if the data arrives
                            // after state was saved, where commit would throw.
                            getFragmentManager().beginTransaction()
                                    .add(R.id.fragment_container, BuyCreditsFragment.newInstance(profile))
                                    .commitAllowingStateLoss();
                        }
                    }
                });
            }

            @Override
            public void onError(int error) {
                // Any error code closes the screen, because there is no profile to build the
                // fragment from.
                finish();
            }
        });
    }
}
