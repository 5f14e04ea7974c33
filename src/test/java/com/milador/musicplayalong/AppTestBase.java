/*
 * Sets up what the app's Robolectric tests share. It starts the ApiStandIn `server` once per
 * class, resets it before each test, and after each test tears down the app's process-wide
 * singletons by reflection so that the next test's new Application starts from nothing. Two
 * @Before checks catch preferences or a database that the previous test's background work
 * recreated on its old Application, and replace them. waitFor is how tests wait: it advances the
 * main looper in 10 ms steps against real time until a condition holds or 30 seconds pass.
 * runSyncService and runIntentService run the app's IntentServices on the test thread.
 */
package com.milador.musicplayalong;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.milador.lib.app.ApplicationLifeController;
import com.milador.lib.app.datasync.DataSyncIntentService;
import com.milador.lib.app.datasync.DataSyncStartupService;
import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.model.database.DataSyncDatabaseHelper2;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.CreditTransactionManager;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.file.AsyncFileManager;
import com.milador.musicplayalong.filedownload.SingleDownloadTask;
import com.milador.musicplayalong.service.AppStarupDataLoderService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import server.ApiStandIn;

/**
 * What the app's tests share: the API stand-in, started once for a test class and fresh for each
 * test; the end of the app's process after each test; waiting for the app's background work and
 * running the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * One server serves all the tests of a class; the same object is reset between tests, not
     * replaced.
     */
    protected static ApiStandIn server;

    @BeforeClass
    public static void startServer() {
        server = ApiStandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshServer() {
        server.reset();
    }

    /**
     * A request that the test before left running may have made the preferences again, on its
     * own Application, before this one's start: they are this test's Application's.
     */
    @Before
    public void ownPreferences() throws ReflectiveOperationException {
        // Reads SharedPrefManager's private context field to find out which Application the
        // singleton was made for.
        Field context = SharedPrefManager.class.getDeclaredField("context");
        context.setAccessible(true);
        Application app = RuntimeEnvironment.getApplication();
        // Only a singleton bound to another Application is replaced; one made for this test, or no
        // singleton at all, is left alone.
        if (SharedPrefManager.shared() != null && ((Context) context.get(SharedPrefManager.shared())).getApplicationContext() != app) {
            clear(SharedPrefManager.class, "INSTANCE");
            SharedPrefManager.init(app);
        }
    }

    @After
    public void processEnds() {
        endProcess();
    }

    /**
     * Robolectric makes a new Application, with new files, for every test, while the app keeps
     * process singletons (helpers, databases, models, preferences): this ends them as a process
     * end would, so that the next test starts afresh.
     */
    public static void endProcess() {
        try {
            // a download's threads go on after its files are there (the database, the downloaded
            // list, the finish broadcast): they end with the process, not in the next test's
            Field pool = SingleDownloadTask.class.getDeclaredField("sExecutorService");
            pool.setAccessible(true);
            ThreadPoolExecutor downloads = (ThreadPoolExecutor) pool.get(null);
            // Waits up to 30 seconds for active downloads to finish; after that the teardown goes
            // on even if some threads are still running.
            long end = System.currentTimeMillis() + 30000;
            while (downloads.getActiveCount() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            try {
                ApplicationLifeController.destoryController();
            } catch (IllegalArgumentException e) {
                // an earlier test's Application is gone with its receivers: drop its controller
                clear(ApplicationLifeController.class, "CONTROLLER");
            }
            MiladorDataSyncHelper.destory();
            Field instance = DataSyncDatabaseHelper2.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            DataSyncDatabaseHelper2 helper = (DataSyncDatabaseHelper2) instance.get(null);
            // The usage count is set to 1 right before close, so that this close ends the one
            // remaining use, whatever count the test left behind.
            if (helper != null) {
                Field count = DataSyncDatabaseHelper2.class.getDeclaredField("USAGE_COUNT");
                count.setAccessible(true);
                ((AtomicInteger) count.get(null)).set(1);
                helper.close();
            }
            // closeDatabase also clears OpenHelperManager's shared helper, so the next test opens
            // a new one on its own file.
            closeDatabase();
            AnalyticManager.destory();
            // the models the app's start creates once per process hold that start's context
            CreditTransactionManager.recycle();
            clear(ProductManager.class, "MANAGER");
            clear(AsyncFileManager.class, "MANAGER");
            UsrProductSyncManager sync = UsrProductSyncManager.shared();
            if (sync != null) {
                // the user syncs write what they deliver after their test: they end with the process
                sync.stopUserProductsSync();
                sync.stopUserPlaylistSync();
                sync.stopPlaylistProductsSync();
                Field deliver = UsrProductSyncManager.class.getDeclaredField("deliverService");
                deliver.setAccessible(true);
                ExecutorService deliveries = (ExecutorService) deliver.get(sync);
                // shutdown lets queued deliveries finish but accepts no new ones, and the wait for
                // them is limited to 30 seconds.
                deliveries.shutdown();
                deliveries.awaitTermination(30, TimeUnit.SECONDS);
            }
            // Nulling these static fields makes each singleton be built again for the next test's
            // Application; LocalBroadcastManager is cleared too because it keeps the context and
            // receivers of its first use.
            clear(UsrProductSyncManager.class, "INSTANCE");
            clear(AppModelManager.class, "INSTANCE");
            clear(SharedPrefManager.class, "INSTANCE");
            clear(LocalBroadcastManager.class, "mInstance");
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A user sync that the test before left running may have opened the database again, on its
     * own Application's file, before this one's start: this test opens its own.
     */
    @Before
    public void ownDatabase() throws ReflectiveOperationException {
        Field helper = OpenHelperManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        Field context = SQLiteOpenHelper.class.getDeclaredField("mContext");
        context.setAccessible(true);
        // OpenHelperManager keeps one helper for the whole process; if that helper's context is
        // another Application's, its database file belongs to an earlier test.
        Object open = helper.get(null);
        if (open != null && ((Context) context.get(open)).getApplicationContext() != RuntimeEnvironment.getApplication()) {
            closeDatabase();
        }
    }

    private static void closeDatabase() throws ReflectiveOperationException {
        Field shared = OpenHelperManager.class.getDeclaredField("helper");
        shared.setAccessible(true);
        // OrmLite's OpenHelperManager counts its users in instanceCount; clearing the helper and
        // zeroing the count makes the next getHelper build a fresh one.
        OrmLiteSqliteOpenHelper ormHelper = (OrmLiteSqliteOpenHelper) shared.get(null);
        if (ormHelper != null) {
            ormHelper.close();
            shared.set(null, null);
            Field users = OpenHelperManager.class.getDeclaredField("instanceCount");
            users.setAccessible(true);
            users.setInt(null, 0);
        }
    }

    /**
     * Sets a static field to null, even when it is private.
     */
    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Runs the main looper, its clock going on with the real time, until the condition gives a
     * value other than null or false (the app's requests run on other threads); returns it.
     */
    public static <T> T waitFor(Callable<T> condition) {
        // The deadline is 30 seconds; each turn advances the looper's clock by 10 ms and also
        // sleeps 10 ms of real time, so background threads get to post their results.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                T value = condition.call();
                // Any non-null value except Boolean.FALSE counts as done, so a condition may
                // return the very object it waited for, as CatalogTestSupport.rows does with the
                // adapter.
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs a service the app started, as the system would, when it is the startup, data sync or
     * start-up data service: they set the models up and load the code lists and the member's data.
     */
    protected static void runSyncService(Intent intent) {
        // An intent without a component gets an empty name, which matches no service class.
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        // The startup service is recognised by its action and the others by their component class;
        // anything else gives null and is skipped.
        Class<? extends IntentService> service =
                DataSyncStartupService.ACTION_MILADOR_DATA_SYNC_START.equals(intent.getAction())
                        ? DataSyncStartupService.class
                        : DataSyncIntentService.class.getName().equals(name) ? DataSyncIntentService.class
                        : AppStarupDataLoderService.class.getName().equals(name) ? AppStarupDataLoderService.class : null;
        if (service != null) {
            runIntentService(service, intent);
        }
    }

    /** Runs an IntentService's work for the intent on this thread, as its worker thread would. */
    public static void runIntentService(Class<? extends IntentService> type, Intent intent) {
        try {
            // onHandleIntent is protected in IntentService, so it is called by reflection, and
            // getDeclaredMethod finds it only if the given type itself declares it.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // Only create() is driven, so onStartCommand never queues work, and the service's work
            // runs synchronously in this call.
            handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the work in flight finish (for checks that something did not happen). */
    public static void settle() {
        // Waits 700 ms of real time while still running the main looper, so that posted work and
        // background replies land before a check that something did not happen.
        long end = System.currentTimeMillis() + 700;
        waitFor(() -> System.currentTimeMillis() >= end);
    }
}
