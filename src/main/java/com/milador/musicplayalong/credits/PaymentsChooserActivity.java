/*
 * Shows a list of two payment options, credit card and AliPay, and when one is tapped with the
 * network available, starts a purchase through the shared AppModelManager and moves on to the
 * matching card-input or AliPay-info screen. onCreate reads a token and IAP type from the
 * launching intent, and onResume builds the rows once and hands them to an adapter whose click
 * handler carries those two values. Each click path shows a cancelable progress dialog, creates or
 * reuses a transaction, and registers a listener that closes the dialog, opens the next activity
 * and finishes this one. When SharedPrefManager's isBuyingProductByCash flag is set and a
 * transaction already exists, that transaction is reused rather than a new one begun.
 */
package com.milador.musicplayalong.credits;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.Utils;
import com.milador.musicplayalong.commons.ActionBarHelper;
import com.milador.musicplayalong.commons.AlertDialogUtils;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.milador.musicplayalong.commons.appmodel.AppModelManager;
import com.milador.musicplayalong.commons.appmodel.CreditTransaction;
import com.milador.musicplayalong.commons.appmodel.allpay.AllPayTransaction;
import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.credits.api.entity.AliPayCreditOrder;
import com.milador.musicplayalong.common.appmodel.entity.AllPayBuyCredit;

import java.util.ArrayList;
import java.util.List;

public class PaymentsChooserActivity extends ListActivity {

    /**
     * Array order sets row order, and each string id doubles as the item key matched in
     * loadItemData and onItemClick, so an id listed here without a case in those switches is
     * silently dropped.
     */
    private static final int[] PAYMENT_METHODS = new int[]{
            R.string.crd_payment_listitem_credit_card,
            R.string.crd_payment_listitem_alipay_biao
    };

    /**
     * Intent extra keys read in onCreate; a caller that omits them leaves tokenId and iapType
     * null, and those nulls are handed unchanged to the begin-transaction calls.
     */
    static String EXTRA_DATA_TOKEN = "token";
    static String EXTRA_DATA_IAP_TYPE = "iap_type";

    private String tokenId;
    private String iapType;
    /**
     * Set only after updateList succeeds so that returning to this screen does not add the rows
     * again; adapter.addAll appends, so a second call would duplicate every payment option.
     */
    private boolean isInitiliaized;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper.setupHomeUpTitleBar(this, getString(R.string.crd_payment_method_title));
        View view = findViewById(android.R.id.content);
        // findViewById on the content root can return null, so the background is applied only when
        // the view exists.
        if(view != null) {
            view.setBackgroundResource(R.color.global_bg_color_screen);
        }
        tokenId = getIntent().getStringExtra(EXTRA_DATA_TOKEN);
        iapType = getIntent().getStringExtra(EXTRA_DATA_IAP_TYPE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // List building waits for onResume and is guarded by the flag; if the list view was
        // unavailable the flag stays false and the next resume retries.
        if(!isInitiliaized) {
            List<ListItemData> list = loadItemData(PAYMENT_METHODS);
            if(list != null) {
                isInitiliaized = updateList(list);
            }
        }
    }

