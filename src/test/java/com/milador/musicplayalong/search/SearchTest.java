/*
 * Drives the search activity opened from home's action bar. The tests type into the action bar's
 * search field and submit with the editor's done action. They read the lists through texts() and
 * row() and follow each started activity with openNext. The second test enters through a view link
 * instead: the link opens the more-results screen for its keyword at once, and a later search on
 * the same screen shows its results in place without starting anything else.
 */
package com.milador.musicplayalong.search;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.milador.musicplayalong.AppTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.home.GartetorHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.milador.musicplayalong.CatalogTestSupport.openNext;
import static com.milador.musicplayalong.CatalogTestSupport.row;
import static com.milador.musicplayalong.CatalogTestSupport.signedInHome;
import static com.milador.musicplayalong.CatalogTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: search from home's action bar: keywords, suggestions, a search on the server, "more",
 * and an empty query.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class SearchTest extends AppTestBase {

    /**
     * Opens search the way a user does, by clicking the first child of the action bar's right-hand
     * group. This relies on the search button being at index 0 of that group.
     */
    private static SearchActivityV3 openSearch() {
        GartetorHomeActivity home = signedInHome();
        ViewGroup right = (ViewGroup) home.getActionBar().getCustomView().findViewById(R.id.gartetor_action_right);
        right.getChildAt(0).performClick();
        return openNext(home, SearchActivityV3.class);
    }

    private static EditText searchField(SearchActivityV3 search) {
        return (EditText) search.getActionBar().getCustomView().findViewById(R.id.search_edit);
    }

    /**
     * Focus is requested before the text is set, as when typing. IME_ACTION_DONE through
     * onEditorAction submits the query, and an empty string is submitted the same way.
     */
    private static void submit(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void keywordsSuggestionsResultsAndMore() {
        final SearchActivityV3 search = openSearch();
        // idle: the server's popular keywords
        final View keywords = search.findViewById(R.id.system_keyword_view);
        // The condition yields null instead of false until exactly three popular keywords are
        // listed.
        waitFor(() -> texts(search.findViewById(R.id.popular_list)).size() == 3 ? true : null);
        assertEquals("Moonlight", texts(search.findViewById(R.id.popular_list)).get(0));

        // typing: the stored suggestions that match
        EditText field = searchField(search);
        field.requestFocus();
        field.setText("waltz");
        // No wait is used here, so the matching suggestions must be in place as soon as the text
        // changes. The whole list is the failure message.
        List<String> suggestions = texts(search.findViewById(R.id.search_suggestion_view));
        assertEquals(suggestions.toString(), "Minute Waltz", suggestions.get(0));

        // a search: the server's five matching songs (four shown, "more" for the rest) and the package
        submit(field, "a");
        final View results = search.findViewById(R.id.search_result_view);
        waitFor(() -> results.getVisibility() == View.VISIBLE ? true : null);
        // The five matches leave four rows in the single-song list, and the total line is
        // formatted with 5. The single package fits in its list, so its more button stays gone.
        assertEquals(4, ((ViewGroup) search.findViewById(R.id.single_list)).getChildCount());
        assertEquals(search.getString(R.string.search_result_total, 5), ((android.widget.TextView) search.findViewById(R.id.single_total)).getText().toString());
        assertEquals(1, ((ViewGroup) search.findViewById(R.id.package_list)).getChildCount());
        assertEquals(View.GONE, search.findViewById(R.id.package_more_button).getVisibility());

        View more = search.findViewById(R.id.single_more_button);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        MoreSearchActivity all = openNext(search, MoreSearchActivity.class);
        RecyclerView list = (RecyclerView) all.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getItemCount() == 6 ? true : null);
        // the other tab: the package
        row(list, 0).findViewById(R.id.package_button).performClick();
        // The wait checks both the count of two and that item 1's view type is no longer 2, so row
        // 1 is the package row before its texts are read.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getAdapter().getItemViewType(1) != 2 ? true : null);
        assertTrue(texts(row(list, 1)).contains("Classical Favourites"));

        // an empty query goes back to the keywords
        submit(field, "");
        // No wait is needed, because an empty submit switches the keyword and result panels at
        // once.
        assertEquals(View.VISIBLE, keywords.getVisibility());
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void aLinkOpensItsMoreResultsOnceAndALaterSearchStaysOnTheScreen() {
        signedInHome();
        // The keyword at the end of the link path, waltz, must arrive as the keyword extra of the
        // started more-results intent.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gartetor://musicapp.example/search/product/waltz"));
        SearchActivityV3 search = Robolectric.buildActivity(SearchActivityV3.class, link).setup().get();
        // getNextStartedActivity removes the intent it returns, so the later assertNull sees only
        // activities started after this point.
        Intent more = waitFor(() -> shadowOf(search).getNextStartedActivity());
        assertEquals("waltz", more.getStringExtra("keyword"));

        submit(searchField(search), "a");
        TextView total = (TextView) search.findViewById(R.id.single_total);
        waitFor(() -> search.getString(R.string.search_result_total, 5).equals(total.getText().toString()));
        // The link's intent was taken above, so null here means the new search did not open the
        // more screen again.
        assertNull(shadowOf(search).getNextStartedActivity());
    }
}
