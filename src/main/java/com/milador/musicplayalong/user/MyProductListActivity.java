/*
 * Shows the user's owned products from the local database in a RecyclerView, split into single and
 * package tabs by a segmented control. Each onResume reloads through DBManager. onLoadDataList
 * then sorts the entities and parses each JSON detail into an OwnProduct. It fills singleData and
 * packageData and copies the checked tab's rows into data, which the adapter reads. Each row keeps
 * its download state in a ProductViewBean, built at first bind from ProductHelper and replaced by
 * the local download broadcasts the receiver hears between onStart and onDestroy.
 */
package com.milador.musicplayalong.user;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.milador.lib.receiver.MiladorBaseReceiver;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.OwnProduct;
import com.milador.musicplayalong.common.appwidget.ProductActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.widget.MyProductItemDecoration;
import com.milador.musicplayalong.db.DBManager;
import com.milador.musicplayalong.entity.UserProductEntity;
import com.milador.musicplayalong.special.MyProductViewV2;
import com.milador.musicplayalong.special.MyProductViewV2.ProductViewBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("Convert2Diamond")
public class MyProductListActivity extends ProductActivity implements
  RadioGroup.OnCheckedChangeListener {

  private RecyclerView listView;
  private boolean theFirstTimeDataLoaded;
  /**
   * Rows currently displayed; always rebuilt from one of the two tab lists, on reload and on tab
   * switch.
   */
  private List<AdapterData> data = new ArrayList<>();
  private ListAdapter mAdapter;
  /**
   * Set only between onResume and onPause; updateViews does nothing while it is false.
   */
  private boolean resumed = false;
  private TextView mTvListSize;
  private boolean isFirstIn = true;

  private SegmentedGroup mSegmentedGroup;
  private RadioButton rb_single;
  private RadioButton rb_package;
  /**
   * Rows from the last load, split by tab; data holds the same row objects, so a bean changed
   * through either list is seen by both.
   */
  private List<AdapterData> singleData = new ArrayList<>();
  private List<AdapterData> packageData = new ArrayList<>();
  private EditText searchEdit;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBarHelper.getGartetorActionBar(this, activityHelper,
      getString(R.string.my_product_product_list_item), true, null);
    setContentView(R.layout.my_product_list_layout_v3);
    mSegmentedGroup = (SegmentedGroup) findViewById(R.id.segmentedGroup);
    rb_single = (RadioButton) findViewById(R.id.rb_single);
    rb_package = (RadioButton) findViewById(R.id.rb_package);
    // Same colour pair that onCheckedChanged sets when rb_single is checked.
    rb_single.setTextColor(getResources().getColor(R.color.w1));
    rb_package.setTextColor(getResources().getColor(R.color.t1));
    // Without a segmented group, isSingleFilter returns false and the package rows are shown.
    if (mSegmentedGroup != null) {
      mSegmentedGroup.setOnCheckedChangeListener(this);
    }
    mTvListSize = (TextView) findViewById(R.id.tv_list_size);
    listView = (RecyclerView) findViewById(R.id.list_view);
    listView.setHasFixedSize(true);
    LinearLayoutManager linearLayoutManager =  new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    listView.setLayoutManager(linearLayoutManager);
    MyProductItemDecoration decoration = new MyProductItemDecoration(0,0,0);
    listView.addItemDecoration(decoration);
    SimpleItemAnimator itemAnimator = (SimpleItemAnimator) listView.getItemAnimator();
    // With change animations off, notifyItemChanged on every progress broadcast redraws the row in
    // place instead of cross-fading it.
    itemAnimator.setSupportsChangeAnimations(false);
    mAdapter = new ListAdapter();
    listView.setAdapter(mAdapter);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    // Runs on every resume, so coming back to this screen refreshes the list from the database.
    loadDataListByPage();
    isFirstIn = false;
  }

  @Override
  protected void onPause() {
    resumed = false;
    super.onPause();
  }

  /**
   * 加载商品列表明细
   */
  private void loadDataListByPage() {
    // The loaded list goes to onLoadDataList; on error the stack trace is only printed, and the
    // current rows stay.
    subscribe(DBManager.Holder.getInstance().getMyOwnProductList(), new RxUtils.SimpleSubscriber<List<UserProductEntity>>(){
      @Override
      public void onNext(List<UserProductEntity> productEntities) {
        onLoadDataList(productEntities);
      }

      @Override
      public void onError(Throwable e) {
        super.onError(e);
        e.printStackTrace();
      }
    });
  }

  @UiThread
  private void onLoadDataList(final List<UserProductEntity> productEntities) {
    // A null or empty result returns early, leaving the previous rows and count on screen.
    if (productEntities == null ||productEntities.size() == 0) {
      return;
    }
    //按购买时间升序排列，时间相同时按标题排序
    Collections.sort(productEntities, (lhs, rhs) -> {
      int result = lhs.getBuyDate().compareTo(rhs.getBuyDate());
      if (result == 0){
        Gson gson = new Gson();
        Type dataType = new TypeToken<OwnProduct>() { }.getType();
        OwnProduct productL = gson.fromJson(lhs.getDetail(),dataType);
        OwnProduct productR = gson.fromJson(rhs.getDetail(),dataType);
        result = productL.getTitle().compareTo(productR.getTitle());
      }
      return result;
    });


    // The throwaway AdapterData only serves as a factory; each returned row has a product but no
    // bean yet.
    List<AdapterData> newData = new AdapterData().createProductListData(productEntities);
    singleData.clear();
    packageData.clear();
    data.clear();
    for (AdapterData row : newData){
      if (row.product.isSingle()){
        singleData.add(row);
      }else {
        packageData.add(row);
      }
    }
    // Filling data from the currently checked tab keeps the user's tab across reloads.
    if (isSingleFilter()){
      data.addAll(singleData);
    }else {
      data.addAll(packageData);
    }

    mAdapter.notifyDataSetChanged();
    setListSize(data.size());
    updateViews();
  }

  /**
   * Formats count into the single or package title string for the checked tab, e.g. 3 rows on the
   * package tab fill store_hot_title_package with 3.
   */
  private void setListSize(int count) {
    isSingleFilter();
    mTvListSize.setText(this.getString(isSingleFilter() ?
      R.string.store_hot_title_single :
      R.string.store_hot_title_package, count));
  }

  private void updateViews() {
    // Results that arrive while paused leave the empty-state images and selection bar as they are.
    if (!resumed) {
      // not resumed yet
      return;
    }
    findViewById(R.id.empty_background_image).setVisibility(View.GONE);
    findViewById(R.id.empty_search_background_image).setVisibility(View.GONE);
    findViewById(R.id.select_status_bar).setVisibility(View.GONE);
    findViewById(R.id.select_status_bar_shadow).setVisibility(View.GONE);
  }

  /**
   * Both filters return false when there is no segmented group.
   */
  private boolean isSingleFilter() {
    if (mSegmentedGroup!=null){
      return mSegmentedGroup.getCheckedRadioButtonId() == R.id.rb_single;
    }
    return false;
  }
  private boolean isPackageFilter() {
    if (mSegmentedGroup!=null){
      return mSegmentedGroup.getCheckedRadioButtonId() == R.id.rb_package;
    }
    return false;
  }

  @Override
  @Instrumented
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    VdsAgent.onCheckedChanged(this, group, checkedId);
    // Any id other than rb_single gets the package colouring.
    if (checkedId ==R.id.rb_single){
      rb_single.setTextColor(getResources().getColor(R.color.w1));
      rb_package.setTextColor(getResources().getColor(R.color.t1));
    }else {
      rb_single.setTextColor(getResources().getColor(R.color.t1));
      rb_package.setTextColor(getResources().getColor(R.color.w1));
    }

    // Swaps in the new tab's rows and scrolls back to the top, so the first row is shown after a
    // switch.
    data.clear();
    if (isSingleFilter()){
      data.addAll(singleData);
    }else {
      data.addAll(packageData);
    }
    mAdapter.notifyDataSetChanged();
    listView.scrollToPosition(0);
    setListSize(data.size());
  }

  // 将下载管理的状态值转换为列表项显示的状态值
  private int converteDownloadState(int download_status_new){
    // Maps 1→4, 2→1, 3→3 and 7→2, and every other value to 0; e.g. a ProductHelper status of 7
    // yields 2.
    switch (download_status_new) {
      case 1:
        return 4;
      case 2:
        return 1;
      case 3:
        return 3;
      case 7:
        return 2;
      default:
        return 0;
    }
  }

  @SuppressWarnings("StringBufferReplaceableByString")
  public  class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder>{

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.my_product_view_v2, parent, false);
      return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

      final AdapterData adapterData = data.get(position);
      OwnProduct product = adapterData.product;
      MyProductViewV2 myProductView = (MyProductViewV2) holder.itemView;
      myProductView.bindProduct(product);
      // Shown index is 1-based: position 0 displays 1.
      myProductView.setIndex(position+1);
      // The bean is built only on the first bind; later binds reuse it, so broadcast and listener
      // changes survive scrolling.
      if(adapterData.mProductViewBean == null){
        int download_status = ProductHelper.obtain(MyProductListActivity.this).getProductDownloadStatus(product.getProductID());
        int progress = ProductHelper.obtain(MyProductListActivity.this).getProductDownloadProgress(product.getProductID());
        adapterData.mProductViewBean = new ProductViewBean(converteDownloadState(download_status),progress);
      }
      myProductView.setProductViewBean(adapterData.mProductViewBean);
      // Each callback writes into this row's bean: onStop sets 2, waiting sets 4, and onDelete
      // sets 0 and redraws the position captured at bind time.
      myProductView.setDownLoadStateListner(new MyProductViewV2.DownLoadStateListner() {
        @Override
        public void onStop() {
          adapterData.mProductViewBean.setCurrent_status(2);
        }

        @Override
        public void waiting() {
          adapterData.mProductViewBean.setCurrent_status(4);
        }

        @Override
        public void onDelete() {
          //删除之后回到未下载状态
          adapterData.mProductViewBean.setCurrent_status(0);
          mAdapter.notifyItemChanged(position);
        }
      });
    }



    @Override
    public int getItemCount() {
      return data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{

      public MyViewHolder(View itemView) {
        super(itemView);
      }
    }
  }

  private class AdapterData {
    ProductViewBean mProductViewBean;
    OwnProduct product;

    /**
     * A null list gives an empty result; otherwise each entity's detail JSON becomes one row, in
     * input order.
     */
    public List<AdapterData> createProductListData(List<UserProductEntity> products) {

      List<AdapterData> result = new ArrayList<>();
      if (products == null) return result;
      Gson gson = new Gson();
      Type dataType = new TypeToken<OwnProduct>() { }.getType();
      for (UserProductEntity productEntity : products) {
        OwnProduct product = gson.fromJson(productEntity.getDetail(), dataType);
        AdapterData data = new AdapterData();
        data.product = product;
        result.add(data);
      }
      return result;
    }
  }


  /**
   * Index in the displayed data, or -1 when the product is not shown, for example because it sits
   * on the other tab.
   */
  private int getNotifyPosition(String product_id){
    int position=-1;
    for (int i=0;i < data.size();i++){
      AdapterData adapterData = data.get(i);
      if (adapterData.product.getProductID().equals(product_id)){
        position = i;
        break;
      }
    }
    return position;
  }
  /**
   * Searches both tab lists and skips rows without a product. Returns null when
   * nothing matches.
   */
  private AdapterData getAdapteData(String product_id){
    AdapterData adapterData = null;
    if (mAdapter == null|| data == null) {
      return adapterData;
    }
    // singleData comes first, then packageData, so a row on the hidden tab is also found; the
    // first match wins.
    List<AdapterData> allData = new ArrayList<>(singleData);
    allData.addAll(packageData);
    for (int i=0;i < allData.size();i++){
      AdapterData tmpAdapterData = allData.get(i);
      if (tmpAdapterData.product !=null){
        String id = tmpAdapterData.product.getProductID();
        if (id.equals(product_id)){
          adapterData = tmpAdapterData;
          break;
        }
      }
    }

    return adapterData;
  }
  /**
   * Registered locally for the progress, finish, start and failure actions.
   */
  public MiladorBaseReceiver productDownloadStatusUpdateReceiver = new MiladorBaseReceiver() {
    @Override
    public boolean registerTo(Context context) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.milador.musicplayalong.action.PRODUCT_PROGRESS_UPDATE");
      filter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH");
      filter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_START");
      filter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE");
      return localRegisterTo(context, filter);
    }

    @Override
    public void onReceive(Context context, @Nullable Intent intent) {
      String product_id =intent.getStringExtra("extra_product_id");
      AdapterData adapterData = getAdapteData(product_id);
      // Broadcasts for products not in either tab list are ignored.
      if (adapterData==null)return;
      // A row that was never bound has no bean yet; it starts from (0, 0).
      if (adapterData.mProductViewBean == null){
        adapterData.mProductViewBean = new ProductViewBean(0,0);
      }
      switch (intent.getAction()){
        // Each case builds a fresh bean: start (1, 0), progress (1, p), finish (3, 0), failure (0,
        // 0).
        case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_START":
          adapterData.mProductViewBean = new ProductViewBean(1,0);
          break;
        case "com.milador.musicplayalong.action.PRODUCT_PROGRESS_UPDATE":
          // onStop sets status 2, so progress broadcasts that arrive after a stop do not overwrite
          // it.
          if (adapterData.mProductViewBean.getCurrent_status() == 2){
            return;//如果是取消状态了，直接返回，不改值
          }
          // A missing extra counts as 0; a broadcast with 40 gives the bean (1, 40).
          int product_progress = intent.getIntExtra("extra_progress",0);
          adapterData.mProductViewBean = new ProductViewBean(1,product_progress);
          break;
        case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH":
          adapterData.mProductViewBean = new ProductViewBean(3,0);
          break;
        case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE":
          adapterData.mProductViewBean = new ProductViewBean(0,0);
          break;
        case "com.milador.musicplayalong.action.PRODUCT_DELETE_SUCCESS":
          adapterData.mProductViewBean.setCurrent_status(0);
          break;
      }
      if (mAdapter!=null) {
        // Redraws only the matching row when it is shown; otherwise the whole list is refreshed.
        int position = getNotifyPosition(product_id);
        if (position!=-1) {
          mAdapter.notifyItemChanged(position);
        }else {
          mAdapter.notifyDataSetChanged();
        }
      }
    }
  };

  @Override
  protected void onStart() {
    super.onStart();
    // The receiver is unregistered only in onDestroy, so it keeps updating beans while the
    // activity is stopped.
    if (!productDownloadStatusUpdateReceiver.isRegistered()){
      productDownloadStatusUpdateReceiver.registerTo(this);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (productDownloadStatusUpdateReceiver.isRegistered()){
      productDownloadStatusUpdateReceiver.unregisterFrom();
    }

  }
}
