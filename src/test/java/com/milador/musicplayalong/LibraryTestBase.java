/*
 * Base for library tests that drive the real screens in Robolectric against the test server,
 * beginning at the sign-in screen. Before each test it puts the device on Wi-Fi and uses
 * reflection to point the process-wide DBManager and MySongDataManager singletons at this test's
 * database and preferences. signIn signs in, then runDataSync runs every service the app queued,
 * keeping one DownloadService for the whole test. post sends requests as another device would, and
 * rows, row and texts read what list rows show.
 */
package com.milador.musicplayalong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milador.musicplayalong.db.DBManager;
import com.milador.musicplayalong.filedownload.DownloadService;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.manager.MySongDataManager;
import com.milador.musicplayalong.sign.LoginActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library part's tests: the app runs against the API stand-in from the sign-in screen on,
 * signed in as Amy (seed.json: owns 101, favours 102, 30 credits).
 */
// a tall screen, so that every row of the lists these tests look at is laid out
@Config(application = GartetorApplication.class, qualifiers = "w360dp-h2000dp")
public abstract class LibraryTestBase extends AppTestBase {
    /**
     * Id of the member the tests sign in as.
     */
    protected static final String AMY = "100001";

    /** The download service the app started in this test, once it has started one. */
    protected ServiceController<DownloadService> downloads;
    /**
     * Start id for the next startCommand. It is pre-incremented, so the first command gets 1 and
     * each later one a new id, as the system numbers a service's starts.
     */
    private int downloadCommands;

    @Before
    public void freshProcess() throws ReflectiveOperationException {
        // the device is on Wi-Fi, so downloads start without the mobile-data notice
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Robolectric makes a new Application for every test, while these managers are process
        // singletons built once: they get this test's database helper and preferences.
        DBManager db = DBManager.Holder.getInstance();
        set(db, "mGartetorDBHelper", com.milador.musicplayalong.common.appmodel.GartetorDBHelper.getDatabaseHelper(RuntimeEnvironment.getApplication()));
        set(db, "mSharedPrefManager", SharedPrefManager.shared(RuntimeEnvironment.getApplication()));
        set(db, "mDownloadEntities", com.milador.musicplayalong.common.appmodel.GartetorDBHelper.getDatabaseHelper(RuntimeEnvironment.getApplication()).getDownloadEntityDao());
        set(MySongDataManager.Holder.getInstance(), "mPrefManager", SharedPrefManager.shared(RuntimeEnvironment.getApplication()));
    }

    /**
     * getDeclaredField looks only at the target's own class, not its superclasses, so a field the
     * singleton inherits is not found; setAccessible lets private fields be written.
     */
    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Signs in as Amy on the sign-in screen and runs the data sync the app's start asked for;
     * returns the intent for home that the sign-in screen started.
     */
    protected Intent signIn() {
        // signInAsAmy returns once home's intent is started; the services the sign-in queued stay
        // pending until runDataSync drains them.
        Intent home = StartTestSupport.signInAsAmy(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        runDataSync();
        return home;
    }

    /** Signs in and opens home with the intent the sign-in screen started. */
    protected GartetorHomeActivity signInAndOpenHome() {
        // setup() takes home through create, start and resume, and it does so only after
        // runDataSync has already run.
        return Robolectric.buildActivity(GartetorHomeActivity.class, signIn()).setup().get();
    }

    /**
     * A request to the server as the signed-in member, as another of the member's devices would
     * send it; returns the reply's data.
     */
    protected static JsonElement post(String path, String json) {
        // Uses the token stored in preferences, so it must follow signIn to act as the signed-in
        // member.
        return post(SharedPrefManager.shared().getTokenId(), path, json);
    }

    /** A request to the server as the member whose token is given. */
    protected static JsonElement post(String token, String path, String json) {
        try {
            // The path is appended to server.url() as is; ApiRequestTest's server.url() +
            // "files/zip/101.zip" shows the base ending in a slash, so paths go without a leading
            // one.
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("AccessToken", token);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                JsonObject reply = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // A status other than "0" fails the test with the whole reply as the message; an
                // HTTP error code makes getInputStream throw, which lands in the IOException
                // branch.
                assertEquals(reply.toString(), "0", reply.get("status").getAsString());
                // Gson gives JsonNull when the reply has "data":null, and Java null when it has no
                // data member at all.
                return reply.get("data");
            }
        } catch (IOException e) {
            // Connection and read failures become test failures, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the services the app started, as the system would run them: the models the app loads
     * at start, the data sync (the member's profile, products and playlists) and the downloads
     * (one DownloadService for the test).
     */
    protected void runDataSync() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // getNextStartedService removes each intent it returns, and services started while one
        // runs are queued behind it, so the loop continues until the queue is empty.
        while ((intent = app.getNextStartedService()) != null) {
            // An intent without a component, such as one naming only an action, gets the empty
            // name and goes to runSyncService.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (DownloadService.class.getName().equals(name)) {
                // Built and created once, on the first download intent; later intents reach the
                // same instance, so its state carries over between commands.
                if (downloads == null) {
                    downloads = Robolectric.buildService(DownloadService.class).create();
                }
                // withIntent sets the intent this command receives; 0 is the flags argument.
                downloads.withIntent(intent).startCommand(0, ++downloadCommands);
                continue;
            }
            // Every other started service goes to runSyncService, whether it names a component or
            // not.
            runSyncService(intent);
        }
    }

    /** Creates and resumes the activity that the given one started last. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // peekNextStartedActivity leaves the intent queued while waiting; getNextStartedActivity
        // then takes it off, so the next call sees the one after.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A different started activity fails here, naming both classes.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The texts each row shows. */
    protected static List<List<String>> rows(RecyclerView list) {
        List<List<String>> rows = new ArrayList<>();
        // getChildCount counts only the rows the RecyclerView has laid out, which is why the class
        // asks for a tall screen; rows outside the laid-out area are missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** The row that shows the title. */
    protected static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        // The failure lists every row's texts, to show what was there.
        throw new AssertionError("no row " + title + " in " + rows(list));
    }

    /**
     * Collects the texts of v and its descendants, depth first in child order. A TextView counts
     * only when isShown, which needs it and all its ancestors visible. Buttons and EditTexts are
     * TextViews and are included; a hidden group's children are still visited but fail isShown.
     */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
