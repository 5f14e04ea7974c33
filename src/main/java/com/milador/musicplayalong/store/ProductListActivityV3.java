/*
 * Hosts one of three product list fragments, picked by the "extra_title" index extra, and passes
 * the "extra_id" string on to it as the fragment's "extra_id" argument. The action bar title is
 * set on every creation.
 */
package com.milador.musicplayalong.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.milador.lib.ui.MiladorStackFragmentActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.ActionBarHelper;

public class ProductListActivityV3 extends MiladorStackFragmentActivity {
    public static final int INDEX_TEST_LEVEL_PRODUCTS = 3;
    public static final int INDEX_CATEGORY_PRODUCTS = 4;
    public static final int INDEX_ARTIST_PRODUCTS = 5;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        String itemId = getIntent().getStringExtra("extra_id");
        // "extra_title" carries an index. It picks the fragment and also indexes store_tab_titles;
        // an index outside that array takes the screen's own title.
        int index = getIntent().getIntExtra("extra_title", -1);

        // A fragment is added only on first creation; on recreation a new fragment is not added
        // here.
        if (savedInstance == null) {
            Fragment fragment = null;
            // Indexes other than 3, 4 and 5, including the default -1, add no fragment.
            switch(index) {
                case INDEX_TEST_LEVEL_PRODUCTS:
                    fragment = new TestLevelProductsFragmentV3();
                    break;
                case INDEX_CATEGORY_PRODUCTS:
                    fragment = new CategoryProductsFragmentV3();
                    break;
                case INDEX_ARTIST_PRODUCTS:
                    fragment = new ArtistProductsFragmentV3();
            }

            if (fragment != null) {
                Bundle params = new Bundle();
                params.putString("extra_id", itemId);
                putFragment2Stack(fragment, params);
            }
        }
        String[] titles = getResources().getStringArray(R.array.store_tab_titles);
        // For example, index 4 takes titles[4] when the array has at least five entries.
        String title = (index >= 0 && index < titles.length) ? titles[index] : getTitle().toString();
        ActionBarHelper.getGartetorActionBar(this, this.activityHelper, title, true, null);
    }
}
