/*
 * Supplies the rows for the product list screens and filters them by text. mDataList is what
 * getCount and getItem expose. While a filter is active, the unfiltered list is kept in
 * mFilterBackupList and restored when the query becomes empty. highlight marks the last query
 * inside a row's text for the adapters.
 */
package com.milador.musicplayalong;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class ProductListDataProvider extends AbstractDataProvider {

    private final static String TAG = "ProductListDataProvider";
    private List<AbstractDataProvider.Data> mDataList;
    private List<AbstractDataProvider.Data> mFilterBackupList;
    private String mQuery;

    /**
     * The given list is used as is, not copied, so the caller's list and this provider share edits
     * such as removeItem and moveItem while no filter is active.
     */
    public ProductListDataProvider(List<AbstractDataProvider.Data> dataList) {
        mDataList = dataList;
        mFilterBackupList = null;
    }

    public ProductListDataProvider() {
        mDataList = new ArrayList<>();
    }

    public void setData(List<AbstractDataProvider.Data> data) {
        mDataList = data;
        mFilterBackupList = null;
    }

    @Override
    public boolean filter(String query) {
        mQuery = query;
        // Filtering always starts from the backup, so typing "ab" after "a" rematches the full
        // list rather than narrowing the earlier result. An empty query with no backup falls
        // through and keeps every item, since every text contains the empty substring.
        if (TextUtils.isEmpty(query) && null != mFilterBackupList) {
            mDataList = mFilterBackupList;
            mFilterBackupList = null;
        }
        else {
            if (null == mFilterBackupList) mFilterBackupList = mDataList;
            String s = query.toLowerCase();
            List<AbstractDataProvider.Data> filteredList = new ArrayList<>();
            for (AbstractDataProvider.Data d : mFilterBackupList) {
                String text = d.getText().toLowerCase();
                if (text.contains(s)) {
                    filteredList.add(d);
                }
            }
            mDataList = filteredList;
        }
        return true;
    }

    @Override
    public void selectAll(boolean isSelected) {
        for (AbstractDataProvider.Data item : mDataList) {
            item.setSelected(isSelected);
        }
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public AbstractDataProvider.Data getItem(int index) {
        return mDataList.get(index);
    }

    @Override
    public void removeItem(int position) {
        AbstractDataProvider.Data removed = mDataList.remove(position);
        // While filtered, the item is also taken out of the backup so it does not come back when
        // the filter is cleared.
        if (null != mFilterBackupList) {
            mFilterBackupList.remove(removed);
        }
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        // Reorders only the visible list; during a filter the backup keeps its old order.
        AbstractDataProvider.Data item = mDataList.remove(fromPosition);
        mDataList.add(toPosition, item);
    }

    @Override
    public int undoLastRemoval() {
        return 0;
    }

    @Override
    public int getSelectedCount() {
        // Counts only the list currently shown; the children of books in it are not included.
        int count = 0;
        for (AbstractDataProvider.Data item : mDataList) {
            if (item.isSelected()) ++count;
        }

        return count;
    }

    public CharSequence highlight(String s) {
        CharSequence text = s;
        if (!TextUtils.isEmpty(mQuery)) {
            // Match against the text without accents, case-insensitively
            String normalizedText = Normalizer.normalize(s, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
            String query = mQuery.toLowerCase();

            // Accents are stripped and case is folded only on the row text. For s "Café" and query
            // "caf", the normalized text is "cafe" and the match at 0 covers "Caf" in s.
            int start = normalizedText.indexOf(query);
            if (start >= 0) {
                Spannable processedText = new SpannableString(s);
                while (start >= 0) {
                    // Positions found in the normalized text are clamped to the length of s, so a
                    // span never runs past the original string.
                    int spanStart = Math.min(start, s.length());
                    int spanEnd = Math.min(start + query.length(), s.length());

                    processedText.setSpan(new BackgroundColorSpan(-6632193), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The next search starts at the end of this match, so matches never overlap:
                    // "aa" in "aaaa" marks 0 to 2 and then 2 to 4.
                    start = normalizedText.indexOf(query, spanEnd);
                }

                text = processedText;
            }
        }

        return text;
    }
}
