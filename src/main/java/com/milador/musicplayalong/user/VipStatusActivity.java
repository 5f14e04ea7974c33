/*
 * Shows the current user's name, VIP tag and expiry, credit count and avatar, along with a list of
 * subscription products, each with an order or renew button. On each resume it draws from the
 * cached user, fetches the user again (with a progress indicator only when nothing is cached),
 * fetches subscriptions if none are held yet, and registers a sync receiver that pushes updated
 * user information. Every path ends in updateViews, which draws only while the activity is resumed
 * and a user is known. A button tap hands the UserSubscription stored in the button's tag to
 * subscribeVIP. onPause unregisters the receiver.
 */
package com.milador.musicplayalong.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.UserSubscription;
import com.milador.musicplayalong.common.appwidget.GartetorDataSyncReceiver;
import com.milador.musicplayalong.common.appwidget.ProductActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.List;

public class VipStatusActivity extends ProductActivity implements View.OnClickListener {
    /**
     * A new receiver is created and registered on each resume, then unregistered and dropped on
     * pause.
     */
    private UserProfileSyncHandler profileSyncHandler;
    /**
     * Null until the first successful load; once set it is not fetched again on later resumes.
     */
    private List<UserSubscription> subscriptionList;
    private GartetorUser user;
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper.getGartetorActionBar(VipStatusActivity.this, activityHelper,  getString(R.string.mine_item_vip_status), true, null);
        setContentView(R.layout.vip_status_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        user = UserUtils.getUser(this);
        // The loading progress shows only when there is no cached user to display meanwhile.
        loadUserData(user == null);
        if (subscriptionList == null) {
            loadUserSubscription();
        }
        // Draws the cached user at once; the fetched user and subscriptions redraw when they
        // arrive.
        updateViews();

        profileSyncHandler = new UserProfileSyncHandler();
        profileSyncHandler.registerTo(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

        if (profileSyncHandler != null) {
            profileSyncHandler.unregisterFrom();
            profileSyncHandler = null;
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this,view);
        switch (view.getId()) {
            case R.id.button:
                // The tag holds the subscription bound to this row in updateSubscriptionListView.
                UserSubscription subscription = (UserSubscription) view.getTag();
                subscribe(subscription);
                break;
        }
    }

    private void subscribe(final UserSubscription subscription) {

        subscribeVIP(subscription);
    }


    private void loadUserData(boolean loadingProgressEnabled) {
        subscribe(AppModelManager.shared().asyncFetchUser(),
                new RxUtils.ResponseSubscriber<GartetorUser>(this, loadingProgressEnabled) {
                    @Override
                    public void onResponseNext(GartetorUser user) {
                        onLoadData(user);
                    }
                });

    }

    private void loadUserSubscription() {
        subscribe(AppModelManager.shared().asyncUserSubscriptions(),
                new RxUtils.ResponseSubscriber<List<UserSubscription>>(this) {
                    @Override
                    public void onResponseNext(List<UserSubscription> subscriptions) {
                        onSubscriptionLoaded(subscriptions);
                    }
                });
    }

    @UiThread
    private void onLoadData(GartetorUser data) {
        // Results that arrive while paused or are null are dropped; the next resume fetches again.
        if (!resumed || data == null) return;

        user = data;
        updateViews();
    }

    @UiThread
    private void onSubscriptionLoaded(List<UserSubscription> data) {
        // Stored even while paused; updateViews then returns early, and the next resume draws the
        // list.
        subscriptionList = data;
        updateViews();
    }

    @SuppressLint("StringFormatInvalid")
    @UiThread
    private void updateViews() {
        // Both guards also cover updateSubscriptionListView, which is only reached from here.
        if (!resumed || user == null) return;

        TextView user_name = ((TextView) findViewById(R.id.label_headline));
        user_name.setText(user.getNickName());

        boolean isVIP = user.isInVipSubscription(this);
        findViewById(R.id.vip_tag).setVisibility(isVIP ? View.VISIBLE : View.GONE);

        if (isVIP) {
            String date = user.getVipExpireDate();
            // Removes each space followed by hh:mm:ss, so the expiry keeps only its date part; it
            // needs a non-null expiry string for VIP users.
            date = date.replaceAll(" \\d\\d:\\d\\d:\\d\\d", "");
            String vip_status = getString(R.string.mine_label_vip_valid_date, date);
            TextView vip_status_textview = (TextView) findViewById(R.id.vip_status);
            vip_status_textview.setText(vip_status);
        } else {
            TextView vip_status_textview = (TextView) findViewById(R.id.vip_status);
            vip_status_textview.setText(R.string.mine_label_no_vip);
        }

        String creditCount = getString(R.string.mine_label_credit, user.getMyCredits());
        ((TextView) findViewById(R.id.credit_count)).setText(creditCount);

        final ImageView imageview = (ImageView) findViewById(R.id.label_icon);

        // The view width is 0 until the view has been laid out, so the avatar is loaded once the
        // width is known, and this value is passed to the crop.
        if (imageview.getWidth() == 0) {
            // The posted retry runs updateViews again only if the width has become non-zero; if it
            // is still 0, there is no further retry.
            imageview.post(new Runnable() {
                @Override
                public void run() {
                    if (imageview.getWidth() > 0) {
                        updateViews();
                    }
                }
            });
            // The subscription list is drawn even while the avatar waits for layout.
            updateSubscriptionListView();
            return;
        }
        final int iconSize = imageview.getWidth();
        final int iconBorderWidth = (int) getResources().getDimensionPixelSize(R.dimen.aja_avatar_stroke_width);
        final int iconBorderColor = ContextCompat.getColor(this, R.color.card_bg02);

        BitmapProcessor processor = new BitmapProcessor() {
            @Override
            public Bitmap process(Bitmap bitmap) {
                // Crops the decoded bitmap to an iconSize headshot with the given border, then
                // recycles the source, since only the resized copy is returned.
                Bitmap resized = BitmapUtils.getCroppedHeadShotBitmap(iconSize, 0, bitmap, iconBorderWidth, iconBorderColor);
                bitmap.recycle();
                return resized;
            }
        };

        // The processor runs on the decoded bitmap before the image loader displays it in the
        // view.
        DisplayImageOptions options = new DisplayImageOptions.Builder().preProcessor(processor).build();
        ImageLoaderManager.getInstance(this).displayImage(user.getHeadShot(), imageview, options);

        updateSubscriptionListView();
    }

    @UiThread
    private void updateSubscriptionListView() {
        // With no subscriptions, the progress bar is left in the list.
        if (subscriptionList == null || subscriptionList.size() == 0) return;

        ViewGroup subscription_itemlist = (ViewGroup) findViewById(R.id.subscription_item_list);

        // The progress bar is removed first, so child index i lines up with subscription i.
        View progress_bar = findViewById(R.id.progress_bar);
        if (progress_bar != null) {
            subscription_itemlist.removeView(progress_bar);
        }

        // Rows are inflated only where missing, so later calls reuse them; for example, 3
        // subscriptions with 2 existing rows add one.
        for (int i = 0; i < subscriptionList.size(); i++) {
            if (subscription_itemlist.getChildAt(i) == null) {
                LayoutInflater inflater = this.getLayoutInflater();
                inflater.inflate(R.layout.vip_subscription_item_layout, subscription_itemlist);
            }
        }

        // Each row is bound to the subscription at the same index.
        for (int i = 0; i < subscription_itemlist.getChildCount(); i++) {
            View view = subscription_itemlist.getChildAt(i);

            if (view != null) {
                UserSubscription subscription = subscriptionList.get(i);

                TextView title = ((TextView) view.findViewById(R.id.title));
                title.setText(subscription.getTitle());

                TextView tag = (TextView) view.findViewById(R.id.tag);
                tag.setText(subscription.getTag());

                TextView priceOld = (TextView) view.findViewById(R.id.old_price);
                priceOld.setText(subscription.getPriceLabelOld());

                TextView price = ((TextView) view.findViewById(R.id.price));
                price.setText(subscription.getPriceLabel());

                // The tag and the old price are hidden when their text is empty.
                view.findViewById(R.id.tag).setVisibility(TextUtils.isEmpty(subscription.getTag()) ? View.GONE : View.VISIBLE);
                view.findViewById(R.id.old_price).setVisibility(TextUtils.isEmpty(subscription.getPriceLabelOld()) ? View.GONE : View.VISIBLE);

                Button button = (Button) view.findViewById(R.id.button);
                // The label reads renew or order depending on whether the user is currently in a
                // VIP subscription.
                button.setText(user.isInVipSubscription(this) ? R.string.vip_status_button_renew : R.string.vip_status_button_order);
                view.findViewById(R.id.button).setOnClickListener(this);
                // Read back in onClick to know which product was tapped.
                view.findViewById(R.id.button).setTag(subscription);

            }
        }

    }

    /**
     * On a user information sync it re-reads the cached user and, if present, posts it to the main
     * handler, because onLoadData must run on the UI thread.
     */
    private class UserProfileSyncHandler extends GartetorDataSyncReceiver {

        @Override
        protected void onGetUserInformation(Context context) {
            final GartetorUser data = UserUtils.getUser(VipStatusActivity.this);
            if (data != null) {
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onLoadData(data);
                    }
                });

            }
        }

    }
}