    private boolean updateList(List<ListItemData> data) {
        boolean ret = true;
        ListView lv = getListView();
        if(lv == null) {
            ret = false;
        } else {
            ArrayAdapter<ListItemData> adapter;
            // The adapter and click handler are created only when no adapter is attached yet, so
            // the handler captures tokenId and iapType as they were at the first successful call.
            if(lv.getAdapter() == null) {
                adapter = new MyListAdapter(this, R.layout.credit_payments_chooser_item);
                lv.setAdapter(adapter);
                // Colour 0 is fully transparent, so rows are separated by empty space; the height
                // is 16dp converted to pixels, e.g. 32 px on a screen with density 2.0.
                lv.setDivider(new ColorDrawable(0));   //reset to no draw divider
                lv.setDividerHeight((int)
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
                MyItemClickHandler listener = new MyItemClickHandler();
                listener.setUserTokenId(tokenId);
                listener.setIapType(iapType);
                lv.setOnItemClickListener(listener);
            } else {
                adapter = (ArrayAdapter<ListItemData>) lv.getAdapter();
            }
            adapter.addAll(data);
        }
        return ret;
    }

    /**
     * Maps each string id to a ListItemData with its icon and localized text; zero ids and ids
     * without a case are skipped, and a null array yields null, in which case onResume does
     * nothing. For PAYMENT_METHODS the result holds two items in array order.
     */
    private List<ListItemData> loadItemData(int[] itemSrc) {
        List<ListItemData> data;
        if(itemSrc != null) {
            data = new ArrayList<ListItemData>();
            for(int itemId : itemSrc) {
                if(itemId != 0) {
                    String text = getString(itemId);
                    ListItemData itemData;
                    switch (itemId) {
                        case R.string.crd_payment_listitem_credit_card:
                            itemData = new ListItemData(itemId, R.drawable.img_credit_cards, text);
                            break;
                        case R.string.crd_payment_listitem_alipay_biao:
                            itemData = new ListItemData(itemId, R.drawable.img_alipay_biao, text);
                            break;
                        default:
                            itemData = null;
                    }
                    if(itemData != null) {
                        data.add(itemData);
                    }
                }
            }
        } else {
            data = null;
        }
        return data;
    }

    /**
     * Starts from an empty backing list, since rows arrive later through addAll in updateList; the
     * layout id is kept so getView can inflate new rows from it.
     */
    private static class MyListAdapter extends ArrayAdapter<ListItemData> {
        private int itemLayoutResId;
        MyListAdapter(Context context, int resource) {
            super(context, resource, new ArrayList<ListItemData>());
            this.itemLayoutResId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ListViewHolder holder;
            // New rows are inflated once and their icon1 and text1 views cached in a
            // ListViewHolder tag, so recycled rows skip findViewById. The item layout must contain
            // both ids or the holder fields end up null.
            if(convertView == null) {
                //create
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(this.itemLayoutResId, parent, false);
                ImageView icon = (ImageView) view.findViewById(android.R.id.icon1);
                TextView content = (TextView) view.findViewById(android.R.id.text1);
                holder = new ListViewHolder();
                holder.iconView = icon;
                holder.primaryTextView = content;
                view.setTag(holder);
            } else {
                //update
                view = convertView;
                holder = (ListViewHolder) view.getTag();
            }
            ListItemData itemData = getItem(position);
            holder.iconView.setImageResource(itemData.iconResId);
            holder.primaryTextView.setText(itemData.text);
            return view;
        }
    }

    private static class ListViewHolder {
        ImageView iconView;
        TextView primaryTextView;
    }

    /**
     * itemId is the string resource id, and onItemClick switches on it to pick the payment path.
     */
    private static class ListItemData {
        int itemId;
        String text;
        int iconResId;

        ListItemData(int itemId, int iconResId, String text) {
            this.itemId = itemId;
            this.text = text;
            this.iconResId = iconResId;
        }
    }

    /**
     * Holds the token and IAP type used to begin new transactions, plus the task returned by
     * toBuyCredit so a progress-dialog cancel can stop it. task is assigned only in
     * onCreditCardClicked's new-transaction path and is cleared by any cancel listener that finds
     * it set.
     */
    private static class MyItemClickHandler implements AdapterView.OnItemClickListener {
        private String tokenId;
        private String iapType;
        private MusicPlayAlongTask task;

        void setUserTokenId(String tokenId) {
            this.tokenId = tokenId;
        }
        void setIapType(String iapType) {
            this.iapType = iapType;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // When Utils.checkNetwork returns false the tap is ignored here. A row without data
            // maps to itemId 0 and falls through to the default case, doing nothing.
            if(Utils.checkNetwork(parent.getContext())) {
                ListView lv = (ListView) parent;
                ListItemData data = (ListItemData) lv.getItemAtPosition(position);
                int itemId = data == null ? 0 : data.itemId;
                switch (itemId) {
                    case R.string.crd_payment_listitem_credit_card:
                        onCreditCardClicked(parent.getContext());
                        break;
                    case R.string.crd_payment_listitem_alipay_biao:
                        onAliPayClicked(parent.getContext());
                        break;
                    default:
                        //error, unsupport...
                }
            }
        }

        /**
         * Reuses the manager's existing AllPay transaction: it shows a progress dialog, installs
         * an inline listener and then calls productPurchaseByCash. The listener is set before the
         * purchase call so that it is already in place when the order result comes back.
         */
        private void onBuyProductByCashUsingCard(Context context, AppModelManager aMgr) {
            if(context != null && aMgr != null) {
                ProgressDialog waittingProgress = AppUtils.showProgressDialog(context, R.layout.progressbar, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (task != null) {
                            AppModelManager.shared().cancelTask(task);
                            task = null;
                        }
                    }
                });
                AllPayTransaction trans = aMgr.getAllpayTransaction();
                if(trans != null) {
                    trans.setOnAllpayOrderCreatedListener(new AllPayTransaction.OnAllpayOrderCreatedListener() {
                        @Override
                        public void onAllpayOrderCreated(AllPayBuyCredit buyCredit) {
                            // Dismissal goes through runOnUiThread so it runs on the UI thread
                            // whichever thread delivers the callback; it is skipped when context
                            // is not an Activity.
                            if(waittingProgress != null && waittingProgress.isShowing()) {
                                if(context instanceof Activity) {
                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            waittingProgress.dismiss();
                                            waittingProgress.cancel();
                                        }
                                    });
                                }
                            }
                            // A null result shows a failure toast and keeps this screen. Otherwise
                            // the order is stored on the transaction and the listener is removed
                            // so later callbacks cannot reopen the card screen.
                            // CreditCardInputActivity then starts before this chooser finishes.
                            if(buyCredit == null && (context instanceof Activity)) {
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialogUtils.showTextToast(context, context.getString(R.string.crd_msg_order_failto_create), Toast.LENGTH_SHORT);
                                    }
                                });
                            } else {
                                trans.setBuyCredit(buyCredit);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setClass(context.getApplicationContext(), CreditCardInputActivity.class);
                                trans.setOnAllpayOrderCreatedListener(null);
                                context.startActivity(intent);
                                if (context instanceof PaymentsChooserActivity) {
                                    ((PaymentsChooserActivity) context).finish();
                                }
                            }
                        }
                    });
                    aMgr.productPurchaseByCash(trans);
                }
            }
        }

        /**
         * AliPay counterpart of the card reuse path: it asks the manager to create an order for
         * the existing CreditTransaction, and OrderCreationHandler later closes the dialog and
         * opens the info screen. context is cast to Activity for that handler.
         */
        private void onBuyProductByCashUsingAliPay(Context context, AppModelManager aMgr) {
            if(context != null && aMgr != null) {
                ProgressDialog waittingProgress = AppUtils.showProgressDialog(context, R.layout.progressbar, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (task != null) {
                            AppModelManager.shared().cancelTask(task);
                            task = null;
                        }
                    }
                });
                CreditTransaction transaction = aMgr.getCreditTransaction();
                if(transaction != null) {
                    OrderCreationHandler listener = new OrderCreationHandler((Activity) context, waittingProgress);
                    aMgr.createCreditOrder(transaction, listener);
                }
            }
        }

        /**
         * Both singletons are initialised with the application context if not yet set up, because
         * both are read immediately. With the cash flag set and an AllPay transaction present,
         * that transaction is reused. Otherwise this records the request time, begins a new AllPay
         * transaction with the held token and IAP type, attaches BuyCreditHandler and keeps the
         * returned task for cancellation.
         */
        private void onCreditCardClicked(final Context context) {
            if (SharedPrefManager.shared() == null) {
                SharedPrefManager.init(context.getApplicationContext());
            }
            boolean isBuyByCash = SharedPrefManager.shared().isBuyingProductByCash();

            if (AppModelManager.shared() == null) {
                AppModelManager.initManager(context.getApplicationContext());
            }
            final AppModelManager aMgr = AppModelManager.shared();
            if (isBuyByCash && aMgr.getAllpayTransaction() != null) {
                onBuyProductByCashUsingCard(context, aMgr);
            } else {
                ProgressDialog waittingProgress = AppUtils.showProgressDialog(context, R.layout.progressbar, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (task != null) {
                            aMgr.cancelTask(task);
                            task = null;
                        }
                    }
                });

                // Stored in milliseconds since the epoch, before the new transaction is begun.
                SharedPrefManager.shared().setLastRequestOTPTime(System.currentTimeMillis());
                AllPayTransaction transaction = aMgr.beginAllPayTransaction(tokenId, iapType, null);
                // The listener is attached before toBuyCredit starts the request, so the result is
                // routed to BuyCreditHandler.
                transaction.setOnAllpayOrderCreatedListener(new BuyCreditHandler(context, waittingProgress));
                task = aMgr.toBuyCredit(transaction);
            }
        }

        /**
         * Same shape as onCreditCardClicked but for AliPay: it reuses the existing
         * CreditTransaction when the cash flag is set, or else begins a new one with the token and
         * IAP type and requests an order. Both routes end in OrderCreationHandler, and no task is
         * stored on either.
         */
        private void onAliPayClicked(final Context context) {
            Log.d(getClass().getSimpleName(), "onAliPayClicked .... ");
            if (SharedPrefManager.shared() == null) {
                SharedPrefManager.init(context.getApplicationContext());
            }
            boolean isBuyByCash = SharedPrefManager.shared().isBuyingProductByCash();
            AppModelManager mgr = AppModelManager.shared();
            if (mgr == null) {
                AppModelManager.initManager(context.getApplicationContext());
                mgr = AppModelManager.shared();
            }
            if (isBuyByCash && mgr.getCreditTransaction() != null) {
                onBuyProductByCashUsingAliPay(context, mgr);
            } else {
                ProgressDialog waittingProgress = AppUtils.showProgressDialog(context, R.layout.progressbar, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (task != null) {
                            AppModelManager.shared().cancelTask(task);
                            task = null;
                        }
                    }
                });
                CreditTransaction transaction = mgr.beginAliPayCreditTransaction(tokenId, iapType, null);
                OrderCreationHandler listener = new OrderCreationHandler((Activity) context, waittingProgress);
                mgr.createCreditOrder(transaction, listener);
            }
        }
    }

    /**
     * Receives the created order, stores it on the manager's current CreditTransaction, and for
     * AliPay orders leaves this chooser for the AliPay info screen.
     */
    private static class OrderCreationHandler implements CreditTransaction.OnOrderCreatedListener {
        private Activity context;
        private ProgressDialog progressDialog;

        private OrderCreationHandler(Activity context, ProgressDialog pDialog) {
            this.context = context;
            this.progressDialog = pDialog;
        }
        @Override
        public void onOrderCreated(CreditOrder order) {
            AppModelManager mgr = AppModelManager.shared();
            CreditTransaction transaction = mgr.getCreditTransaction();
            if(transaction != null) {
                transaction.setOrder(order);
            }
            // Only an AliPayCreditOrder moves the flow on; any other value, null included, leaves
            // the dialog and this screen as they are.
            if(order instanceof AliPayCreditOrder) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(context.getApplicationContext(), AliPayInfoActivity.class);
                Activity context = this.context instanceof Activity ? (Activity) this.context : null;
                // The field is cleared so the handler drops its Activity reference once it has
                // been used; the local copy serves the rest of this call.
                this.context = null;
                if(context != null) {
                    context.startActivity(intent);
                }

                if(context != null) {
                    // The dialog is closed on the UI thread, cancelled even if it is no longer
                    // showing, and then released.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progressDialog != null) {
                                if(progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                progressDialog.cancel();
                            }
                            progressDialog = null;
                        }
                    });
                    // This chooser finishes after AliPayInfoActivity is started, so going back
                    // does not return to it.
                    context.finish();
                }
            }
        }
    }

    /**
     * Handles the result of a new AllPay order started by onCreditCardClicked. The constructor
     * initialises SharedPrefManager if needed before reading isBuyCreditFromHome from it.
     */
    private static class BuyCreditHandler implements AllPayTransaction.OnAllpayOrderCreatedListener {
        private Context context;
        private boolean isBuyFromHome;
        private ProgressDialog waittingProgress;

        private BuyCreditHandler(Context context,
                                 ProgressDialog progressDialog) {
            this.context = context;
            if (SharedPrefManager.shared() == null) {
                SharedPrefManager.init(this.context.getApplicationContext());
            }
            this.isBuyFromHome = SharedPrefManager.shared().isBuyCreditFromHome();
            this.waittingProgress = progressDialog;
        }

        @Override
        public void onAllpayOrderCreated(AllPayBuyCredit buyCredit) {
            // The dialog is closed first, whatever the outcome. On success CreditCardInputActivity
            // is opened, the listener is detached from the manager's current AllPay transaction so
            // repeat results are not routed here, and the activity finishes.
            closeWaittingProgress();
            if(context != null) {
                Activity activity = context instanceof Activity ? (Activity)context : null;

                if (buyCredit == null) {
                    if(activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getString(R.string.crd_msg_order_failto_create), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // keep the context for the pending toast
                    return;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(context.getApplicationContext(), CreditCardInputActivity.class);
                    if (AppModelManager.shared() != null && AppModelManager.shared().getAllpayTransaction() != null) {
                        AppModelManager.shared().getAllpayTransaction().setOnAllpayOrderCreatedListener(null);
                    }
                    context.startActivity(intent);
                    if(activity != null) {
                        activity.finish();
                    }
                }
            }
            // Reached after the success path or when context was already null; clearing it
            // releases the Activity and makes later callbacks skip all context work.
            context = null;
        }

        /**
         * Dismisses and cancels only while the dialog is showing, then drops the reference so
         * repeated calls do nothing.
         */
        private void closeWaittingProgress() {
            if (waittingProgress != null) {
                if (waittingProgress.isShowing()) {
                    waittingProgress.dismiss();
                    waittingProgress.cancel();
                }
                waittingProgress = null;
            }
        }
    }
}
