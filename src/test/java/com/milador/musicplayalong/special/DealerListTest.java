/*
 * Tests the dealer list opened from the third banner of the home feature page. It gives
 * Robolectric a location permission and a fixed network location, so the list's header should name
 * the nearest city. It then waits for the paged list to load its first page and the page that
 * follows it. Rows are read through CatalogTestSupport helpers that lay out and return item views
 * and their texts.
 */
package com.milador.musicplayalong.special;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;

import com.milador.musicplayalong.AppTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.home.GartetorHomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

import static com.milador.musicplayalong.CatalogTestSupport.openNext;
import static com.milador.musicplayalong.CatalogTestSupport.row;
import static com.milador.musicplayalong.CatalogTestSupport.rows;
import static com.milador.musicplayalong.CatalogTestSupport.signedInHome;
import static com.milador.musicplayalong.CatalogTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: the dealers banner of the feature page opens the dealers near the user's location, and
 * the list pages on.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class DealerListTest extends AppTestBase {

    @Test
    public void dealersNearTheUserPageOn() {
        // the user is in Taipei
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLocations = shadowOf(locations);
        // The network provider is enabled and given a last known fix. These coordinates decide
        // which city the header and dealers come from.
        shadowLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(25.05);
        here.setLongitude(121.55);
        shadowLocations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        GartetorHomeActivity home = signedInHome();
        RecyclerView feature = (RecyclerView) home.findViewById(R.id.list_view);
        rows(feature, 1);
        RecyclerView banners = (RecyclerView) row(feature, 0).findViewById(R.id.banner_list_view);
        rows(banners, 3);
        // The third banner row carries the dealers entry, and its touch_view receives the click.
        row(banners, 2).findViewById(R.id.touch_view).performClick();
        DealerListActivity dealers = openNext(home, DealerListActivity.class);

        // header (Taipei, the nearest city), the first page of its dealers, a page loader, footer;
        // the loader then brings the last Taipei dealer
        final RecyclerView list = (RecyclerView) dealers.findViewById(R.id.list_view);
        // waitFor keeps polling while the lambda returns null and stops on true. Three rows mean
        // that at least the header and the first dealers have arrived.
        waitFor(() -> list.getAdapter().getItemCount() >= 3 ? true : null);
        assertTrue(texts(row(list, 0)).contains("Taipei"));
        assertEquals("Harmony Music", texts(row(list, 1)).get(0));
        // Done once the list has six rows and row 4 no longer has view type 1, that is, once the
        // loaded dealer has taken the loader's place.
        waitFor(() -> list.getAdapter().getItemCount() == 6 && list.getAdapter().getItemViewType(4) != 1 ? true : null);
        row(list, 4);
        List<String> last = texts(row(list, 4));
        // The row's texts are passed as the failure message, so a wrong order shows what was
        // actually there.
        assertEquals(last.toString(), "Riverside Music", last.get(0));
        // The last row holds the phone text that is checked here.
        assertTrue(texts(row(list, 5)).toString(), texts(row(list, 5)).get(0).contains("02-0000-0000"));
    }
}
