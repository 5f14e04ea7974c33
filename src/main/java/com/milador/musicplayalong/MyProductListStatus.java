/*
 * Persists two lists of product IDs, each as a single comma-joined line in the product directory:
 * a display order and the set of played products. An instance loads both files once in its
 * constructor. It then acts as a Comparator that sorts products by their place in the order list,
 * and it answers isPlayed. Its instance setters update the in-memory list and rewrite the file.
 * The static setters read, modify and rewrite a file directly, so an instance created earlier
 * keeps its old copy until a new one is constructed.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MyProductListStatus implements Comparator<Product> {
    private static final String TAG = "MyProductListStatus";

    private Context mContext;

    private String mOrderFilename;
    private String mPlayedListFilename;
    private List<String> mOrderList;
    private List<String> mPlayedList;

    public MyProductListStatus(Context context) {
        mContext = context;
        mOrderFilename = Utils.getProductDir(context) + "/" + "MyProductListOrder";
        mPlayedListFilename = Utils.getProductDir(context) + "/" + "MyProductListPlayed";

        mOrderList = MyProductListStatus.loadFromFile(mOrderFilename);
        mPlayedList = MyProductListStatus.loadFromFile(mPlayedListFilename);
    }

    // implement comparator: order by position in the saved order list
    @Override
    public int compare(Product lhs, Product rhs) {
        // An ID missing from the order list gives -1, so unlisted products sort ahead of every
        // listed one. For example, products at indexes 0 and 3 plus one unlisted product sort as
        // unlisted, 0, 3.
        int lIndex = mOrderList.indexOf(lhs.getProductID());
        int rIndex = mOrderList.indexOf(rhs.getProductID());
        return (lIndex > rIndex ? 1 : (lIndex < rIndex ? -1 : 0));
    }

    public static void setDownloadedProduct(Context context, Product product) {
        String file = Utils.getProductDir(context) + "/" + "MyProductListOrder";
        List<String> list = MyProductListStatus.loadFromFile(file);
        int index = list.indexOf(product.getProductID());
        // A newly downloaded ID goes to the front, so it sorts first. An ID already present keeps
        // its place, and the file is not rewritten.
        if (index == -1) {
            list.add(0, product.getProductID());
            MyProductListStatus.saveToFile(list, file);
        }
    }

    public static void setPlayedProduct(Context context, Product product) {
        String file = Utils.getProductDir(context) + "/" + "MyProductListPlayed";
        List<String> list = MyProductListStatus.loadFromFile(file);
        int index = list.indexOf(product.getProductID());
        // Played IDs are appended at the end. An ID already present leaves the file untouched.
        if (index == -1) {
            list.add(product.getProductID());
            MyProductListStatus.saveToFile(list, file);
        }
    }

    public void setProductOrder(List<Product> productList) {
        // Replaces the whole order with the given products' IDs in list order, so the comparator
        // afterwards reproduces exactly this sequence.
        mOrderList = new ArrayList<String>();
        for(Product p : productList) {
            mOrderList.add(p.getProductID());
        }
        MyProductListStatus.saveToFile(mOrderList, mOrderFilename);
    }

    public void setPlayedProduct(Product product) {
        int index = mPlayedList.indexOf(product.getProductID());
        if (index == -1) {
            mPlayedList.add(product.getProductID());
        }
        // The file is rewritten even when the ID was already recorded.
        MyProductListStatus.saveToFile(mPlayedList, mPlayedListFilename);
    }

    public boolean isPlayed(Product product) {
        return (mPlayedList.indexOf(product.getProductID()) != -1);
    }

    private static void saveToFile(List<String> list, String file) {
        if (list != null) {
            // IDs must not contain commas, since loadFromFile splits the saved line on them.
            String string = TextUtils.join(",", list);
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(file));
                writer.write(string);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static List<String> loadFromFile(String file) {
        List<String> list = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            StringBuilder sb = new StringBuilder();
            String aLine;
            reader = new BufferedReader(new FileReader(file));
            while ((aLine = reader.readLine()) != null) {
                // Lines are concatenated without a separator, matching the single line that
                // saveToFile writes.
                sb.append(aLine);
            }
            // An empty file yields an empty list. Copying into a new ArrayList makes the result
            // growable, which the add calls in the setters rely on, because Arrays.asList is
            // fixed-size.
            list = new ArrayList<String>(Arrays.asList(TextUtils.split(sb.toString(), ",")));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
        // Any failure to open or read leaves the empty list created at the start, so a missing
        // file reads as no entries.
        return list;
    }

}
