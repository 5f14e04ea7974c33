/*
 * Supplies a SearchView's suggestion list from a process-wide list of recent queries. newInstance
 * copies that list into a MatrixCursor and installs the adapter. It also makes the inner
 * AutoCompleteTextView offer suggestions before any text is typed, submits a clicked suggestion as
 * the query, and resizes the search icon. onQueryTextChange hides suggestions while text is
 * present, and updateHistory records a query; neither is wired to the SearchView here.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 這是一個作為 SearchView 歷史紀錄的 Adapter
 *
 */
public class SearchHistoryAdapter extends SimpleCursorAdapter {

	/**
	 * Static, so every adapter shares one history that lasts as long as the process, newest first.
	 */
	private static List<String> sSuggestionList = new ArrayList<String>();

	private AutoCompleteTextView mAutoCompleteTextView;

	public SearchHistoryAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	public static SearchHistoryAdapter newInstance(final Context context,
			final SearchView searchView) {

		// Column "history_query" binds to text1 of the platform one-line item layout;
		// CursorAdapter also requires the "_id" column created below.
		String[] from = { "history_query" };
		int[] to = { android.R.id.text1 };

		SearchHistoryAdapter adapter = new SearchHistoryAdapter(context,
				android.R.layout.simple_list_item_1, null, from, to,
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		// Each row holds its position as _id and the query text. The cursor is a snapshot: later
		// updateHistory calls change only the static list, not this cursor.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id",
				"history_query" });

		for (int i = 0; i < sSuggestionList.size(); i++) {
			cursor.addRow(new Object[] { i, sSuggestionList.get(i) });
		}
		adapter.changeCursor(cursor);
		searchView.setSuggestionsAdapter(adapter);

		{ // 取得 SearchView 內的 AutoCompleteTextView 並設定 threshold
			// getIdentifier resolves the framework's ID for the SearchView text field at run time.
			// Threshold 0 lets the history list open with no characters typed.
			int autoCompleteTextViewID = context.getResources()
					.getIdentifier("android:id/search_src_text", null, null);
			adapter.mAutoCompleteTextView = (AutoCompleteTextView) searchView
					.findViewById(autoCompleteTextViewID);
			adapter.mAutoCompleteTextView.setThreshold(0);
		}

		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				// Positions index the adapter's cursor, so the submitted query is the row shown.
				// Passing true submits the query.
				Cursor suggestionCursor = searchView.getSuggestionsAdapter().getCursor();
				suggestionCursor.moveToPosition(position);
				searchView.setQuery(suggestionCursor.getString(
						suggestionCursor.getColumnIndexOrThrow("history_query")), true);
				return true;
			}
		});

		// Adjust the scale and padding of the search icon
		int searchImgId = context.getResources().getIdentifier(
				"android:id/search_button", null, null);
		ImageView searchImage = (ImageView) searchView
				.findViewById(searchImgId);
		searchImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Four density-independent pixels are converted for this screen and applied to the top and
		// bottom only.
		int padding = (int) Utils.convertDpToPixel(4.0F, context);
		searchImage.setPadding(0, padding, 0, padding);

		return adapter;
	}

	/**
	 * 有輸入文字時不顯示歷史紀錄，清空時再顯示
	 */
	public void onQueryTextChange(String newText) {
		// A threshold of 10000 would require 10000 typed characters, which keeps suggestions
		// hidden while text is present. newText must not be null.
		if (newText.length() != 0) {
			mAutoCompleteTextView.setThreshold(10000);
		} else {
			mAutoCompleteTextView.setThreshold(0);
		}
	}

	/**
	 * 將新的查詢加到歷史紀錄最前面，最多保留三筆
	 */
	public void updateHistory(String query) {
		// A null or empty query is ignored, and an existing query keeps its place. Example:
		// [d,a,b] plus "c" becomes [c,d,a,b], then index 3 is dropped, giving [c,d,a]; submitting
		// "a" again leaves it unchanged.
		if (TextUtils.isEmpty(query) == false) {
			boolean hasFound = false;
			for (String text : sSuggestionList) {
				if (query.equals(text)) {
					hasFound = true;
					break;
				}
			}

			if (hasFound == false) {
				sSuggestionList.add(0, query);
				if (sSuggestionList.size() > 3) {
					sSuggestionList.remove(3);
				}
			}
		}
	}

}
