/*
 * Lists the gifts the user has received and the gifts the user has sent, each as a section of rows
 * built from one shared item layout. onCreate fetches UserGifts once; the result is stored in
 * gifts and drawn by updateViews, which fills the two sections through separate builders. Tapping
 * the receive button on an unclaimed received gift claims it, and the server answers with a full
 * UserGifts that replaces the stored one and redraws both sections. Tapping a row opens the credit
 * screen or a product page, depending on the gift's kind.
 */
package com.milador.musicplayalong.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.lib.ui.MiladorActivity;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.Gift;
import com.milador.musicplayalong.common.appmodel.entity3.UserGifts;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.List;

public class MyGiftsActivityV3 extends MiladorActivity implements View.OnClickListener {

    private TextView receivedLabel;
    private TextView presentLabel;
    private LinearLayout receivedList;
    private LinearLayout presentList;
    /**
     * Shown in place of the two sections when both gift lists are empty.
     */
    private ImageView emptyBackgroundImage;

    /**
     * Null until the first fetch answers; updateViews draws nothing before then.
     */
    private UserGifts gifts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.my_gifts_actionbar_title), true, null);

        setContentView(R.layout.my_gifts_layout_v3);

        receivedLabel = (TextView) findViewById(R.id.received_label);
        presentLabel = (TextView) findViewById(R.id.present_label);

        receivedList = (LinearLayout) findViewById(R.id.received_list);
        presentList = (LinearLayout) findViewById(R.id.present_list);
        emptyBackgroundImage = (ImageView) findViewById(R.id.empty_background_image);

        // Fetched only here, not on resume, so after this first load the list refreshes only when
        // a gift is claimed.
        loadGifts();
    }

    private void updateViews() {
        if (gifts == null)
            return;
        // With both lists null or empty, only the empty image is shown, and the method returns
        // before touching the sections, which keep whatever visibility they last had.
        if ((gifts.getReceivedGifts() == null || gifts.getReceivedGifts().size() == 0) &&
                (gifts.getSentGifts() == null || gifts.getSentGifts().size() == 0)) {
            emptyBackgroundImage.setVisibility(View.VISIBLE);
            return;
        }
        emptyBackgroundImage.setVisibility(View.GONE);

        List<Gift> list = gifts.getReceivedGifts();
        if (list != null && list.size() > 0) {
            receivedLabel.setVisibility(View.VISIBLE);
            receivedList.setVisibility(View.VISIBLE);
            updateReceivedList(list);
        } else {
            receivedLabel.setVisibility(View.GONE);
            receivedList.setVisibility(View.GONE);
        }

        list = gifts.getSentGifts();
        if (list != null && list.size() > 0) {
            presentLabel.setVisibility(View.VISIBLE);
            presentList.setVisibility(View.VISIBLE);
            updatePresentList(list);
        } else {
            presentLabel.setVisibility(View.GONE);
            presentList.setVisibility(View.GONE);
        }
    }

    /**
     * Received gifts: an unclaimed one shows the receive button carrying the gift in its tag, and
     * a claimed one shows a status text instead.
     */
    private void updateReceivedList(List<Gift> list) {
        receivedList.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (Gift gift : list) {
            View view = inflater.inflate(R.layout.gift_list_item, receivedList, false);

            ImageView headIcon = (ImageView) view.findViewById(R.id.head_icon);
            ImageLoaderManager.getInstance(this).displayImage(gift.getAvatarUrl(),
                    new ImageViewAware(headIcon){
                        @Override
                        protected void setImageBitmapInto(Bitmap bitmap, View view) {
                            Bitmap userHead = BitmapUtils.getCroppedBitmapV3(
                                    bitmap, 0, 0);
                            super.setImageBitmapInto(userHead, view);
                        }
                    });

            TextView text = (TextView)view.findViewById(R.id.title);
            text.setText(gift.getTitle());

            text = (TextView)view.findViewById(R.id.subtitle);
            text.setText(gift.getSubTitle());

            text = (TextView)view.findViewById(R.id.date);
            text.setText(gift.getGiftDate());

            // The button and the status text share one row layout, so exactly one of them is made
            // visible per gift.
            if (gift.isReceived()) {
                view.findViewById(R.id.receive_button).setVisibility(View.GONE);

                text = (TextView)view.findViewById(R.id.status);
                text.setVisibility(View.VISIBLE);
                text.setText(R.string.my_gifts_status_received);
            } else {
                Button button = (Button)view.findViewById(R.id.receive_button);
                button.setVisibility(View.VISIBLE);
                // The tag lets onClick pass this gift to receiveGift.
                button.setTag(gift);
                button.setOnClickListener(this);

                view.findViewById(R.id.status).setVisibility(View.GONE);
            }
            view.setTag(gift);
            view.setOnClickListener(this);
            receivedList.addView(view);
        }
    }

    /**
     * Sent gifts never get a receive button; the status text always shows and says whether the
     * recipient has claimed the gift.
     */
    private void updatePresentList(List<Gift> list) {
        presentList.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (Gift gift : list) {
            View view = inflater.inflate(R.layout.gift_list_item, presentList, false);

            ImageView headIcon = (ImageView) view.findViewById(R.id.head_icon);
            ImageLoaderManager.getInstance(this).displayImage(gift.getAvatarUrl(),
                    new ImageViewAware(headIcon){
                        @Override
                        protected void setImageBitmapInto(Bitmap bitmap, View view) {
                            Bitmap userHead = BitmapUtils.getCroppedBitmapV3(
                                    bitmap, 0, 0);
                            super.setImageBitmapInto(userHead, view);
                        }
                    });

            TextView text = (TextView)view.findViewById(R.id.title);
            text.setText(gift.getTitle());

            text = (TextView)view.findViewById(R.id.subtitle);
            text.setText(gift.getSubTitle());

            text = (TextView)view.findViewById(R.id.date);
            text.setText(gift.getGiftDate());

            view.findViewById(R.id.receive_button).setVisibility(View.GONE);

            text = (TextView)view.findViewById(R.id.status);
            text.setVisibility(View.VISIBLE);
            if (gift.isReceived()) {
                text.setText(R.string.my_gifts_present_status_received);
            } else {
                text.setText(R.string.my_gifts_present_status_not_received);
            }

            view.setTag(gift);
            view.setOnClickListener(this);
            presentList.addView(view);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The receive button is matched by id first, so tapping it claims the gift instead of
        // opening it; any other view needs a Gift tag to react.
        if (v.getId() == R.id.receive_button) {
            receiveGift((Gift)v.getTag());
        } else {
            Object obj = v.getTag();
            if (obj instanceof Gift)
                onOpenClicked((Gift)obj);
        }
    }

    private void loadGifts() {
        AppModelManager.shared().asyncFetchUserGifts().subscribe(new RxUtils.ResponseSubscriber<UserGifts>(this, true) {
            @Override
            public void onResponseNext(UserGifts myGifts) {
                onLoadedGifts(myGifts);
            }
        });
    }

    private void onLoadedGifts(UserGifts myGifts) {
        this.gifts = myGifts;
        updateViews();
        // Progress is closed after the redraw; the same path serves the first load and each claim.
        closeProgress();
    }

    private void receiveGift(Gift gift) {
        // A button without a Gift tag reaches here as null and is ignored.
        if (gift == null)
            return;

        // The claim answers with the full gift set, which goes through onLoadedGifts just like the
        // first load.
        AppModelManager.shared().receiveGift(gift.getGiftId()).subscribe(new RxUtils.ResponseSubscriber<UserGifts>(this, true) {
            @Override
            public void onResponseNext(UserGifts userGifts) {
                onLoadedGifts(userGifts);
            }
        });
    }

    /**
     * Credit gifts open MyCreditActivityV3, product gifts open the product detail for
     * getRewardValue, and any other kind does nothing.
     */
    private void onOpenClicked(Gift gift) {
        if (gift != null) {
            if (gift.isCredit()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(getApplicationContext(), MyCreditActivityV3.class);
                startActivity(intent);
            } else if (gift.isProduct()) {
                startActivity(ProductCardUtils.gotoProductDetail(getApplicationContext(), gift.getRewardValue(), false));
            }
        }
    }
}
