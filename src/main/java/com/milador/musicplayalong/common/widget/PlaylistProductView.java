/*
 * Builds one playlist row that shows a product's title, subtitle, index and download state, and
 * turns taps into navigation, downloads or playback. bindProduct stores the product that the
 * click, menu and download callbacks all read, greys out rows a non-VIP user cannot use, and maps
 * the product status onto the DownloadProgressView state. Row taps branch three ways: to the
 * detail page when the product is neither owned nor subscribed, to a list of a package's singles,
 * or to start, stop or play a single based on the progress view's current state. The progress view
 * calls back onStart and onStop, and these send start or pause commands to DownloadService. The
 * action button opens a popup menu whose items are trimmed to the product's download and favorite
 * state.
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
import com.milador.musicplayalong.manager.MySongDataManager;
import com.milador.musicplayalong.user.DownloadPackageContentActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.socialize.ShareAction;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistProductView extends RelativeLayout implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener,DownloadProgressView.StateProgressListner {

    public static final int ID_ITEM = 1;
    public static final int ID_ITEM_DOWNLOAD = 2;
    public static final int ID_ITEM_REMOVE = 3;
    public static final int ID_ITEM_SHARE = 4;
    /**
     * Set by bindProduct; onClick ignores taps until it is set, but the menu and download
     * callbacks read it directly.
     */
    private ProductV3 product;
    private long itemId;
    private int index;
    /**
     * Read once in init, so the VIP check in bindProduct uses this snapshot, while sharing looks
     * the user up again each time.
     */
    private GartetorUser user;
    /**
     * Playlist id passed to deleteSongFromPlayList by the remove-from-playlist menu item; it stays
     * null unless setProductListId is called.
     */
    private String productListId;

    private TextView mTv_isvip;
    private TextView mTv_index;
    private TextView title;
    private TextView statusText;
    /**
     * Optional ids for list playback of a completed single; when null or empty, only this product
     * is played.
     */
    private List<String> productIds;
    /**
     * Cached share dialog action; bindProduct resets it to null so a reused row never shares the
     * previously bound product.
     */
    private ShareAction mShareAction;

    public interface OnClickListener {
        boolean onClick(long id, int index);
    }

    public void setProductListId(String productListId) {
        this.productListId = productListId;
    }

    /**
     * Holds the download state that row taps switch on; its state callbacks come back through the
     * StateProgressListner methods at the end of this class.
     */
    private DownloadProgressView mDownloadProgressView;


    public PlaylistProductView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Makes the row full width and as tall as its content; if no inflater is returned it exits
     * early, leaving every child view field unset.
     */
    private void init(Context context) {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        user = UserUtils.getUser(getContext());
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;

        // With attachToRoot true, inflate returns this view itself, so the background is applied
        // to the whole row.
        View root = inflater.inflate(R.layout.playlist_product_view, this, true);
        root.setBackgroundResource(R.drawable.bg_states_my_product);
        mTv_isvip = (TextView) findViewById(R.id.tv_isvip);
        mTv_index = (TextView) findViewById(R.id.tv_index);
        title = (TextView) findViewById(R.id.title_text);
        statusText = (TextView) findViewById(R.id.status_text);
        // The row and the action button share one handler, which tells them apart by view id.
        root.findViewById(R.id.playlist_item).setOnClickListener(this);
        root.findViewById(R.id.action_button).setOnClickListener(this);
        mDownloadProgressView = (DownloadProgressView) findViewById(R.id.downProgressView);
        //注册下载状态回调监听
        mDownloadProgressView.setListner(this);
    }



    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    /**
     * Stores the id list used when a completed single is tapped; passing null makes that tap play
     * only this product.
     */
    public void bindProduct(ProductV3 product, List<String> productIds) {
        this.productIds = productIds;
        bindProduct(product);

    }

    /**
     * Resets the share action, the texts, the greyed styling and the download indicator for the
     * new product, so it suits recycled rows.
     */
    public void bindProduct(ProductV3 product) {
        this.product = product;
        mShareAction = null;
        title.setText(product.getTitle());
        statusText.setText(product.getSubTitle());
        //计算用户会员状态
        // 用户不是VIP，未拥有的单品，状态为4时，显示isvip标识并置灰
        if (!user.isInVipSubscription(getContext()) && !product.isOwn() && product.isSingle() && product.getStatus() == 4) {
            mTv_index.setText(R.string.isvip_fianl_message);
            mTv_isvip.setVisibility(View.VISIBLE);
            // An alpha of 50 out of 255 is about 20% opacity. The else branch restores full
            // opacity, because a reused row may still carry greyed colors.
            mTv_isvip.setTextColor(Color.argb(50, 200, 0, 0));
            mTv_index.setTextColor(Color.argb(50, 0, 0, 0));
            title.setTextColor(Color.argb(50, 0, 0, 0));
            statusText.setTextColor(Color.argb(50, 0, 0, 0));
        } else {
            mTv_isvip.setVisibility(View.INVISIBLE);
            mTv_index.setTextColor(Color.argb(255, 0, 0, 0));
            title.setTextColor(Color.argb(255, 0, 0, 0));
            statusText.setTextColor(Color.argb(255, 0, 0, 0));
        }
        //根据产品状态更新进度条
        mDownloadProgressView.setStatus(converteDownloadState(product.getStatus()));
        //更新进度条进度
        mDownloadProgressView.setmProgress(product.getProgress());

    }

    /**
     * Indexes of four or more digits use 14sp so they fit. For example, 999 stays at 18sp and 1000
     * drops to 14sp.
     */
    public void setIndex(int index) {
        this.index = index;
        if (index >= 1000) {
            mTv_index.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        } else {
            mTv_index.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        }
        mTv_index.setText(String.valueOf(index));
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (product == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.playlist_item:
                // A product that is neither owned nor covered by a subscription always goes to the
                // page chosen by ProductCardUtils, whatever its download state.
                if (!product.isOwn() && !product.isInSubscription(getContext())) {
                    //根据跳转逻辑跳转页面
                    Intent intent = ProductCardUtils.gotoProductDetail(v.getContext().getApplicationContext(), product);
                    v.getContext().startActivity(intent);
                    return;
                }
                if (product.isPackage()) {
                    //获取单品信息
                    List<String> singleIds = null;
                    // Takes the package's single ids from a comma-separated string, so "a,b,c"
                    // becomes [a, b, c]. If reading or splitting it throws, the ids are gathered
                    // from the package's singles instead.
                    try {
                        String[] ids = product.getSingleIds().split(",");
                        singleIds = new ArrayList<>(Arrays.asList(ids));
                    } catch (Exception e) {
                        singleIds = new ArrayList<>();
                        for (ProductV3 single : product.getSingles()) {
                            singleIds.add(single.getProductId());
                        }
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Both branches build an ArrayList, which is the type putStringArrayListExtra
                    // requires.
                    intent.putStringArrayListExtra("package_single_productIds", (ArrayList<String>) singleIds);
                    intent.setClass(getContext(), DownloadPackageContentActivity.class);
                    getContext().startActivity(intent);
                } else {
                    //根据按钮状态变化
                    switch (mDownloadProgressView.getCurrentState()) {
                        case DownloadProgressView.STATE_UNDOWNLOAD:
                        case DownloadProgressView.STATE_STOP_DOWNLOAD:
                            // Without a network the tap does nothing and the state does not
                            // change.
                            if (AppUtils.isNetworkAvailable(GartetorApplication.getApp())) {
                                //开始下载
                                mDownloadProgressView.start();
                                mDownloadProgressView.waiting();
                            }
                            break;
                        case DownloadProgressView.STATE_DOWNLOADING:
                            //停止下载
                            mDownloadProgressView.stop();
                            break;
                        case DownloadProgressView.STATE_COMPLETE:
                            //播放音乐
                            if (product.getStatus() == ProductV3.PRODUCT_STATUS_IN_DEVICE) {
                                // With no list, a one-item list starting at index 0 is played.
                                if (productIds == null || productIds.size() <= 0) {
                                    ArrayList<String> ids = new ArrayList<>(Arrays.asList(product.getProductId()));
                                    Intent intent = ProductCardUtils.getPlayerIntent(getContext(), ids, 0);
                                    getContext().startActivity(intent);
                                } else {
                                    // 列表播放
                                    DBManager.Holder.getInstance().filterDownloadedProductIdList(productIds)
                                            .subscribe(new RxUtils.SimpleSubscriber<List<String>>() {
                                                @Override
                                                public void onNext(List<String> productV3s) {
                                                    Intent intent = ProductCardUtils.getPlayerIntent(getContext(),
                                                            productV3s, productV3s.indexOf(product.getProductId()));
                                                    getContext().startActivity(intent);
                                                }
                                            });
                                }
                            }
                            break;
                    }
                }
                break;
            case R.id.action_button:
                //更多按钮
                PopupMenu popup = new PopupMenu(getContext(), findViewById(R.id.action_button));
                if (AppUtils.isSamsung()) {
                    popup.getMenuInflater().inflate(R.menu.product_action_samsung_menu, popup.getMenu());
                } else {
                    popup.getMenuInflater().inflate(R.menu.product_action_menu, popup.getMenu());
                }
                // Uses reflection on the popup's internal MenuPopupHelper to force item icons to
                // show. Any failure is only printed, and the menu then opens without forced icons.
                try {
                    Field field = popup.getClass().getDeclaredField("mPopup");
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName("com.android.internal.view.menu.MenuPopupHelper");
                    Method setForceIcons = classPopupHelper.getDeclaredMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.setAccessible(true);
                    setForceIcons.invoke(menuPopupHelper, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //判断删除菜单是否显示
                if (!ProductHelper.obtain(getContext()).isProductDownloaded(product.getProductId())) {
                    popup.getMenu().removeItem(R.id.delete);
                }
                //判断收藏菜单状态
                if (ProductHelper.obtain(getContext()).checkIsFavorite(product.getProductId())) {
                    //已经收藏
                    popup.getMenu().removeItem(R.id.add_to_collection);
                } else {
                    //未收藏
                    popup.getMenu().removeItem(R.id.remove_from_collection);
                }
                popup.setOnMenuItemClickListener(this);
                VdsAgent.showPopupMenu(popup);
                break;
        }
    }

    @Override
    @Instrumented
    public boolean onMenuItemClick(MenuItem item) {
        VdsAgent.onMenuItemClick(this, item);
        switch (item.getItemId()) {
            case R.id.add_to_play_list:
                //添加到播放队列
                ProductCardUtils.addToPlayList(getContext(), product);
                break;
            case R.id.share:
                //分享
                ShareEntity entity = new ShareEntity(UserUtils.getUser(getContext()).getNickName(),
                        product.isPackage() ? 2 : 1,
                        product.getProductId(), product.getTitle(), product.getDescription(), product.getCover());
                // The share action is built on the first share of the bound product and reused afterwards.
                if (mShareAction == null) {
                    mShareAction = UShareUtiles.showShareDialog(getContext(), entity, new UShareUtiles.CustomShareListener(getContext()));
                }
                mShareAction.open(UShareUtiles.getShareBoardConfig(getContext()));
                break;
            case R.id.add_to_collection:
            case R.id.remove_from_collection:
                //收藏到歌单
                ProductCardUtils.addToCollection(getContext(), product);
                break;
            case R.id.delete:
                //删除
                delete();
                // Resets the indicator to raw state 0 right away, without waiting for the service
                // to confirm the deletion.
                mDownloadProgressView.setStatus(0);
                break;
            case R.id.remove_from_play_list:
                //从歌单删除
                MySongDataManager.Holder.getInstance().deleteSongFromPlayList(productListId, product.getProductId());
                mDownloadProgressView.setStatus(0);
                break;
        }
        VdsAgent.handleClickResult(new Boolean(false));
        return false;
    }

    //下载
    private void pauseDownload() {
        // Each download command is an intent to DownloadService started from the application
        // context. Pause sends only the product id, while start and delete also send the product
        // type.
        Intent intent = new Intent(getContext(), DownloadService.class);
        intent.setAction("gartetor_download_action_pause");
        intent.putExtra("gartetor_extra_download_product_id", product.getProductId());
        GartetorApplication.getApp().startService(intent);
    }

    private void startDownload() {
        Intent intent = new Intent(getContext(), DownloadService.class);
        intent.setAction("gartetor_download_action_start");
        intent.putExtra("gartetor_extra_download_product_id", product.getProductId());
        intent.putExtra("gartetor_extra_download_product_type", product.getProductType());
        GartetorApplication.getApp().startService(intent);
    }

    private void delete() {
        Intent intent = new Intent(getContext(), DownloadService.class);
        intent.setAction("gartetor_download_action_delete");
        intent.putExtra("gartetor_extra_download_product_id", product.getProductId());
        intent.putExtra("gartetor_extra_download_product_type", product.getProductType());
        GartetorApplication.getApp().startService(intent);
    }

    /**
     * Called by DownloadProgressView when its state is stopped or started; these two callbacks are
     * the only link from the progress view to the download service.
     */
    @Override
    public void onStop() {
        pauseDownload();
    }

    @Override
    public void onStart() {
        startDownload();
    }

    @Override
    public void onDownloading() {

    }

    @Override
    public void waiting() {

    }

    @Override
    public void onComplete() {

    }

    //Bandzo下载状态与进度控件状态转换
    private int converteDownloadState(int status) {
        int result = DownloadProgressView.STATE_UNDOWNLOAD;
        switch (status){
            case ProductV3.PRODUCT_STATUS_IN_STORE:
                result = DownloadProgressView.STATE_INSTORE;
                break;
            case ProductV3.PRODUCT_STATUS_DOWNLOADING:
                result = DownloadProgressView.STATE_DOWNLOADING;
                break;
            case ProductV3.PRODUCT_STATUS_DOWNLOAD_PAUSE:
                result = DownloadProgressView.STATE_STOP_DOWNLOAD;
                break;
            case ProductV3.PRODUCT_STATUS_IN_DEVICE:
                result = DownloadProgressView.STATE_COMPLETE;
                break;
            case ProductV3.PRODUCT_STATUS_WAITING:
                result = DownloadProgressView.STATE_WAITING;
                break;
        }
        return result;
    }

}
