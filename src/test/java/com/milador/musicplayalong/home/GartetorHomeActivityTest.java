/*
 * Tests the signed-in home screen: its four tabs and the action bar title, the action bar buttons,
 * the sign-in prompt once the token is gone, the deep links it resolves and the restart broadcast.
 * Each test opens home through open(), which records the controller so the After method can
 * destroy it, and every test starts from the intent that signIn builds before it. The restart test
 * swaps the JVM security manager for a moment so that the process exit it expects becomes an
 * exception the test can catch.
 */
package com.milador.musicplayalong.home;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.milador.musicplayalong.AppTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.SplashScreen;
import com.milador.musicplayalong.StartTestSupport;
import com.milador.musicplayalong.notification.NotificationCenterActivity;
import com.milador.musicplayalong.product.ProductDetailActivityV3;
import com.milador.musicplayalong.product.ProductListActivity;
import com.milador.musicplayalong.search.SearchActivityV3;
import com.milador.musicplayalong.sign.LoginActivity;
import com.milador.musicplayalong.special.FeatureMainFragment;
import com.milador.musicplayalong.store.StoreMainFragment;
import com.milador.musicplayalong.user.MineMainFragmentV3;
import com.milador.musicplayalong.user.MyProductListFragment;
import com.milador.musicplayalong.user.UserHomeActivityV3;
import com.milador.musicplayalong.web.SimpleWebActivityV4;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;

import static com.milador.musicplayalong.StartTestSupport.assertStarts;
import static com.milador.musicplayalong.StartTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2, home: the four tabs, the action bar, deep links and the restart action.
 */
public class GartetorHomeActivityTest extends AppTestBase {
    /**
     * The intent that StartTestSupport.signInAsAmy returns; every home in these tests is opened
     * from it or from a copy of it.
     */
    private Intent homeIntent;
    /**
     * Every controller that open() builds, so closeHome can take each one through its lifecycle
     * even when a test fails partway.
     */
    private final java.util.List<ActivityController<GartetorHomeActivity>> opened = new java.util.ArrayList<>();

