/*
 * Shows one row of a downloaded-products list: title, subtitle, a dimmed marker for unowned
 * singles, and a DownloadProgressView whose state is set from the product's status. bindProduct
 * must run before clicks do anything, because onClick returns early while no product is bound.
 * Tapping a single starts, pauses or plays it depending on the progress view's state. Tapping a
 * package opens its content screen, and the action button opens a popup menu trimmed by download
 * and favourite state. Start, pause and delete requests go to DownloadService as intents,
 * triggered through the progress view's callbacks, and some events are passed on to a
 * DownLoadStateListner.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.ShareEntity;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UShareUtiles;
import com.milador.musicplayalong.common.util.UserUtils;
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

/**
 * Handles three event sources in one instance: clicks on its own children, popup menu item clicks,
 * and state callbacks from the embedded progress view.
 */
public class DownloadProductView extends RelativeLayout implements View.OnClickListener,
    PopupMenu.OnMenuItemClickListener,DownloadProgressView.StateProgressListner{

    /**
     * Set by bindProduct and read by every click handler and by the three service intents below.
     */
    private ProductV3 product;

    /**
     * Captured once at construction and used only for the VIP subscription check in bindProduct.
     */
    private GartetorUser user;
    private TextView title;
    private TextView composerText;
    private TextView mTv_index;
    private TextView mTv_isvip;
    private long itemId;
    /**
     * Optional list of sibling single IDs; when present, playing a completed single queues the
     * downloaded ones among them.
     */
    private List<String> singleIds;
    /**
     * Cleared on each bindProduct so a reused row never opens a share board built for an earlier
     * product.
     */
    private ShareAction mShareAction;

    public static final int ID_ITEM = 0x01;
    public static final int ID_ITEM_PLAY = 0x02;
    public static final int ID_ITEM_VIEW = 0x03;
    public static final int ID_ITEM_SHARE = 0x04;
    public static final int ID_ITEM_MASK = 0x05;
    private DownLoadStateListner mDownLoadStateListner;
    private DownloadProgressView mDownloadProgressView;
    private OnClickListener clickListener;


    public DownloadProductView(Context context) {
        super(context);
        init(context);
    }

    public interface OnClickListener {
        boolean onClick(long productId, int itemId);
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this RelativeLayout;
     * if no inflater is available the method returns before any lookup, leaving the view fields
     * null.
     */
    private void init(Context context) {

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        user = UserUtils.getUser(getContext());
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View view = inflater.inflate(R.layout.download_product_view, this, true);
        this.setBackgroundResource(R.drawable.bg_states_my_product);
        mTv_index = (TextView) view.findViewById(R.id.tv_index);
        title = (TextView) view.findViewById(R.id.title_text);
        composerText = (TextView) view.findViewById(R.id.composer_text);
        mTv_isvip = (TextView) view.findViewById(R.id.tv_isvip);
        mDownloadProgressView = (DownloadProgressView) view.findViewById(R.id.downProgressView);
        // Routes the progress view's start, stop and waiting callbacks into this class, which
        // turns them into service intents.
        mDownloadProgressView.setListner(this);
        findViewById(R.id.action_button).setOnClickListener(this);
        findViewById(R.id.product_item).setOnClickListener(this);
        // `this` is a View.OnClickListener, not the nested OnClickListener type, so this call goes
        // to View's setter rather than the overload below.
        setOnClickListener(this);
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Stores the list before delegating; the one-argument overload leaves any earlier list in
     * place.
     */
    public void bindProduct(ProductV3 product, List<String> singleIds) {
        this.singleIds = singleIds;
        bindProduct(product);
    }

    public void bindProduct(ProductV3 product) {
        this.product = product;
        mShareAction = null;

        // Falls back to the trace title, then to an empty string, so setText never receives null.
        String titleValue = "";
        if (product.getTitle() != null) {
            titleValue = product.getTitle();
        } else if (product.getTitle4Trace() != null) {
            titleValue = product.getTitle4Trace();
        }

        title.setText(titleValue);

        // Same fallback order for the subtitle: subtitle, then composer name, then empty.
        String subtitle = "";
        if (product.getSubTitle() != null) {
            subtitle = product.getSubTitle();
        } else if (product.getComposerName() != null) {
            subtitle = product.getComposerName();
        }
        composerText.setText(subtitle);

        // Ownership is read from the locally stored download record, not from the bound product;
        // with no record this is null and the row stays fully opaque.
        ProductV3 productV3 = DBManager.Holder.getInstance()
            .getProductV3FromDownloadEntityByProductId(product.getProductId());
        // Example: a user without a subscription viewing a single whose record says it isn't owned
        // gets the marker and text at alpha 50 of 255. Every other case gets opaque black text and
        // an INVISIBLE marker, which still keeps its layout space.
        if (!user.isInVipSubscription(getContext())
            && productV3 != null
            && !productV3.isOwn() && product.isSingle()) {
            mTv_isvip.setText(R.string.isvip_fianl_message);
            mTv_isvip.setVisibility(View.VISIBLE);
            mTv_isvip.setTextColor(Color.argb(50, 200, 0, 0));
            mTv_index.setTextColor(Color.argb(50, 0, 0, 0));
            title.setTextColor(Color.argb(50, 0, 0, 0));
            composerText.setTextColor(Color.argb(50, 0, 0, 0));

        } else {
            mTv_isvip.setVisibility(View.INVISIBLE);
            mTv_index.setTextColor(Color.argb(255, 0, 0, 0));
            title.setTextColor(Color.argb(255, 0, 0, 0));
            composerText.setTextColor(Color.argb(255, 0, 0, 0));
        }
        // The mapped status is set before progress; setmProgress with 100 fires onComplete, which
        // does nothing in this class.
        mDownloadProgressView.setStatus(converteDownloadState(product.getStatus()));
        mDownloadProgressView.setmProgress(product.getProgress());

    }

    public void setDownLoadStateListner(DownLoadStateListner mDownLoadStateListner) {
        this.mDownLoadStateListner = mDownLoadStateListner;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (product == null) return;
        switch (v.getId()) {
            case R.id.action_button:
                // The popup is anchored to the action button so it opens beside it.
                PopupMenu popupMenu = new PopupMenu(getContext(), findViewById(R.id.action_button));
                if (AppUtils.isSamsung()) {
                    popupMenu.getMenuInflater().inflate(R.menu.product_action_samsung_menu, popupMenu.getMenu());
                } else {
                    popupMenu.getMenuInflater().inflate(R.menu.product_action_menu, popupMenu.getMenu());
                }
                // Force the popup menu to show item icons
                try {
                    // Reaches a private field and an internal class by reflection; if either is
                    // absent or inaccessible, the exception is printed and the menu shows without
                    // forced icons.
                    Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
                    mPopup.setAccessible(true);
                    Object mPopupHelper = mPopup.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName("com.android.internal.view.menu.MenuPopupHelper");
                    Method setForceIcons = classPopupHelper.getDeclaredMethod(
                        "setForceShowIcon", boolean.class);

                    setForceIcons.setAccessible(true);
                    setForceIcons.invoke(mPopupHelper, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Delete is offered only for downloaded products, and exactly one of the two
                // collection items survives.
                if (!ProductHelper.obtain(getContext()).isProductDownloaded(product.getProductId())) {
                    popupMenu.getMenu().removeItem(R.id.delete);
                }

                if (ProductHelper.obtain(getContext()).checkIsFavorite(product.getProductId())) {
                    popupMenu.getMenu().removeItem(R.id.add_to_collection);
                } else {
                    popupMenu.getMenu().removeItem(R.id.remove_from_collection);
                }

                popupMenu.setOnMenuItemClickListener(this);
                VdsAgent.showPopupMenu(popupMenu);
                break;

            case R.id.product_item:
                // Singles are handled in place through the progress view's state; packages open a
                // separate screen.
                if (product.isSingle()) {

                    switch (mDownloadProgressView.getCurrentState()) {
                        case DownloadProgressView.STATE_UNDOWNLOAD:
                        case DownloadProgressView.STATE_STOP_DOWNLOAD:
                            // With no network the tap is ignored. start() reaches onStart, which
                            // sends the start intent; waiting() then shows the waiting icon and
                            // calls this.waiting.
                            if (AppUtils.isNetworkAvailable(GartetorApplication.getApp())){
                                mDownloadProgressView.start();
                                mDownloadProgressView.waiting();
                            }
                            break;
                        case DownloadProgressView.STATE_DOWNLOADING:
                            // stop() calls onStop here, which sends the pause intent and notifies
                            // the state listener, then shows the paused ring.
                            mDownloadProgressView.stop();
                            break;
                        case DownloadProgressView.STATE_COMPLETE:
                            // 4: download finished
                            if (product.getStatus() == ProductV3.PRODUCT_STATUS_IN_DEVICE) {
                                // The downloaded subset of singleIds is filtered asynchronously,
                                // and the player starts at this product's position in it. Example:
                                // list [a, b, c] with only a and c downloaded, tapping c gives
                                // queue [a, c] and start index 1.
                                if (singleIds != null && singleIds.size() > 0) {

                                    DBManager.Holder.getInstance().filterDownloadedProductIdList(singleIds)
                                        .subscribe(new RxUtils.SimpleSubscriber<List<String>>() {
                                            @Override
                                            public void onNext(List<String> strings) {
                                                Intent intent = ProductCardUtils.getPlayerIntent(getContext(), strings, strings.indexOf(product.getProductId()));
                                                getContext().startActivity(intent);
                                            }
                                        });
                                } else {
                                    // Without a sibling list the player gets a one-item queue
                                    // starting at index 0.
                                    Intent intent = ProductCardUtils.getPlayerIntent(getContext(), new ArrayList<String>(Arrays.asList(product.getProductId())), 0);
                                    getContext().startActivity(intent);
                                }
                            }
                            break;
                    }
                } else {
                    // This local list hides the field of the same name. The IDs come from a
                    // comma-separated string, so "1,2,3" becomes [1, 2, 3]. If splitting throws,
                    // for example with NullPointerException when the string is null, the IDs are
                    // gathered from getSingles() instead.
                    ArrayList<String> singleIds = new ArrayList<>();
                    try {
                        String[] ids = product.getSingleIds().split(",");
                        singleIds = new ArrayList<String>(Arrays.asList(ids));
                    }catch (Exception e){
                        for (ProductV3 singleProduct : product.getSingles()) {
                            singleIds.add(singleProduct.getProductId());
                        }
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The IDs travel to DownloadPackageContentActivity under the extra key
                    // package_single_productIds.
                    intent.putStringArrayListExtra("package_single_productIds", singleIds);

                    intent.setClass(getContext(), DownloadPackageContentActivity.class);

                    getContext().startActivity(intent);
                }
                break;
        }

    }

    /**
     * Indices of 1000 or more get 14sp text instead of 18sp, so four-digit numbers use the smaller
     * size.
     */
    public void setIndex(int index) {
        if (index >= 1000)
            mTv_index.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        else
            mTv_index.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        mTv_index.setText(String.valueOf(index));
    }

    @Override
    @Instrumented
    public boolean onMenuItemClick(MenuItem item) {
        VdsAgent.onMenuItemClick(this, item);

        // Both collection items make the same call; only one of them is present at a time, because
        // of the filtering in onClick.
        switch (item.getItemId()) {
            case R.id.add_to_collection:
            case R.id.remove_from_collection:
                ProductCardUtils.addToCollection(getContext(), product);
                break;

            case R.id.add_to_play_list:
                // The music files are cleared on the bound product object itself before it is
                // passed on.
                product.setMusicFiles(null);
                ProductCardUtils.addToPlayList(getContext(), product);
                break;
            case R.id.delete:
                // Sends the delete intent, resets the progress view to not downloaded, then calls
                // the state listener without a null check, so setDownLoadStateListner must have
                // been called before delete is chosen.
                this.delete();
                mDownloadProgressView.setStatus(DownloadProgressView.STATE_UNDOWNLOAD);
                mDownLoadStateListner.delete();
                  break;
            case R.id.share:
                // The share type is 2 for packages and 1 for everything else; the sharer's
                // nickname is read fresh from the stored user.
                ShareEntity shareEntity = new ShareEntity(UserUtils.getUser(getContext()).getNickName(), product.isPackage() ? 2 : 1,
                    product.getProductId(), product.getTitle(), product.getDescription(), product.getCover());
                // Built on the first share for the bound product and reused for later opens.
                if (mShareAction == null)
                    mShareAction = UShareUtiles.showShareDialog(getContext(), shareEntity, new UShareUtiles.CustomShareListener(getContext()));
                mShareAction.open(UShareUtiles.getShareBoardConfig(getContext()));
                break;
        }
        VdsAgent.handleClickResult(new Boolean(false));
        // Returning false reports the menu item as not consumed.
        return false;
    }

    @Override
    public void onStop() {
        // The pause intent is sent first; the state listener is optional here.
        pauseDownload();
        if (mDownLoadStateListner != null)
        mDownLoadStateListner.onStop();
    }

    @Override
    public void onDownloading() {

    }

    @Override
    public void onStart() {
        // Sends only the start intent; the visible change comes from waiting(), which the progress
        // view calls right after start().
        startDownload();
    }

    @Override
    public void waiting() {
        // Called from the progress view's waiting(), after the waiting icon has been set.
        if (mDownLoadStateListner != null)
        mDownLoadStateListner.waiting();
    }

    @Override
    public void onComplete() {
                 }




    public interface DownLoadStateListner{
        void onStop();
        void waiting();
        void delete();
    }


    /**
     * All three service requests carry the product ID under the same extra key, and start and
     * delete also carry the product type. Each is sent with startService on the application
     * object.
     */
    private void pauseDownload() {
        Intent i = new Intent(getContext(), DownloadService.class);
        i.setAction("gartetor_download_action_pause");
        i.putExtra("gartetor_extra_download_product_id", product.getProductId());
        GartetorApplication.getApp().startService(i);
    }

    private void startDownload() {
        Intent i = new Intent(getContext(), DownloadService.class);
        i.setAction("gartetor_download_action_start");
        i.putExtra("gartetor_extra_download_product_id", product.getProductId());
        i.putExtra("gartetor_extra_download_product_type", product.getProductType());
        GartetorApplication.getApp().startService(i);
    }
    private void delete() {
        Intent i = new Intent(getContext(), DownloadService.class);
        i.setAction("gartetor_download_action_delete");
        i.putExtra("gartetor_extra_download_product_id", product.getProductId());
        i.putExtra("gartetor_extra_download_product_type", product.getProductType());
        GartetorApplication.getApp().startService(i);
    }

    // Maps a product download status to a DownloadProgressView state
    private int converteDownloadState(int status) {
        // Any status not listed, including unknown values, is shown as not downloaded.
        switch (status) {
            case ProductV3.PRODUCT_STATUS_IN_STORE:
                return DownloadProgressView.STATE_INSTORE;
            case ProductV3.PRODUCT_STATUS_DOWNLOADING:
                return DownloadProgressView.STATE_DOWNLOADING;
            case ProductV3.PRODUCT_STATUS_DOWNLOAD_PAUSE:
                return DownloadProgressView.STATE_STOP_DOWNLOAD;
            case ProductV3.PRODUCT_STATUS_IN_DEVICE:
                return DownloadProgressView.STATE_COMPLETE;
            case ProductV3.PRODUCT_STATUS_WAITING:
                return DownloadProgressView.STATE_WAITING;
            default:
                return DownloadProgressView.STATE_UNDOWNLOAD;
        }
    }


}
