/*
 * Holds the playlists a list screen shows and narrows them by a search query. filter() sets the
 * full list aside in mFilterBackupList while mDataList holds the matches, and an empty query
 * restores the full list. setData drops any backup. highlight() marks occurrences of the last
 * query inside a title, for the adapters to display.
 */
package com.milador.musicplayalong;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class PlayListDataProvider extends AbstractDataProvider {
    private static final String TAG = "PlayListDataProvider";

    /**
     * The list that getCount and getItem expose; it is either the full list or a filtered copy.
     */
    private List<PlayList> mDataList;
    /**
     * Holds the full list while a filter is active and is null otherwise.
     */
    private List<PlayList> mFilterBackupList;
    private String mQuery;

    public PlayListDataProvider() {
        mDataList = new ArrayList<>();
    }

    public PlayListDataProvider(List<PlayList> dataList) {
        mDataList = dataList;
        mFilterBackupList = null;
    }

    public void setData(List<PlayList> data){
        mDataList = data;
        mFilterBackupList = null;
    }

    @Override
    public boolean filter(String query) {
        mQuery = query;
        // Example: with [Rock, Jazz], query "ro" backs up the full list and shows [Rock]; a later
        // query "" restores [Rock, Jazz].
        if (TextUtils.isEmpty(query) && mFilterBackupList != null) {
            mDataList = mFilterBackupList;
            mFilterBackupList = null;
        }
        else {
            // The backup is taken only on the first filter, so each later query matches against
            // the full list rather than the previous result: "ro" then "j" yields [Jazz].
            if (mFilterBackupList == null) {
                mFilterBackupList = mDataList;
            }
            // Matching ignores case because both the query and the text are lowercased.
            final String s = query.toLowerCase();
            List<PlayList> filteredPlayList = new ArrayList<>();
            for (PlayList d : mFilterBackupList) {
                final String text = d.getText().toLowerCase();
                if (text.contains(s)) {
                    filteredPlayList.add(d);
                }
            }
            mDataList =  filteredPlayList;
        }
        return true;
    }

    @Override
    public void selectAll(boolean selected){
        for(PlayList item :mDataList){
            item.setSelected(selected);
        }
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Data getItem(int index) {
        return mDataList.get(index);
    }

    @Override
    public void removeItem(int position) {
        // Also removed from the backup, so the playlist does not return when the filter is
        // cleared.
        PlayList pl = mDataList.remove(position);
        if (mFilterBackupList != null) {
            mFilterBackupList.remove(pl);
        }
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        // Reorders mDataList only; while a filter is active that list is the filtered copy, so the
        // full list keeps its order.
        final PlayList item = mDataList.remove(fromPosition);
        mDataList.add(toPosition, item);
    }

    @Override
    public int undoLastRemoval() {
        return 0;
    }

    @Override
    public int getSelectedCount() {
        // Counts only within the visible list.
        int count = 0;
        for (Data item : mDataList) {
            if (item.isSelected()) count++;
        }
        return count;
    }

    public CharSequence highlight(String s) {
        if (!TextUtils.isEmpty(mQuery)) {
            // Accents are removed (NFD decomposition, then combining marks stripped) and the text
            // is lowercased before searching, so "Café" is searched as "cafe". The spans are
            // placed on the original string at the same indices: for query "caf" the span covers
            // 0..3 of "Café".
            String normalizedText = Normalizer.normalize(s, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
            int start = normalizedText.indexOf(mQuery);
            if (start >= 0) {
                Spannable highlighted = new SpannableString(s);
                while (start >= 0) {
                    // Clamped to s.length(), since the normalized text can differ in length from
                    // s.
                    int spanStart = Math.min(start, s.length());
                    int spanEnd = Math.min(start + mQuery.length(), s.length());
                    // Opaque ARGB background colour for each match.
                    highlighted.setSpan(new BackgroundColorSpan(0xFF9ACCFF), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The search resumes at the end of the previous match, so highlighted matches
                    // never overlap.
                    start = normalizedText.indexOf(mQuery, spanEnd);
                }
                return highlighted;
            }
        }
        return s;
    }
}
