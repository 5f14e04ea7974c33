/*
 * Renders one owned product as a numbered row whose DownloadProgressView drives downloads through
 * DownloadService intents. bindProduct must run before any click, since both click handlers, the
 * share action and the service intents all read the bound product. A tap on the row opens package
 * contents, starts or stops a download, or opens the player, depending on the progress view's
 * state. The action button opens a popup menu trimmed to the product, whose items add to
 * collection or playlist, delete the download or share. Progress-view callbacks become pause or
 * start intents and are forwarded to an optional DownLoadStateListner.
 */
package com.milador.musicplayalong.special;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.OwnProduct;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.ShareEntity;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.UShareUtiles;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.widget.DownloadProgressView;
import com.milador.musicplayalong.db.DBManager;
import com.milador.musicplayalong.filedownload.DownloadService;
import com.milador.musicplayalong.user.DownloadPackageContentActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.socialize.ShareAction;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyProductViewV2 extends RelativeLayout implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, DownloadProgressView.StateProgressListner {

    private ImageView mIv_action_button;
    private DownloadProgressView mDownloadProgressView;
    private TextView
            mTv_index
            ,mTv_title
            ,mTv_composer
            ;
    /**
     * Replaced by bindProduct and dereferenced by onClick, onMenuItemClick and every service
     * intent, so it must be set before the user can interact with the row.
     */
    OwnProduct product;
    /**
     * Cleared on every bind so a share dialog built for a previously bound product is not reopened
     * for this one.
     */
    private ShareAction mShareAction;
    private DownLoadStateListner mDownLoadStateListner;
    public MyProductViewV2(Context context) {
        super(context);
    }

    public MyProductViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyProductViewV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTv_index = (TextView) findViewById(R.id.tv_index);
        mTv_title = (TextView) findViewById(R.id.title_text);
        mTv_composer = (TextView) findViewById(R.id.composer_text);
        mDownloadProgressView = (DownloadProgressView) findViewById(R.id.downProgressView);
        // Registers this view for the progress view's state callbacks, which onStop, waiting and
        // onStart below turn into service intents or listener calls.
        mDownloadProgressView.setListner(this);
        mIv_action_button = (ImageView) findViewById(R.id.action_button);
        // The action button and the root view with id myProductViewV2 share one OnClickListener;
        // onClick tells them apart by view id.
        findViewById(R.id.action_button).setOnClickListener(this);
        findViewById(R.id.myProductViewV2).setOnClickListener(this);
    }

    public void bindProduct(OwnProduct product) {
        this.product = product;
        mShareAction = null;
        mTv_composer.setText(product.getSubTitle());
        mTv_title.setText(product.getTitle());
    }

    public OwnProduct getProduct() {
        return product;
    }

    /**
     * Indexes of 1000 or more use 14sp and smaller ones 18sp, so 999 shows at 18sp and 1000 at
     * 14sp.
     */
    public void setIndex(int index) {
        if (index >= 1000) {
            mTv_index.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        }else {
            mTv_index.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        }
        mTv_index.setText(String.valueOf(index));
    }

    /**
     * Copies a stored status and percentage into the progress view, for example when a recycled
     * row is rebound.
     */
    public void setProductViewBean(ProductViewBean productViewBean) {
        mDownloadProgressView.setStatus(productViewBean.current_status);
        mDownloadProgressView.setmProgress(productViewBean.download_percent);

    }

    /**
     * Plain holder pairing a download status with a percentage for setProductViewBean.
     */
    public static class ProductViewBean {
        int current_status;
        int download_percent;

        public ProductViewBean(int current_status, int download_percent) {
            this.current_status = current_status;
            this.download_percent = download_percent;
        }

        public int getCurrent_status() {
            return current_status;
        }

        public void setCurrent_status(int current_status) {
            this.current_status = current_status;
        }

        public int getDownload_percent() {
            return download_percent;
        }

        public void setDownload_percent(int download_percent) {
            this.download_percent = download_percent;
        }
    }


    public void setDownLoadStateListner(DownLoadStateListner listner) {
        mDownLoadStateListner=listner;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Looked up on every click, including the action-button branch that does not read it.
        final ProductV3 baseProduct = ProductHelper.obtain(getContext()).getBaseProduct(product.getProductID());
        switch (v.getId()) {
            case R.id.action_button:
                PopupMenu popup = new PopupMenu(getContext(), mIv_action_button);
                MenuInflater inflater = popup.getMenuInflater();
                // Samsung devices get their own menu resource; the removals below then apply to
                // whichever menu was inflated.
                if (AppUtils.isSamsung()) {
                    inflater.inflate(R.menu.product_action_samsung_menu, popup.getMenu());
                } else {
                    inflater.inflate(R.menu.product_action_menu, popup.getMenu());
                }
                // force the popup to show menu icons
                try {
                    // Reaches PopupMenu's private mPopup helper by reflection and calls its hidden
                    // setForceShowIcon(true); any failure, such as a renamed field or missing
                    // class, is caught and printed and the menu simply opens without icons.
                    Field field = popup.getClass().getDeclaredField("mPopup");
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Method method = Class.forName("com.android.internal.view.menu.MenuPopupHelper").getDeclaredMethod("setForceShowIcon", Boolean.TYPE);
                    method.setAccessible(true);
                    method.invoke(menuPopupHelper, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With a subtitle only one collection item survives, chosen by whether the product
                // is already a favourite; without one, the collection, playlist and share items
                // are all removed.
                if (product.getSubTitle() != null) {
                    if (ProductHelper.obtain(getContext()).checkIsFavorite(product.getProductID())) {
                        popup.getMenu().removeItem(R.id.add_to_collection);
                    } else {
                        popup.getMenu().removeItem(R.id.remove_from_collection);
                    }
                } else {
                    popup.getMenu().removeItem(R.id.add_to_collection);
                    popup.getMenu().removeItem(R.id.remove_from_collection);
                    popup.getMenu().removeItem(R.id.add_to_play_list);
                    popup.getMenu().removeItem(R.id.remove_from_play_list);
                    popup.getMenu().removeItem(R.id.share);
                }
                // The remove-from-playlist item is dropped in every case, so it never appears in
                // this menu.
                popup.getMenu().removeItem(R.id.remove_from_play_list);
                // Delete is offered only when the product is already downloaded.
                if (!ProductHelper.obtain(getContext()).isProductDownloaded(product.getProductID())) {
                    popup.getMenu().removeItem(R.id.delete);
                }
                popup.setOnMenuItemClickListener(this);
                if (!(popup instanceof PopupMenu)) {
                    popup.show();
                } else {
                    VdsAgent.showPopupMenu(popup);
                }
                break;
            case R.id.myProductViewV2:
                // A package with a subtitle opens its content list instead of touching downloads;
                // its stored IDs string is split on commas, so "a,b,c" becomes the extra list [a,
                // b, c].
                if (product.isPackage() && product.getSubTitle() != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String productIDs = DBManager.Holder.getInstance().getUserOwnProductByIdFromUserProductEntityTable(baseProduct.getProductId()).getProductIDs();
                    String[] split = productIDs.split(",");
                    intent.putStringArrayListExtra("package_single_productIds", new ArrayList<String>(Arrays.asList(split)));
                    intent.setClass(getContext(), DownloadPackageContentActivity.class);
                    getContext().startActivity(intent);
                    return;
                }
                // States 0 and 2 start the download and mark it waiting only when the network is
                // available, state 1 stops it, state 3 opens the player, and any other state does
                // nothing.
                switch (mDownloadProgressView.getCurrentState()) {
                    case 0:
                    case 2:
                        if (AppUtils.isNetworkAvailable(GartetorApplication.getApp())) {
                            mDownloadProgressView.start();
                            mDownloadProgressView.waiting();
                        }
                        break;
                    case 1:
                        mDownloadProgressView.stop();
                        break;
                    case 3:
                        // The player opens only when the base product's status is 4; otherwise the
                        // tap in state 3 has no effect.
                        if (baseProduct.getStatus() == 4) {
                            Intent intent;
                            // Without a subtitle the product's ID list is played as a package;
                            // with one, a single-element list of this product ID is played, both
                            // starting at position 0.
                            if (product.getSubTitle() == null) {
                                List<String> ids = product.getIds();
                                intent = ProductCardUtils.getPackagePlayerIntent(getContext(), ids, 0);
                            } else {
                                intent = ProductCardUtils.getPlayerIntent(getContext(), new ArrayList<String>(Arrays.asList(product.getProductID())), 0);
                            }
                            getContext().startActivity(intent);
                        }
                        break;
                    default:
                        break;
                }

                break;
        }
    }

    @Override
    @Instrumented
    public boolean onMenuItemClick(MenuItem item) {
        VdsAgent.onMenuItemClick(this, item);
        final ProductV3 baseProduct = ProductHelper.obtain(getContext()).getBaseProduct(product.getProductID());
        switch (item.getItemId()) {
            // Remove-from-collection has no break and falls through, so both collection items call
            // addToCollection with the base product.
            case R.id.remove_from_collection:
                //移出收藏夹
            case R.id.add_to_collection:
                //添加到收藏夹
                ProductCardUtils.addToCollection(getContext(), baseProduct);
                break;
            case R.id.add_to_play_list:
                //添加到播放列表
                ProductCardUtils.addToPlayList(getContext(), baseProduct);
                break;
            case R.id.delete:
                delete();
                // Resets the progress view to state 0 right after the delete intent is sent,
                // without waiting for the service, then notifies the listener.
                mDownloadProgressView.setStatus(0);
                if (mDownLoadStateListner != null) {
                    mDownLoadStateListner.onDelete();
                }
                break;
            case R.id.share:
                // The entity is rebuilt on each share, but it reaches the dialog only when
                // mShareAction is still null, so later shares reuse the first entity until
                // bindProduct clears it.
                ShareEntity entity = new ShareEntity(UserUtils.getUser(getContext()).getNickName(), 1, baseProduct.getProductId(), baseProduct.getTitle(), baseProduct.getDescription(), baseProduct.getCover());
                // Built on the first share for the bound product and reused for later opens.
                if (mShareAction == null) {
                    mShareAction = UShareUtiles.showShareDialog(getContext(), entity, new UShareUtiles.CustomShareListener(getContext()));
                }
                mShareAction.open(UShareUtiles.getShareBoardConfig(getContext()));

                break;

        }
        // Always reported and returned as unhandled, whichever item was clicked.
        VdsAgent.handleClickResult(new Boolean(false));
        return false;
    }


    /**
     * Notifies the listener first, then asks the service to pause the bound product.
     */
    @Override
    public void onStop() {
        if (mDownLoadStateListner != null) {
            mDownLoadStateListner.onStop();
        }
        pauseDownload();
    }

    @Override
    public void waiting() {
        if (mDownLoadStateListner!=null) {
            mDownLoadStateListner.waiting();
        }
    }

    /**
     * Sends the start intent only; the listener is not notified here.
     */
    @Override
    public void onStart() {
        startDownload();
    }

    @Override
    public void onDownloading() {

    }

    @Override
    public void onComplete() {

    }

    /**
     * Each service intent carries an action string and the product ID and is started through the
     * application context; the start and delete intents also carry the product type.
     */
    private void pauseDownload() {
        Intent intent = new Intent(getContext(), DownloadService.class);
        intent.setAction("gartetor_download_action_pause");
        intent.putExtra("gartetor_extra_download_product_id", product.getProductID());
        GartetorApplication.getApp().startService(intent);
    }

    private void startDownload() {
        Intent intent = new Intent(getContext(), DownloadService.class);
        intent.setAction("gartetor_download_action_start");
        intent.putExtra("gartetor_extra_download_product_id", product.getProductID());
        intent.putExtra("gartetor_extra_download_product_type", product.getProductType());
        GartetorApplication.getApp().startService(intent);
    }

    private void delete() {
        Intent intent = new Intent(getContext(), DownloadService.class);
        intent.setAction("gartetor_download_action_delete");
        intent.putExtra("gartetor_extra_download_product_id", product.getProductID());
        intent.putExtra("gartetor_extra_download_product_type", product.getProductType());
        GartetorApplication.getApp().startService(intent);
    }

    /**
     * Receiver for stop, waiting and delete events; each call site checks for null, so it is
     * optional.
     */
    public interface DownLoadStateListner {
        void onStop();

        void waiting();

        void onDelete();
    }
}
