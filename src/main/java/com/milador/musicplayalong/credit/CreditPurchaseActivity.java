/*
 * Shows the credit purchase screen for a signed-in user and turns a tap on one of three buy
 * buttons into an order placed through CreditPurchaseHelperV3. A tap disables the buttons and asks
 * for confirmation. On OK, the chosen IAP code and the optional target id go to the helper, which
 * creates the order asynchronously and reports back through two listeners. A progress dialog is
 * shown when the create task starts, and the screen closes once the transaction status is
 * established. The helper's manager listeners follow the activity lifecycle: they are re-added in
 * onResume, removed in onPause and torn down in onDestroy.
 */
package com.milador.musicplayalong.credit;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.ActivityStartupHelper;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.CreditTransactionManager;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.common.appmodel.entity.IAPType;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.umeng.analytics.MobclickAgent;

public class CreditPurchaseActivity extends MiladorActivity {
    private View buy1Btn;
    private View buy10Btn;
    private View buy50Btn;

    private CreditPurchaseHelperV3 purchaseHelper;

    private GartetorUser userInfo;

    private String targetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPrefManager pref = SharedPrefManager.shared();
        // Without both a token id and a user id no order can be made, so the sign-in flow is
        // started through startSingMenuInNewTask and the screen finishes. The early return leaves
        // purchaseHelper null, which is why each lifecycle method checks it.
        if (TextUtils.isEmpty(pref.getTokenId()) || TextUtils.isEmpty(pref.getUserId())) {
            ActivityStartupHelper.startSingMenuInNewTask(this);
            finish();
            return;
        }

        //标题栏
        ActionBarHelper.getGartetorActionBar(this, this.activityHelper, getString(R.string.crd_buy_title), true, null);

        LayoutInflater inflater = getLayoutInflater();
        View mainView = inflater.inflate(R.layout.credit_purchase_layout_v3, null, false);
        setContentView(mainView);

        userInfo = AppModelHelper.appModelHelper(getApplicationContext()).getUser();
        // May be null. A non-empty value is later set as the helper's user id, which
        // asyncCreateOrder puts on the order as its target id.
        targetId = getIntent().getStringExtra("extra_id");

        // One handler serves all three buttons and tells them apart by view id.
        BuyBtnsClickHandler clickHandler = new BuyBtnsClickHandler();
        buy1Btn = findViewById(R.id.crd_buy_1_btn);
        buy1Btn.setOnClickListener(clickHandler);

        buy10Btn = findViewById(R.id.crd_buy_10_btn);
        buy10Btn.setOnClickListener(clickHandler);

        buy50Btn = findViewById(R.id.crd_buy_50_btn);
        buy50Btn.setOnClickListener(clickHandler);

        TextView header = (TextView) findViewById(R.id.header_text);
        header.setText(Html.fromHtml(getString(R.string.my_credit_purchase_header)));

        // build already runs init and sets both listeners. onCreidtPurchased does nothing here, so
        // the screen reacts to a finished transaction only through ctDataObserver.
        CreditPurchaseHelperV3.Builder helperBuilder = new CreditPurchaseHelperV3.Builder(this);

        helperBuilder.setPurchaseListener(new CreditPurchaseHelperV3.OnCreditPurchaseListener() {
            @Override
            public void beforeCreditPurchase(Activity activity, MusicPlayAlongTask statusTask) {
                // Runs right after the helper asks the manager to create the transaction status.
                // It hands that task and a newly shown progress dialog to handleProgress. The
                // activity parameter is not used; the outer activity is used instead.
                handleProgress(statusTask, GartetorUtils.showProgressDialog(CreditPurchaseActivity.this, R.layout.progressbar, null));
            }

            @Override
            public void onCreidtPurchased(Activity activity, CreditTransactionStatus transactionStatus) {
                //DO NOTHING
            }
        }).setOnTransactionStatusEstablishListener(ctDataObserver);

        purchaseHelper = helperBuilder.build();
        // build has already run init once. This call adds the helper to the manager again, while
        // the registration check inside init keeps the receiver from registering a second time.
        purchaseHelper.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (purchaseHelper != null) purchaseHelper.resume();
        //MobclickAgent
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        // The helper drops its manager listeners here and re-adds them in onResume, so status
        // callbacks reach it only between those two calls.
        if (purchaseHelper != null) purchaseHelper.pause();
        super.onPause();
        //MobclickAgent
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Besides removing the manager listeners, destory unregisters the broadcast receiver and
        // clears the activity reference and purchase listener.
        if (purchaseHelper != null) purchaseHelper.destory();
        super.onDestroy();
    }

    /**
     * Toggles clickability so a second tap cannot start another order while one is being confirmed
     * or placed. The null checks cover a screen whose onCreate returned early.
     */
    private void enableButtons(boolean enable) {
        if (buy1Btn != null) buy1Btn.setClickable(enable);
        if (buy10Btn != null) buy10Btn.setClickable(enable);
        if (buy50Btn != null) buy50Btn.setClickable(enable);
    }

    /**
     * Given to the helper as its custom status listener and called from the helper's
     * onTransactionEstablished, hence the hop to the UI thread. It re-enables the buttons, closes
     * the progress and finishes the screen; the helper itself opens the payment chooser for a
     * status with a non-zero id.
     */
    private CreditTransactionManager.OnTransactionStatusEstablishListener ctDataObserver = new CreditTransactionManager.OnTransactionStatusEstablishListener() {

        @Override
        public void onTransactionEstablished(CreditTransactionStatus status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enableButtons(true);
                    closeProgress();

                    finish();
                }
            });
        }

    };

    private void confirmingBuyCredit(final String whichType) {
        // The message shows the credit count that IAPType.CREDIT_NUMBER_MAP gives for the IAP
        // code. The first listener only re-enables the buttons. The listener paired with the OK
        // label configures the helper and starts the order, leaving the buttons disabled until the
        // status is established.
        AlertDialogUtils.showConfirmDialog(this, getString(R.string.crd_dialog_msg_keeping_connection, IAPType.CREDIT_NUMBER_MAP.get(whichType)), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableButtons(true);
            }
        }, getString(android.R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (purchaseHelper != null) {
                    purchaseHelper.setIap(whichType);
                    // An empty targetId leaves the helper's user id unset, so the order carries no
                    // target id.
                    if (!TextUtils.isEmpty(targetId))
                        purchaseHelper.setUserId(targetId);
                    purchaseHelper.asyncCreateOrder();
                }
            }
        });
    }

    private void onBuyButtonsClicked(String iap) {
        enableButtons(false);
        confirmingBuyCredit(iap);
    }

    private class BuyBtnsClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Maps each button id to its IAP code. Any other view leaves iap null, and the click
            // is ignored.
            String iap = null;
            switch (v.getId()) {
                case R.id.crd_buy_1_btn:
                    iap = "A0001";
                    break;

                case R.id.crd_buy_10_btn:
                    iap = "A0010";
                    break;

                case R.id.crd_buy_50_btn:
                    iap = "A0050";
                    break;
            }

            if (iap != null) onBuyButtonsClicked(iap);
        }
    }

}
