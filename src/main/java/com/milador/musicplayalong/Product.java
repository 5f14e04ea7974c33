/*
 * Wraps one product's JSON record and reads its fields on demand, with no copying or checking when
 * the object is built. Every getter goes through getData, getIntData or getDoubleData. These log a
 * missing or mistyped key and return null, 9999 or 9999.9 instead of throwing. A package's
 * children come from its ProductList array. getProductList parses them once and caches them, while
 * getProductMap builds new objects on every call. The selected and played flags live only on the
 * instance, never in the JSON.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    public static final String TYPE_SINGLE = "1";
    public static final String TYPE_PACKAGE = "2";

    protected JSONObject mData;
    private boolean mSelected;
    private boolean mPlayed;
    /**
     * Cache for getProductList, which stays null until the first call.
     */
    private List<Product> mProductList;

    public Product(JSONObject data) {
        mData = data;
    }

    public boolean isLimitByCountry() {
        // Only the exact string "1" counts as limited, so a missing key (null) gives false.
        String limit = getData("IsLimitByCountry");

        return "1".equals(limit);
    }

    public String getPriceOldLabel() {
        return getData("PriceOldLabel");
    }

    public String getShareUrl() {
        return getData("ShareUrl");
    }

    public String getTrialMP3() {
        return getData("TrialMP3");
    }

    /**
     * IDs follow the order of the cached child list, and a child without a ProductID adds null. A
     * record with no ProductList array gives an empty list.
     */
    public List<String> getProductIDs() {
        List<Product> list = getProductList();
        List<String> ids = new ArrayList<String>();

        for (Product p : list) {
            ids.add(p.getProductID());
        }

        return ids;
    }

    public String getLocalImage(Context context) {
        String dir = null;

        // Any other type, including a missing one, is looked up in the package directory.
        if (TYPE_SINGLE.equals(getProductType())) {
            dir = Utils.getProductDir(context, getProductID());
        } else {
            dir = Utils.getPackageDir(context, getProductID());
        }

        return Utils.getLocalFileFromURL(dir, getCover());
    }

    /**
     * The first call parses ProductList into new Product wrappers and stores the list. Later calls
     * return the same instances, so flags set on the children persist. If the array is missing or
     * an entry is not an object, the children parsed before the failure are kept and cached, so a
     * missing array yields an empty list for good.
     */
    public List<Product> getProductList() {
        List<Product> list;

        if (mProductList != null) {
            list = mProductList;
        } else {
            list = new ArrayList<Product>();

            try {
                JSONArray data = mData.getJSONArray("ProductList");

                for (int i = 0; i < data.length(); i++) {
                    JSONObject productData = data.getJSONObject(i);
                    Product product = new Product(productData);

                    list.add(product);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mProductList = list;
        }

        return list;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setPlayed(boolean played) {
        mPlayed = played;
    }

    public boolean isPlayed() {
        return mPlayed;
    }

    public String getHaveClick() {
        return getData("HaveClick");
    }

    public String getHaveSolo() {
        return getData("HaveSolo");
    }

    public String getLevel() {
        return getData("Level");
    }

    public String getBPM() {
        return getData("BPM");
    }

    public String getCategory() {
        return getData("Category");
    }

    public String getMusicStyle() {
        return getData("MusicStyle");
    }

    public String getMusicKind() {
        return getData("MusicKind");
    }

    public String getPlayType() {
        return getData("PlayType");
    }

    public String getAcc() {
        return getData("Acc");
    }

    public String getGenre() {
        return getData("Genre");
    }

    public int getProductIDsNum() {
        return getIntData("ProductIDsNum");
    }

    public String getPubDate() {
        return getData("PubDate");
    }

    public int getFileSize() {
        return getIntData("FileSize");
    }

    public String getBuyDate() {
        return getData("BuyDate");
    }

    /**
     * Unlike getProductList, this builds new, uncached Product objects on every call, so flags set
     * on them never reach the cached children.
     */
    public Map<String, Product> getProductMap() {
        return getProductMap("ProductList");
    }

    public String getComposerName() {
        return getData("ComposerName");
    }

    public String getSolo() {
        return getData("Solo");
    }

    /**
     * A missing or non-numeric Price returns 9999.9 through getDoubleData.
     */
    public double getPrice() {
        return getDoubleData("Price");
    }

    public String getPriceLabel() {
        return getData("PriceLabel");
    }

    public int getCredit() {
        return getIntData("Credit");
    }

    public String getCreditOld() {
        return getData("CreditOld");
    }

    public String getPublishers() {
        return getData("Publishers");
    }

    public String getMarketingLabel() {
        return getData("MarketingLabel");
    }

    public String getMarketingLabelID() {
        return getData("MarketingLabelID");
    }

    public String getProductType() {
        return getData("ProductType");
    }

    /**
     * TextUtils.equals accepts a null type, so a product with no ProductType is neither a package
     * nor a single.
     */
    public boolean isPackageProduct() {
        return TextUtils.equals(TYPE_PACKAGE, getProductType());
    }

    public boolean isSingleProduct() {
        return TextUtils.equals(TYPE_SINGLE, getProductType());
    }

    /**
     * Starts from the package label and switches only for type "1", so a missing or unknown type
     * reads as package.
     */
    public String getProductTypeLabel(Context context) {
        String text = context.getResources().getString(R.string.product_type_package);
        String type = getData("ProductType");

        if (TYPE_SINGLE.equals(type)) {
            text = context.getResources().getString(R.string.product_type_single);
        }

        return text;
    }

    public String getProductID() {
        return getData("ProductID");
    }

    public String getTitle() {
        return getData("Title");
    }

    public String getCover() {
        return getData("Cover");
    }

    /**
     * Keys each child by its ProductID. A repeated ID keeps the later entry, and a child without
     * an ID goes under the null key. On a JSON error the map keeps the entries added so far.
     */
    protected Map<String, Product> getProductMap(String key) {
        Map<String, Product> map = new HashMap<String, Product>();

        try {
            JSONArray data = mData.getJSONArray(key);

            for (int i = 0; i < data.length(); i++) {
                JSONObject productData = data.getJSONObject(i);
                Product product = new Product(productData);

                map.put(product.getProductID(), product);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * A missing key logs the stack trace and returns null. org.json's getString turns a non-string
     * value, such as a number, into its text.
     */
    protected String getData(String key) {
        String data = null;

        try {
            data = mData.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Falls back to 9999 when the key is missing or cannot be read as an int. org.json's getInt
     * also accepts numeric strings, so "12" gives 12 and "abc" gives 9999.
     */
    protected int getIntData(String key) {
        int data = 9999;

        try {
            data = mData.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Same pattern as getIntData, with 9999.9 as the fallback.
     */
    protected double getDoubleData(String key) {
        double data = 9999.9;

        try {
            data = mData.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }
}