    @Before
    public void signIn() {
        // Runs before each test, so every test starts signed in with a fresh home intent.
        homeIntent = StartTestSupport.signInAsAmy(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /** Home registers app-wide receivers until it is destroyed, as on a device. */
    @org.junit.After
    public void closeHome() {
        for (ActivityController<GartetorHomeActivity> controller : opened) {
            // Calls pause, stop and then destroy in lifecycle order, so the teardown code runs as
            // it would on a device.
            controller.pause().stop().destroy();
        }
    }

    private ActivityController<GartetorHomeActivity> open(Intent intent) {
        // setup() drives the activity through create, start and resume, so its views and action
        // bar exist once this returns.
        ActivityController<GartetorHomeActivity> controller = Robolectric.buildActivity(GartetorHomeActivity.class, intent).setup();
        opened.add(controller);
        return controller;
    }

    @Test
    public void tabsSwitchAndTheActionBarOpensSearchNotificationsAndSignIn() {
        ActivityController<GartetorHomeActivity> controller = open(homeIntent);
        GartetorHomeActivity home = controller.get();
        FragmentTabHost tabs = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
        TextView title = (TextView) home.getActionBar().getCustomView().findViewById(android.R.id.text1);
        Class<?>[] fragments = {FeatureMainFragment.class, StoreMainFragment.class, MyProductListFragment.class, MineMainFragmentV3.class};
        int[] titles = {R.string.home_tabtag_special, R.string.home_tabtag_store, R.string.home_tabtag_myproduct, R.string.home_tabtag_mine};
        // Steps from the last tab down to the first, so each switch moves away from the tab that
        // was just checked.
        for (int i = 3; i >= 0; i--) {
            tabs.setCurrentTab(i);
            // Running the main looper lets the pending fragment transaction finish before the
            // fragment is looked up by the tab's tag.
            ShadowLooper.idleMainLooper();
            assertTrue(fragments[i].isInstance(home.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag())));
            assertEquals(home.getString(titles[i]), title.getText().toString());
        }

        View bar = home.getActionBar().getCustomView();
        // The action bar areas are containers, so the click goes to the first view inside each
        // one.
        clickFirstChild(bar, R.id.gartetor_actbar_home);
        assertStarts(NotificationCenterActivity.class, nextStarted(home));
        clickFirstChild(bar, R.id.gartetor_action_right);
        assertStarts(SearchActivityV3.class, nextStarted(home));

        // signed out elsewhere: coming back to home asks to sign in
        SharedPrefManager.shared().setTokenId(null);
        // Pausing and resuming runs home's resume path again, now with no token stored.
        controller.pause().resume();
        assertStarts(LoginActivity.class, nextStarted(home));
        // Home finishes itself as well as starting the sign-in screen.
        assertTrue(home.isFinishing());
    }

    private static void clickFirstChild(View bar, int areaId) {
        // The area must be a ViewGroup with at least one child, or this cast or getChildAt(0)
        // fails.
        android.view.ViewGroup area = (android.view.ViewGroup) bar.findViewById(areaId);
        area.getChildAt(0).performClick();
    }

    @Test
    public void deepLinksOpenTheScreensTheyName() {
        // A copy of the home intent keeps its extras and adds only the library link.
        Intent library = new Intent(homeIntent).setData(Uri.parse("gartetor://musicapp.example/home/library"));
        GartetorHomeActivity home = open(library).get();
        FragmentTabHost tabs = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
        // The library path selects the my-products tab rather than opening another screen.
        assertEquals(GartetorHomeActivity.INDEX_MY_PRODUCTS, tabs.getCurrentTab());

        Context context = RuntimeEnvironment.getApplication();
        // The links below are only resolved against the manifest; nothing is started.
        assertOpens(GartetorHomeActivity.class, "gartetor://musicapp.example/home/store");
        assertOpens(ProductDetailActivityV3.class, context.getString(R.string.scheme_product_detail, "101"));
        assertOpens(ProductDetailActivityV3.class, context.getString(R.string.scheme_package_detail, "201"));
        assertOpens(ProductListActivity.class, context.getString(R.string.scheme_section_product_list, "S1"));
        assertOpens(SearchActivityV3.class, context.getString(R.string.scheme_search, "piano", "3"));
        assertOpens(SimpleWebActivityV4.class, context.getString(R.string.scheme_redeem, "CREDIT20"));
        assertOpens(UserHomeActivityV3.class, context.getString(R.string.scheme_user_home, "100003"));
    }

    private static void assertOpens(Class<?> screen, String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Setting the package limits resolution to this app's own activities.
        view.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // The link is the assertion message, so a failure names the link that did not resolve.
        assertNotNull(link, info);
        assertEquals(link, screen.getName(), info.activityInfo.name);
    }

    @Test
    public void restartSchedulesTheLauncherAndEnds() {
        GartetorHomeActivity home = open(homeIntent).get();
        // The previous manager is kept so the finally block can restore it.
        SecurityManager before = System.getSecurityManager();
        // This manager allows every permission but turns System.exit into a SecurityException that
        // carries the status, so the restart cannot end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("com.milador.musicplayalong.action.RESTART_APP"));
            // Running the looper delivers the local broadcast; its receiver is expected to reach
            // System.exit inside this call.
            ShadowLooper.idleMainLooper();
            fail("the restart ends the process");
        } catch (SecurityException e) {
            // An exit status of 0 shows the exit came from the restart path.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored even when an assertion fails, so later tests exit normally.
            System.setSecurityManager(before);
        }
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        Intent launcher = null;
        // Looks for an alarm whose PendingIntent starts an activity; if several match, the last
        // one wins.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).isActivityIntent()) {
                launcher = shadowOf(alarm.operation).getSavedIntent();
            }
        }
        // an alarm already due is delivered at once, which starts the launcher
        for (Intent started; launcher == null && (started = shadowOf(home).getNextStartedActivity()) != null; ) {
            // Other started activities are skipped until SplashScreen turns up or the queue runs
            // out.
            if (started.getComponent() != null && SplashScreen.class.getName().equals(started.getComponent().getClassName())) {
                launcher = started;
            }
        }
        assertNotNull(launcher);
        assertStarts(SplashScreen.class, launcher);
    }
}
