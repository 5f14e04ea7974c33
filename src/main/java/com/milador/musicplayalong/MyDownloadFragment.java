/*
 * Shows the user's downloaded products in a reorderable grid. With no product given it shows the
 * full download list; otherwise it shows one product's child list. It must be built with
 * newInstance, because onCreateView returns no view when no profile was set. Each onResume reloads
 * the list, sorts it by the order stored in MyProductListStatus, marks played items and rebuilds
 * the grid adapter. An edit toggle switches taps from playing items to selecting them for deletion
 * or playlist creation, and turning it off saves the grid order. A connectivity receiver and a
 * local download-failure receiver refresh the grid, and onDestroy unregisters both.
 */
package com.milador.musicplayalong;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.dynamicgrid.DynamicGridView;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.List;

public class MyDownloadFragment extends Fragment {
    private static final String TAG = "MyDownloadFragment";

    private UserProfile mProfile;
    /**
     * Receives the play, view, pause/resume download and playlist actions that this screen
     * triggers.
     */
    private ProductFragment.OnActionListener mListener;
    /**
     * When non-null, the grid shows this product's child list, the drawer is locked while the
     * fragment is resumed, and drag reordering is disabled.
     */
    private Product mProduct;
    /**
     * Only used when mProduct is set, to lock and unlock the drawer.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Belongs to the activity and is looked up in onActivityCreated; it can be null, so onResume
     * checks it.
     */
    private TitleBarView mTitleBar;
    private CheckBox mSelectAll;
    private TextView mCreateButton;
    private TextView mDeleteButton;
    private CheckBox mEdit;
    private DynamicGridView mGridView;
    private TextView mAllItemsText;
    private String mAllItemsFormatString;
    private String mSelectedItemsFormatString;
    private BroadcastReceiver mConnectivityReceiver;
    /**
     * Stays UNKNOWN until the first connectivity broadcast; that first broadcast only records the
     * state and never refreshes the grid.
     */
    private NetworkInfo.State mNetworkState = NetworkInfo.State.UNKNOWN;

    private Handler mHandler;

    /**
     * Holds the persisted product order and played flags, and is also the comparator used to sort
     * each loaded list.
     */
    private MyProductListStatus mProductStatus;

    private Tracker mTracker;

    /**
     * The profile and listener are stored in fields, not in fragment arguments.
     */
    public static MyDownloadFragment newInstance(UserProfile userProfile, ProductFragment.OnActionListener listener) {
        MyDownloadFragment newFragment = new MyDownloadFragment();
        newFragment.setUserProfile(userProfile);
        newFragment.setListener(listener);

        return newFragment;
    }

    /**
     * Variant for one product's child list, which also needs the drawer so it can be locked while
     * this screen is shown.
     */
    public static MyDownloadFragment newInstance(UserProfile userProfile, DrawerLayout drawerLayout, Product product, ProductFragment.OnActionListener listener) {
        MyDownloadFragment newFragment = newInstance(userProfile, listener);
        newFragment.setProduct(product);
        newFragment.setDrawerLayout(drawerLayout);

        return newFragment;
    }

    private void setUserProfile(UserProfile userProfile) {
        mProfile = userProfile;
    }

    private void setListener(ProductFragment.OnActionListener listener) {
        mListener = listener;
    }

    private void setProduct(Product product) {
        mProduct = product;
    }

    private void setDrawerLayout(DrawerLayout drawerLayout) {
        mDrawerLayout = drawerLayout;
    }

