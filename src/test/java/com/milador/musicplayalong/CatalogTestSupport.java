/*
 * Provides static helpers that open catalog screens the way the system would. signedInHome signs
 * Amy in through StartTestSupport, builds home from the resulting intent and runs the services it
 * started. open turns an implicit intent into a screen by resolving it against the manifest.
 * runStartedServices accepts any of the app's IntentServices by class name, a wider set than
 * AppTestBase.runSyncService covers. texts, rows and row read what a screen or a list shows,
 * waiting for lists to fill and laying rows out on demand.
 */
package com.milador.musicplayalong;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milador.lib.app.datasync.DataSyncStartupService;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.sign.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;

/**
 * What the catalog part's tests share: home with Amy signed in, the screen an intent opens (as
 * the system resolves it), and the texts a screen shows.
 */
public final class CatalogTestSupport {

    private CatalogTestSupport() {
    }

    /** Amy signed in through the sign-in screen, home opened, the services the app started run. */
    public static GartetorHomeActivity signedInHome() {
        // The intent that home is built from comes from signing in on the sign-in screen.
        Intent home = StartTestSupport.signInAsAmy(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        GartetorHomeActivity activity = Robolectric.buildActivity(GartetorHomeActivity.class, home).setup().get();
        runStartedServices();
        // what home asks for on its own (permissions) is not what the tests look for
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
        return activity;
    }

    /** Runs the app's own background services it has started (data sync, start-up data), in turn, as the system would. */
    public static void runStartedServices() {
        Intent intent;
        // Services started while another one runs join the queue and are run by this same loop.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> type = null;
            if (DataSyncStartupService.ACTION_MILADOR_DATA_SYNC_START.equals(intent.getAction())) {
                type = DataSyncStartupService.class;
            } else if (intent.getComponent() != null) {
                try {
                    Class<?> named = Class.forName(intent.getComponent().getClassName());
                    // Only IntentService subclasses in com.milador. packages are run; other
                    // services are taken off the queue and dropped.
                    if (IntentService.class.isAssignableFrom(named) && named.getName().startsWith("com.milador.")) {
                        type = named.asSubclass(IntentService.class);
                    }
                } catch (ClassNotFoundException e) {
                    // A component naming a class that is not on the classpath is skipped like any
                    // other unknown service.
                    type = null;
                }
            }
            if (type == null) {
                continue;
            }
            AppTestBase.runIntentService(type, intent);
        }
    }

    /** The screen the activity started last, opened as the system would (links through the manifest). */
    public static <T extends Activity> T openNext(Activity from, Class<T> expected) {
        return open(StartTestSupport.nextStarted(from), expected);
    }

    public static <T extends Activity> T open(Intent intent, Class<T> expected) {
        if (intent.getComponent() == null) {
            // The package is pinned so that only this app's screens are considered; the resolved
            // class is set on a copy, which leaves the caller's intent as it was.
            Intent query = new Intent(intent).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(query, 0);
            assertNotNull("nothing opens " + intent, info);
            intent = new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        // Explicit intents skip resolution and are checked against the expected screen as they
        // are.
        StartTestSupport.assertStarts(expected, intent);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The texts shown under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, which is not visited; the walk is
        // depth-first, so texts come in layout order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out of the result.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** A list's adapter once it holds at least the given number of rows. */
    public static RecyclerView.Adapter<?> rows(final RecyclerView list, final int atLeast) {
        // Returns null until the adapter exists and has enough items, which waitFor takes as not
        // ready; the adapter itself then ends the wait.
        return AppTestBase.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= atLeast ? list.getAdapter() : null);
    }

    /** Lays out and returns the row at an adapter position (scrolling to it). */
    public static View row(RecyclerView list, int position) {
        // scrollToPosition only records the target, and the measure and layout that follow make
        // RecyclerView bind the row within the list's current size.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A null holder means the row was not bound within the list's current bounds.
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }
}
