/*
 * A named, identified playlist that stores product IDs in an ordered list and sorts product
 * entries by that order. New IDs from add go to the front, remove drops one match, and contains
 * and getDataCount query the list. As a Comparator, it ranks ProductData items by each product's
 * index in the list. A package takes the index of its first sub-product found there.
 */
package com.milador.musicplayalong;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PlayList extends AbstractDataProvider.Data implements Comparator<AbstractDataProvider.Data>, Serializable {
    private long mId;
    private String mTitle;
    private List<String> mDataList = new ArrayList<>();

    public PlayList(String title, long id) {
        mTitle = title;
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean contains(String productId) {
        for(String str : mDataList) {
            if(productId.equals(str)) {
                return true;
            }
        }

        return false;
    }

    public void setDataList(List<String> dataList) {
        // Stores the given list itself, so later add and remove calls also change the caller's
        // list.
        mDataList = dataList;
    }

    public void add(List<String> dataList) {
        // Only IDs absent from the current list are kept, in input order. Duplicates inside the
        // input itself are not filtered, so adding [a, a] to an empty list stores both.
        List<String> newIds = new ArrayList<>();
        for(String str : dataList) {
            boolean needAdd = true;
            for(String str2 : mDataList) {
                if(str.equals(str2)){
                    needAdd = false;
                    break;
                }
            }
            if(needAdd) {
                newIds.add(str);
            }
        }

        // New IDs are prepended as a block. For example, [b, c] plus [a, b, d] becomes [a, d, b,
        // c].
        mDataList.addAll(0, newIds);
    }

    public void remove(String productId) {
        String dataToRemove = null;
        for(String str : mDataList) {
            if(str.equals(productId)) {
                dataToRemove  = str;
                break;
            }
        }
        if(dataToRemove != null) {
            // Removes only the first occurrence of the ID.
            mDataList.remove(dataToRemove);
        }
    }

    public int getDataCount() {
        return mDataList.size();
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getText() {
        return mTitle;
    }

    @Override
    public int compare(AbstractDataProvider.Data data1, AbstractDataProvider.Data data2) {
        // Both arguments must be ProductData; any other Data type throws ClassCastException.
        ProductData productData = (ProductData) data1;
        Product product = productData.getProduct();
        // An ID absent from the list gives -1, so unlisted products sort first.
        int index1 = mDataList.indexOf(product.getProductID());
        // a package takes the position of its first listed sub-product
        if(Product.TYPE_PACKAGE.equals(product.getProductType())) {
            List<Product> productList = product.getProductList();
            // For example, with the list [a, b, c] and sub-products [x, c, b], x is skipped and
            // the package takes index 2, the position of c.
            for(Product p : productList) {
                int index = mDataList.indexOf(p.getProductID());
                if(index != -1) {
                    index1 = index;
                    break;
                }
            }
        }

        product = ((ProductData) data2).getProduct();
        int index2 = mDataList.indexOf(product.getProductID());
        if(Product.TYPE_PACKAGE.equals(product.getProductType())) {
            List<Product> productList = product.getProductList();
            for(Product p : productList) {
                int index = mDataList.indexOf(p.getProductID());
                if(index != -1) {
                    index2 = index;
                    break;
                }
            }
        }

        return (index1 > index2 ? 1 : (index1 < index2 ? -1 : 0));
    }


}