    /**
     * Registers at most one receiver and keeps it in a field so onDestroy can unregister it. The
     * grid is refreshed only on a real change after a known state. For example, UNKNOWN to
     * CONNECTED just records the state, while CONNECTED to DISCONNECTED redraws the grid.
     */
    private void checkInternetConnection() {
        if (mConnectivityReceiver == null) {
            mConnectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle extras = intent.getExtras();
                    // The connectivity broadcast carries its NetworkInfo under the "networkInfo"
                    // extra, which is read here.
                    NetworkInfo info = extras.getParcelable("networkInfo");
                    NetworkInfo.State state = info.getState();
                    if (mNetworkState != NetworkInfo.State.UNKNOWN && mNetworkState != state) {
                        mNetworkState = state;
                        ProductDynamicGridViewAdapter adapter = (ProductDynamicGridViewAdapter) mGridView.getAdapter();
                        adapter.notifyDataSetChanged();
                    } else {
                        mNetworkState = state;
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(mConnectivityReceiver, intentFilter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        // getDefaultTracker builds the shared tracker if this is the first call in the process.
        MyApplication application = (MyApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a profile no view is built, and onResume returns early because getView() is
        // null.
        if (mProfile == null) {
            return null;
        }

        View contentView = inflater.inflate(R.layout.fragment_my_download, container, false);

        mSelectAll = (CheckBox) contentView.findViewById(R.id.select_all_button);
        mCreateButton = (TextView) contentView.findViewById(R.id.create_button);
        mDeleteButton = (TextView) contentView.findViewById(R.id.delete_button);
        mEdit = (CheckBox) contentView.findViewById(R.id.edit_button);
        mGridView = (DynamicGridView) contentView.findViewById(R.id.product_list);
        mAllItemsText = (TextView) contentView.findViewById(R.id.all_items_text);
        mAllItemsFormatString = getString(R.string.all_items_text);
        mSelectedItemsFormatString = getString(R.string.my_download_selected_items_text);

        // Turning edit on shows select-all and refreshes the count text. Turning it off clears the
        // selection and saves the grid's current order, which dragging may have changed. It then
        // hides the action buttons and resets select-all.
        mEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                if (isChecked) {
                    mEdit.setText(R.string.complete_edit_button);
                    mSelectAll.setVisibility(View.VISIBLE);
                    ProductDynamicGridViewAdapter adapter = (ProductDynamicGridViewAdapter) mGridView.getAdapter();
                    updateAllItemsText(adapter);
                } else {
                    ProductDynamicGridViewAdapter adapter = (ProductDynamicGridViewAdapter) mGridView.getAdapter();
                    adapter.deselectAll();
                    mProductStatus.setProductOrder(adapter.getProductList());

                    updateAllItemsText(adapter);
                    mEdit.setText(R.string.edit_button);
                    mCreateButton.setVisibility(View.GONE);
                    mDeleteButton.setVisibility(View.GONE);
                    mSelectAll.setChecked(false);
                    mSelectAll.setVisibility(View.GONE);
                }
            }
        });

        // Select-all selects or clears every item and shows the create and delete buttons only
        // while everything is selected.
        mSelectAll.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProductDynamicGridViewAdapter adapter = (ProductDynamicGridViewAdapter) mGridView.getAdapter();
                if (mSelectAll.isChecked()) {
                    adapter.selectAll();
                    mCreateButton.setVisibility(View.VISIBLE);
                    mDeleteButton.setVisibility(View.VISIBLE);
                } else {
                    adapter.deselectAll();
                    mCreateButton.setVisibility(View.GONE);
                    mDeleteButton.setVisibility(View.GONE);
                }

                updateAllItemsText(adapter);
            }
        }));

        Typeface iconFont = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        mCreateButton.setTypeface(iconFont);
        mDeleteButton.setTypeface(iconFont);
        mCreateButton.setOnClickListener(mClickListener);
        mDeleteButton.setOnClickListener(mClickListener);

        mGridView.setWobbleInEditMode(false);
        // The 200 ms guard shares the static mLastClickTime with OnSingleClickListener, so a tap
        // soon after any guarded click is dropped. For example, a click at 1000 ms followed by a
        // tap at 1150 ms gives 150 < 200, so the tap is ignored. The time is updated even for
        // ignored taps.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Check double click
                long lastClickTime = OnSingleClickListener.mLastClickTime;
                long clickTime = System.currentTimeMillis();
                OnSingleClickListener.mLastClickTime = clickTime;
                if (clickTime - lastClickTime < 200) {
                    Log.d(TAG, "onClick Clicked too quickly: ignored");
                    return;
                }

                ProductDynamicGridViewAdapter adapter = (ProductDynamicGridViewAdapter) mGridView.getAdapter();
                Product product = (Product) adapter.getItem(position);
                // In edit mode a tap toggles that item's selection, and the action buttons stay
                // visible while at least one item is selected. Outside edit mode a tap plays or
                // opens the item.
                if (mEdit.isChecked()) {
                    adapter.select(product, !product.isSelected());
                    if (adapter.hasSelectedItem()) {
                        mCreateButton.setVisibility(View.VISIBLE);
                        mDeleteButton.setVisibility(View.VISIBLE);
                    } else {
                        mCreateButton.setVisibility(View.GONE);
                        mDeleteButton.setVisibility(View.GONE);
                    }
                    updateAllItemsText(adapter);
                } else {
                    playOrViewProduct(product);
                }
            }
        });

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Drag reordering starts only in edit mode on the full list. Returning true
                // consumes every long press, so it is never also handled as a click.
                if (mEdit.isChecked() && mProduct == null) {
                    mGridView.startEditMode(position);
                }

                return true;
            }
        });

        mGridView.setOnDropListener(new DynamicGridView.OnDropListener() {
            @Override
            public void onActionDrop() {
                // Dropping ends the drag; the new order is persisted later, when the edit toggle
                // is turned off.
                mGridView.stopEditMode();
            }
        });


        // Must exist before onResume calls updateMyProductList, which sorts with it.
        mProductStatus = new MyProductListStatus(getActivity());

        checkInternetConnection();

        // Download failures arrive as a local broadcast; the receiver reloads the list so the
        // failed item shows its current status.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.milador.musicplayalong.RECEIVE_DOWNLOAD_FAIL");
        bManager.registerReceiver(mReceiver, intentFilter);

        return contentView;
    }

    @Override
    public void onDestroy() {
        if (mConnectivityReceiver != null) {
            getActivity().unregisterReceiver(mConnectivityReceiver);
        }

        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getActivity());
        bManager.unregisterReceiver(mReceiver);

        super.onDestroy();
    }

    /**
     * With 3 items selected the text uses the selected-items format with 3. With none selected it
     * uses the all-items format with the total item count.
     */
    private void updateAllItemsText(ProductDynamicGridViewAdapter adapter) {
        if (adapter.getSelectCount() != 0) {
            mAllItemsText.setText(String.format(mSelectedItemsFormatString, adapter.getSelectCount()));
        } else {
            mAllItemsText.setText(String.format(mAllItemsFormatString, adapter.getCount()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a view (no profile) there is nothing to show or update.
        if (getView() == null) {
            return;
        }

        // The top padding equals the title bar height, so the grid starts below the bar.
        if (mTitleBar != null) {
            if (mProduct != null) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            // Update Title bar
            mTitleBar.show();
            getView().setPadding(0, mTitleBar.getHeight(), 0, 0);
        }

        if (mProduct == null) {
            // The list loads asynchronously. The callback checks getView() because the fragment
            // may have lost its view before the data arrives.
            mProfile.getMyDownloadList(getActivity(), new UserProfile.OnDataReadyListener() {
                @Override
                public void onDataReady(Object data) {
                    if (getView() == null) {
                        return;
                    }
                    updateMyProductList((List<Product>) data);
                }

                @Override
                public void onError(int errorCode) {

                }
            });

            // The title is set at once, while the list is still loading.
            updateSpinnerTitle();
        } else {
            updateMyProductList(mProduct.getProductList());
            updateTitle(mProduct);
        }

        // AnalyticManager
        AnalyticManager analyticMgr = AnalyticManager.shared();
        if (analyticMgr != null) {
            analyticMgr.sendScreenNameWithGA("MyDownloadFragment");
            analyticMgr.onResume(this);
        }
    }

    @Override
    public void onPause() {
        // Analytics is paused before super.onPause, the reverse of onResume, where it resumes
        // after super.onResume.
        AnalyticManager analyticMgr = AnalyticManager.shared();
        if (analyticMgr != null) {
            analyticMgr.onPause(this);
        }

        super.onPause();

        mHandler.removeCallbacks(null);
        // Undoes the drawer lock that onResume applied for a product's child list.
        if (mProduct != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    private void updateTitle(Product product) {
        mTitleBar.setTitle(product.getTitle());
    }

    private void updateSpinnerTitle() {
        mTitleBar.setTitle(getString(R.string.my_download_title));
    }

    /**
     * Sorting mutates the given list in place, including mProduct's own child list. Played flags
     * are then restored from the stored status before the adapter is rebuilt.
     */
    private void updateMyProductList(List<Product> productList) {
        Collections.sort(productList, mProductStatus);

        // Check if played
        for (Product product : productList) {
            product.setPlayed(mProductStatus.isPlayed(product));
        }

        ProductDynamicGridViewAdapter adapter = (ProductDynamicGridViewAdapter) mGridView.getAdapter();
        // The adapter is rebuilt on every refresh, so the new order and statuses are shown.
        adapter = new ProductDynamicGridViewAdapter(getActivity(), productList, mProfile, mListener);
        mGridView.setAdapter(adapter);
        updateAllItemsText(adapter);
    }

    private void playOrViewProduct(Product product) {
        // The status comes from the profile and decides whether a single item is routed to
        // download control or to playback.
        int productStatus = mProfile.getProductStatus(product);

        // Type "1" items that are not in the device are routed by status: downloading sends pause
        // and paused sends resume. Any other status does nothing.
        if (Product.TYPE_SINGLE.equals(product.getProductType()) && productStatus != UserProfile.PRODUCT_STATUS_IN_DEVICE) {
            switch (productStatus) {
                case UserProfile.PRODUCT_STATUS_DOWNLOADING:
                    mListener.onProductAction(product, ProductFragment.ACTION_PAUSE_DOWNLOAD);
                    break;
                case UserProfile.PRODUCT_STATUS_DOWNLOAD_PAUSE:
                    mListener.onProductAction(product, ProductFragment.ACTION_RESUME_DOWNLOAD);
                    break;
            }
        } else {
            // Other items are marked played once and persisted. They are then played for type "1"
            // and viewed as a product grid for the rest.
            if (!product.isPlayed()) {
                product.setPlayed(true);
                // Persisting the played mark lets updateMyProductList restore it the next time the
                // list loads.
                mProductStatus.setPlayedProduct(product);
            }

            if (Product.TYPE_SINGLE.equals(product.getProductType())) {
                mListener.onProductAction(product, ProductFragment.ACTION_PLAY);
            } else {
                mListener.onProductAction(product, ProductFragment.ACTION_VIEW_PRODUCT_GRID);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title bar belongs to the activity layout, so it is looked up here, once the activity
        // exists and before onResume uses it.
        mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
    }

    /**
     * Delete removes the selected items through the profile, shows a confirmation and hides the
     * action buttons. When the grid becomes empty, it resets the edit label and, for a child list,
     * pops back to the previous screen.
     */
    private OnSingleClickListener mClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            ProductDynamicGridViewAdapter adapter = (ProductDynamicGridViewAdapter) mGridView.getAdapter();
            switch (view.getId()) {
                case R.id.delete_button:
                    adapter.removeSelectedItems(mProfile);
                    Utils.showInfoDialog(getActivity(), R.string.font_icon_trash, R.string.my_download_products_deleted);
                    updateAllItemsText(adapter);
                    mCreateButton.setVisibility(View.GONE);
                    mDeleteButton.setVisibility(View.GONE);
                    mSelectAll.setChecked(false);

                    if (adapter.getCount() == 0) {
                        mEdit.setText(R.string.edit_button);
                        mSelectAll.setVisibility(View.GONE);

                        if (mProduct != null) {
                            getActivity().getFragmentManager().popBackStack();
                        }
                    }

                    break;
                case R.id.create_button:
                    // The selected IDs are read before unchecking edit, because unchecking fires
                    // the toggle listener, which deselects everything and saves the order.
                    List<String> selectedIds = adapter.getSelectedProductIds();

                    mListener.onProductAction(selectedIds, ProductFragment.ACTION_CHOOSE_PLAY_LIST);
                    mEdit.setChecked(false);
                    break;
            }
        }
    };

    /**
     * On a download failure, reloads the same source that onResume uses: the profile's download
     * list, or mProduct's child list.
     */
    private BroadcastReceiver mReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction.equals("com.milador.musicplayalong.RECEIVE_DOWNLOAD_FAIL")) {
                String productId = intent.getStringExtra("product_id");
                Log.i(TAG, "ProductService.RECEIVE_DOWNLOAD_FAIL product id = " + productId);

                if (mProduct == null) {
                    mProfile.getMyDownloadList(getActivity(), new UserProfile.OnDataReadyListener() {
                        @Override
                        public void onDataReady(Object data) {
                            if (getView() == null) {
                                return;
                            }
                            updateMyProductList((List<Product>) data);
                        }

                        @Override
                        public void onError(int errorCode) {

                        }
                    });
                } else {
                    updateMyProductList(mProduct.getProductList());
                }
            }
        }
    };
}
