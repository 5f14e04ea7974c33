package com.milador.musicplayalong;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.sign.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/**
 * The account part's tests: the app runs against the API stand-in, from the launcher on, and
 * each screen is opened with the intent that the screen before it started.
 */
@Config(application = GartetorApplication.class)
public abstract class AccountTestBase extends AppTestBase {
    /** Creates and resumes the activity that the given activity started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = started(Robolectric.buildActivity(expected, intent).setup());
        runDataSync();
        return activity;
    }

    private static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.WeakHashMap<>();

    private static <T extends Activity> T started(ActivityController<T> controller) {
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen comes back to the front, as after the screen it opened closes. */
    protected static void comeBack(Activity activity) {
        controllers.get(activity).pause().stop().restart().start().resume();
        runDataSync();
    }

    /** Back from a screen: it closes and the screen that opened it comes back to the front. */
    protected static void back(Activity screen, Activity opener) {
        screen.finish();
        controllers.get(screen).pause().stop().destroy();
        comeBack(opener);
    }

    protected static <T extends Activity> T launch(Class<T> activity) {
        T started = started(Robolectric.buildActivity(activity, new Intent()).setup());
        runDataSync();
        return started;
    }

    /** The launcher with the introduction already seen: it opens the sign-in screen. */
    protected static LoginActivity startApp() {
        SharedPrefManager.shared().setDisplayIntroduction(false);
        SplashScreen splash = launch(SplashScreen.class);
        return next(splash, LoginActivity.class);
    }

    /**
     * Runs the startup and data sync services that the app asked for, as the system would: they
     * set the models up and load the code lists (the local error messages among them).
     */
    protected static void runDataSync() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            runSyncService(intent);
        }
    }

    /** Signs in with email and password on the sign-in screen; returns it (it opened home). */
    protected static LoginActivity signIn(String email, String password) {
        LoginActivity login = startApp();
        ((RadioButton) login.findViewById(R.id.rb_password)).setChecked(true);
        type(login, R.id.edit_mail, email);
        type(login, R.id.edit_password, password);
        click(login, R.id.btn_login);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** Amy, signed in from the app's start: home, on its "me" tab. */
    protected static GartetorHomeActivity openMeTab() {
        LoginActivity login = signIn("amy@example.com", "amy-pass-1");
        GartetorHomeActivity home = next(login, GartetorHomeActivity.class);
        FragmentTabHost tabs = home.findViewById(android.R.id.tabhost);
        // the tab bar selects the tab as the home screen does for its "account" link
        tabs.setCurrentTab(GartetorHomeActivity.INDEX_MINE);
        waitFor(() -> home.findViewById(R.id.item_setting) != null);
        return home;
    }

    /** Taps an item of the "me" tab and opens the screen it starts. */
    protected static <T extends Activity> T fromMeTab(GartetorHomeActivity home, int item, Class<T> screen) {
        click(home, item);
        return next(home, screen);
    }

    /**
     * Opens one of the app's links (as a notification does) with the screen that the manifest
     * names for it.
     */
    protected static <T extends Activity> T openLink(String link, Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
        android.content.pm.ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no screen for " + link, target);
        org.junit.Assert.assertEquals(screen.getName(), target.activityInfo.name);
        T activity = started(Robolectric.buildActivity(screen, intent).setup());
        runDataSync();
        return activity;
    }

    /** Lays the screen out on a phone-sized window, so that lists make their rows. */
    protected static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    /** The view that shows this text on the screen (laid out first), or null. */
    protected static View findText(Activity activity, String text) {
        layout(activity);
        return findText(activity.getWindow().getDecorView(), text);
    }

    private static View findText(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())
                && v.isShown()) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row (the nearest clickable view) that shows this text. */
    protected static void tapText(Activity activity, String text) {
        View v = findText(activity, text);
        assertNotNull("nothing shows " + text, v);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        assertTrue(v.performClick());
    }

    /** The text of the toast shown last, also of a toast with the app's own view. */
    protected static String lastToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        String text = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (text == null && toast.getView() != null) {
            android.view.View v = toast.getView().findViewById(R.id.tv_toast_msg);
            text = v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText().toString() : null;
        }
        return text;
    }

    /** Taps a button of the dialog shown last (the app's dialogs use android.R.id.button1..3). */
    protected static void clickDialogButton(int buttonId) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.findViewById(buttonId).performClick());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull(v);
        assertTrue(v.performClick());
    }
}
