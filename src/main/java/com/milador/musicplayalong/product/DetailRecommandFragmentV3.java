/*
 * Fills the also-buy row of the product detail screen with recommendations for the current
 * product. While resumed, the fragment is registered with the host activity's change listener
 * manager. Each change starts an asynchronous recommendation request keyed by product id. The
 * response is written into ProductView cells that already exist in the layout, matched by
 * position. The view_only argument, read in onCreate, decides whether those cells open a read-only
 * product detail when tapped.
 */
package com.milador.musicplayalong.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.Media;
import com.milador.musicplayalong.common.appmodel.entity3.ProductRecommend;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.widget.ProductView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class DetailRecommandFragmentV3 extends MiladorBaseFragment implements OnProductDetailChangedListener {

    List<ProductV3> alsoBuyProductList = new ArrayList<>();
    List<Media> recommendMediaList = new ArrayList<>();

    private boolean viewOnly;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key means normal mode. The value is read once here and applies to every later
        // response.
        this.viewOnly = getArguments().getBoolean("view_only", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof ProductDetailActivityV3) {
            ProductDetailChangeListenerManager manager = ((ProductDetailActivityV3) getActivity()).getProductDetailChangeListenerManager();
            if (manager != null) {
                manager.addOnProductDetailChangedListener(this);
            }
        }
    }

    @Override
    public void onPause() {
        if (getActivity() instanceof ProductDetailActivityV3) {
            ProductDetailChangeListenerManager manager = ((ProductDetailActivityV3) getActivity()).getProductDetailChangeListenerManager();
            if (manager != null) {
                manager.removeOnProductDetailChangedListener(this);
            }
        }
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail_recommand_layout_v3, container, false);

        ViewGroup llList = (ViewGroup) view.findViewById(R.id.also_buy_list);
        if (llList != null) {
            // Every ProductView child placed in the layout gets its play icon disabled. Other
            // children are skipped, so the row can also hold non-product views.
            for (int i = 0; i < llList.getChildCount(); i++) {
                View v = llList.getChildAt(i);
                if (v instanceof ProductView) {
                    ((ProductView) v).setDisablePlayIcon(true);
                }
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onProductDetailChanged(ProductV3 product) {
        // Without a view there are no cells to fill, and without a product there is no id to
        // query, so no request is made.
        if (getView() == null || product == null) {
            return;
        }

        // The response may arrive after the view is gone, so onLoadedRecommend checks getView
        // again.
        AppModelManager.shared().asyncFetchProductDetailRecommend(product.getProductId())
                .subscribe(new RxUtils.ResponseSubscriber<ProductRecommend>(getContext()) {
                    @Override
                    public void onResponseNext(ProductRecommend productRecommend) {
                        onLoadedRecommend(productRecommend);
                    }
                });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void onLoadedRecommend(ProductRecommend productRecommend) {
        // A null response sets the list to null, which skips the update below and leaves the cells
        // as they were.
        alsoBuyProductList = productRecommend == null ? null : productRecommend.getRecommendProducts();

        // 读取Also buy list
        View rootView = getView();
        if (rootView != null && alsoBuyProductList != null) {
            ViewGroup alsoBuyList = (ViewGroup) rootView.findViewById(R.id.also_buy_list);
            for (final ProductV3 p : alsoBuyProductList) {
                // Cells are matched by index. With four cells in the layout and six products,
                // products five and six get no cell, because getChildAt returns null past the last
                // child.
                final ProductView v = (ProductView) alsoBuyList.getChildAt(alsoBuyProductList.indexOf(p));
                if (v != null) {
                    // 填充数据
                    v.setProduct(p);

                    // 只读模式：点击进入只读的产品详情
                    if (this.viewOnly) {
                        // 添加点击事件
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View view) {
                                // Reports the click to the GrowingIO agent before the app's own
                                // handling.
                                VdsAgent.onClick(this, view);
                                if (view == v) {
                                    // The third argument requests the read-only detail screen; the
                                    // new screen is started from the fragment's context.
                                    Intent intent = ProductCardUtils.gotoProductDetail(getContext(), p.getProductId(), true);
                                    getContext().startActivity(intent);
                                } else {
                                    v.onClick(view);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

}
