/*
 * Grid adapter for downloaded products that keeps the selection on the Product objects themselves
 * and tells the grid to redraw after each change. The selection can be set for one item or for
 * all, counted, expanded into product IDs, or used to remove items from the grid and delete them
 * from the user profile. Each cell is a ProductPackageGridItemView bound to the profile and the
 * action listener passed to the first constructor.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.musicplayalong.dynamicgrid.BaseDynamicGridAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProductDynamicGridViewAdapter extends BaseDynamicGridAdapter {
    private static final String TAG = "ProductAdapter";
    private UserProfile mProfile;
    private LayoutInflater mInflater;
    private ProductFragment.OnActionListener mListener;

    public ProductDynamicGridViewAdapter(Context context, List<?> items, UserProfile profile,
                                         ProductFragment.OnActionListener listener) {
        // The column count comes from the my_download_column_size integer resource.
        super(context, items, context.getResources().getInteger(R.integer.my_download_column_size));
        mInflater = LayoutInflater.from(getContext());

        mProfile = profile;
        mListener = listener;
    }

    public ProductDynamicGridViewAdapter(Context context, List<?> items, int columnCount) {
        super(context, items, columnCount);
    }

    /**
     * Returns a new list, in position order, holding the same Product objects the adapter uses.
     */
    public List<Product> getProductList() {
        List<Product> items = new ArrayList<Product>();

        for (int i = 0; i < getCount(); i++) {
            items.add((Product) getItem(i));
        }

        return items;
    }

    public void selectAll() {
        for (Object object : getItems()) {
            ((Product) object).setSelected(true);
        }

        // Invalidating makes the visible cells redraw with the new selection state.
        notifyDataSetInvalidated();
    }

    public void deselectAll() {
        for (Object object : getItems()) {
            ((Product) object).setSelected(false);
        }

        notifyDataSetInvalidated();
    }

    /**
     * Counts top-level items only, so a selected package counts once whatever its number of
     * children.
     */
    public int getSelectCount() {
        int count = 0;

        for (Object object : getItems()) {
            Product product = (Product) object;

            if (product.isSelected()) {
                count++;
            }
        }

        return count;
    }

    public void select(Product product, boolean select) {
        product.setSelected(select);

        notifyDataSetInvalidated();
    }

    /**
     * Items leave the grid first, then each removed Product is passed to profile.deleteProduct in
     * grid order.
     */
    public void removeSelectedItems(UserProfile profile) {
        List<Object> removedItems = removeSelectedItems();

        for (Object object : removedItems) {
            Product product = (Product) object;

            profile.deleteProduct(product);
        }
    }

    /**
     * A selected package is expanded into its products' IDs. Any type other than single is treated
     * as a package, and IDs shared by two packages appear twice.
     */
    public List<String> getSelectedProductIds() {
        List<String> selectedIds = new ArrayList<String>();

        for (Object object : getItems()) {
            Product product = (Product) object;

            if (product.isSelected()) {
                if (Product.TYPE_SINGLE.equals(product.getProductType())) {
                    selectedIds.add(product.getProductID());
                } else {
                    for (Product pp : product.getProductList()) {
                        selectedIds.add(pp.getProductID());
                    }
                }
            }
        }

        return selectedIds;
    }

    /**
     * Matches are collected before any are removed, because removing from getItems() while
     * iterating over it in the same loop could throw ConcurrentModificationException.
     */
    private List<Object> removeSelectedItems() {
        List<Object> removedItems = new ArrayList<Object>();

        for (Object object : getItems()) {
            Product product = (Product) object;

            if (product.isSelected()) {
                removedItems.add(object);
            }
        }

        for (Object obj : removedItems) {
            getItems().remove(obj);
        }

        // Notifies once, after all removals are done.
        notifyDataSetInvalidated();

        return removedItems;
    }

    public boolean hasSelectedItem() {
        boolean has = false;

        if (getSelectCount() > 0) {
            has = true;
        }

        return has;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductPackageGridItemView itemView;

        // Reuses the recycled view when there is one, and otherwise inflates a new cell with no
        // parent.
        if (convertView == null) {
            itemView = (ProductPackageGridItemView)
                    mInflater.inflate(R.layout.product_package_grid_item, null);
        } else {
            itemView = (ProductPackageGridItemView) convertView;
        }

        itemView.setProduct(mProfile, (Product) getItem(position), mListener);
        // The tag holds the Product, so code that has only the view can recover its item.
        itemView.setTag(getItem(position));

        return itemView;
    }
}
