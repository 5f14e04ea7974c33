/*
 * Product card for the special page grids: it extends ProductView with a composer line and a
 * wrapping row of category buttons. setProduct adds one button per product category and tags it
 * with that category. onClick opens the store category for tagged buttons and hands every other
 * click to ProductView.
 */
package com.milador.musicplayalong.special;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.ProductCategory;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.widget.ProductView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class SpecialProductView extends ProductView {
    private WrapLayout categoryListView;
    private TextView composerText;

    public SpecialProductView(Context context) {
        super(context);
    }

    public SpecialProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpecialProductView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups happen after inflation, so setProduct can only be called after
        // onFinishInflate; the fragment inflates each view before calling setProduct.
        categoryListView = (WrapLayout) findViewById(R.id.category_list);
        composerText = (TextView) findViewById(R.id.composer_text);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // A ProductCategory tag marks a category button; any other click keeps ProductView's
        // handling.
        if (view.getTag() instanceof ProductCategory) {
            ProductCategory productCategory = (ProductCategory) view.getTag();
            Intent intent = ProductCardUtils.gotoStoreCategory(getContext(), productCategory.getCategoryId());
            getContext().startActivity(intent);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void setProduct(ProductV3 product) {
        super.setProduct(product);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        List<ProductCategory> list = product.getProductCategoryList();
        // Buttons are appended and none are removed here; the fragment calls setProduct once per
        // freshly inflated view. Each button is inflated against the row without attaching, then
        // added, so it gets the row's layout parameters.
        for (ProductCategory category : list) {
            Button btn = (Button) inflater.inflate(R.layout.product_category_button_view, categoryListView, false);
            categoryListView.addView(btn);
            btn.setText(category.getCategoryDisplayName());
            btn.setTag(category);
            btn.setOnClickListener(this);
        }
        composerText.setText(product.getComposerName());
    }
}
