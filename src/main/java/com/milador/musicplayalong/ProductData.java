/*
 * Adapts a Product into a data-provider entry with search text, a numeric ID and a selection
 * state. A package wraps each of its cached children in its own ProductData. Its selection is
 * pushed down to those children and read back from them.
 */
package com.milador.musicplayalong;

import java.util.ArrayList;
import java.util.List;

public class ProductData extends AbstractDataProvider.Data {
    private Product mProduct;
    private List<AbstractDataProvider.Data> mDataList = new ArrayList<AbstractDataProvider.Data>();
    private String mQueryString;

    public ProductData(Product product) {
        mProduct = product;

        // Children come from the cached getProductList, so each child ProductData wraps the same
        // Product instance the parent holds.
        if (Product.TYPE_PACKAGE.equals(product.getProductType())) {
            List<Product> products = product.getProductList();

            for (Product p : products) {
                ProductData data = new ProductData(p);

                mDataList.add(data);
            }
        }

        if (Product.TYPE_SINGLE.equals(mProduct.getProductType())) {
            // Search text is the title plus the composer for singles and the title plus the
            // publishers otherwise. A missing field appears as the text null.
            mQueryString = (mProduct.getTitle() + " " + mProduct.getComposerName());
        } else {
            mQueryString = (mProduct.getTitle() + " " + mProduct.getPublishers());
        }
    }

    public Product getProduct() {
        return mProduct;
    }

    public List<AbstractDataProvider.Data> getDataList() {
        return mDataList;
    }

    @Override
    public String getText() {
        return mQueryString;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // A package also stores the flag on itself through super, but isSelected ignores that copy
        // and reads the children instead.
        if (Product.TYPE_PACKAGE.equals(mProduct.getProductType())) {
            for (AbstractDataProvider.Data data : mDataList) {
                data.setSelected(selected);
            }
        }
    }

    @Override
    public boolean isSelected() {
        // A package counts as selected only when all of its products are
        if (Product.TYPE_PACKAGE.equals(mProduct.getProductType())) {
            for (AbstractDataProvider.Data data : mDataList) {
                if (data.isSelected() == false) {
                    return false;
                }
            }

            // A package with no children reaches this line and reports itself as selected.
            return true;
        }

        return super.isSelected();
    }

    @Override
    public long getId() {
        // Drops the first character of ProductID and parses the rest, so "X42" gives 42. A
        // non-numeric remainder throws NumberFormatException.
        return Long.parseLong(mProduct.getProductID().substring(1));
    }
}
