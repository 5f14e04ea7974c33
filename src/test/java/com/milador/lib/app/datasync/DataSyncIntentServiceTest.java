/*
 * Drives the app's data sync end to end under Robolectric. A test first brings an activity to the
 * front, or hands a sync intent or an alarm broadcast to the app. runSyncServices then runs each
 * service the app started on the test thread, sending startup intents to DataSyncStartupService
 * and sync intents to DataSyncIntentService. The test reads outcomes from the SYNCHRONIZER_DONE
 * broadcasts that ShadowApplication records, and reads task state from the sync task table through
 * MiladorDataSyncHelper's DAO. Each test gets a new Application and a reset server from
 * AppTestBase.
 */
package com.milador.lib.app.datasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.milador.lib.model.database.DataSyncTaskTable;
import com.milador.lib.model.entity.DataSyncResult;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.AppTestBase;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.analytic.Trace;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Data sync as the app runs it: the app's start and an activity coming to the front start the
 * sync service, which runs the synchronizer registered for each due or notified task and
 * broadcasts SYNCHRONIZER_DONE with the result.
 */
@Config(application = GartetorApplication.class)
public class DataSyncIntentServiceTest extends AppTestBase {

    /**
     * The Application Robolectric made for the current test; it is taken again before each test
     * because every test gets a new instance.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void appComingToFrontSyncsCodeListsAndBroadcastsResult() {
        // Setting an activity up is what makes the app ask for its sync services, but nothing of
        // theirs runs until runSyncServices takes them off the queue.
        Robolectric.buildActivity(Activity.class).setup();

        runSyncServices();

        // Task 0 broadcasts its result under its own id, so resultOf(0) finds the latest
        // SYNCHRONIZER_DONE broadcast carrying result id 0.
        DataSyncResult codes = resultOf(0);
        assertNotNull("no result for the code-list task", codes);
        assertTrue(codes.isSuccess());
        // the server's error messages are now the app's local error table
        assertEquals("Wrong password.", errorMessage(20000016));
        // The code-list sync also writes the MusicStore table, so the row count checks that the
        // reply was stored and not only fetched.
        List<MusicStore> stores = GartetorDBHelper.getDatabaseHelper(app).getMusicStoreDao().queryForAll();
        assertEquals(2, stores.size());
        // the code lists are fetched once: the task turns itself off and hands on to app init
        assertFalse(task(0).isEnabled());
        assertTrue(task(13).isEnabled());
    }

    @Test
    public void notifiedTaskRunsOnceWithItsSynchronizer() {
        Robolectric.buildActivity(Activity.class).setup();
        runSyncServices();

        // runSyncServices has already drained the startup intents, so the intent this notice
        // queues is the next sync service the test reads.
        assertTrue(MiladorDataSyncHelper.notifySynchronizer(app, 13));
        // a second notice while the first waits does nothing
        assertFalse(MiladorDataSyncHelper.notifySynchronizer(app, 13));
        // The notice arrives only as a started service intent with ACTION_SYNC_ID and the task id
        // as an extra; nothing runs until runSync hands it to the service.
        Intent sync = nextSyncServiceIntent();
        assertEquals(MiladorDataSyncHelper.ACTION_SYNC_ID, sync.getAction());
        assertEquals(13, sync.getIntExtra(DataSyncIntentService.DATA_TASK_ID, -1));

        runSync(sync);

        assertTrue(resultOf(13).isSuccess());
        // The app-init task stores this value in the preferences, so the check shows that the
        // synchronizer itself ran and not only that a result was broadcast.
        assertEquals("3.9.0", SharedPrefManager.shared().getTheAppLastVersion());
        // Running the task clears the notified flag that the first notice set.
        assertFalse(task(13).isNotified());
    }

    @Test
    public void taskWaitsWhileAppIsInBackground() {
        // No activity is set up in this test, so the sync intent for task 0 is handled while the
        // app has nothing in front.
        Intent sync = new Intent(app, DataSyncIntentService.class).setAction(MiladorDataSyncHelper.ACTION_SYNC_ID)
                .putExtra(DataSyncIntentService.DATA_TASK_ID, 0);

        runSync(sync);

        // Here the failure is broadcast under result id -2 and not under the task id 0, so
        // resultOf(0) would find nothing.
        DataSyncResult result = resultOf(-2);
        assertNotNull(result);
        assertFalse(result.isSuccess());
        // The code lists were not loaded, so error 20000016 has no local message yet.
        assertNull(errorMessage(20000016));
        // The task stays notified, which keeps it pending for when an activity comes to the front.
        assertTrue(task(0).isNotified());
    }

    @Test
    public void alarmRunsTheTasksOfItsPeriodOnceThePeriodHasPassed() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        runSyncServices();
        // A one-element array lets the anonymous listener, which may only capture effectively
        // final locals, hand back the result of persisting the trace.
        final Integer[] logged = new Integer[1];
        // Stores one product-view trace locally so that task 3 has something to send; persisting
        // completes through the listener, so the test waits for it below.
        AppModelManager.shared().persistGartetorTrace(new Trace().type(Trace.TYPE_PRODUCT).action(Trace.ACT_VIEW).value("101"),
                new TaskResultListener<Integer>() {
                    @Override
                    public void onCompleted(String taskId, Integer result) {
                        logged[0] = result;
                    }

                    @Override
                    public void onException(MusicPlayAlongTask<Integer> task, MusicPlayAlongManager manager, Throwable e) {
                        throw new AssertionError(e);
                    }
                });
        // waitFor treats null as not ready, so this returns once the listener has stored a result.
        waitFor(() -> logged[0] != null);

        // the trace task (every 30 minutes) last ran 10 minutes ago: the alarm passes it by
        setLastRun(3, 10);
        // The 30-minute alarm reaches its receiver only when the main looper is idled; the test
        // expects no sync for task 3 because its last run is only 10 minutes old.
        app.sendBroadcast(new Intent(MiladorDataSyncHelper.ACTION_30_MINS));
        shadowOf(Looper.getMainLooper()).idle();
        runSyncServices();
        assertNull(resultOf(3));

        // 31 minutes is past the 30-minute period, so this alarm should start the trace task.
        setLastRun(3, 31);
        app.sendBroadcast(new Intent(MiladorDataSyncHelper.ACTION_30_MINS));
        shadowOf(Looper.getMainLooper()).idle();
        runSyncServices();
        assertTrue(resultOf(3).isSuccess());
        // The server's state is locked while read because other threads may update it; one row in
        // traces shows the stored trace was sent exactly once.
        synchronized (server.state()) {
            assertEquals(1, server.state().table("traces").size());
        }
    }

    /**
     * Back-dates a task's last run by rewriting its modify time, which the alarm check compares
     * with the task's period; for example, minutesAgo 31 gives now minus 31 * 60 * 1000 =
     * 1,860,000 ms, and the long literal keeps that product in long arithmetic.
     */
    private void setLastRun(int taskId, int minutesAgo) {
        DataSyncTaskTable row = task(taskId);
        row.setModifyDateTime(new Date(System.currentTimeMillis() - minutesAgo * 60 * 1000L));
        MiladorDataSyncHelper.getInstance().getDao(app).update(row);
    }

    /** Runs the started sync services in turn, as the system would. */
    private void runSyncServices() {
        Intent intent;
        // The loop runs until no sync service is left, so services started while another one runs
        // are run too, in order.
        while ((intent = nextSyncServiceIntent()) != null) {
            if (DataSyncStartupService.ACTION_MILADOR_DATA_SYNC_START.equals(intent.getAction())) {
                // The startup service is built and created through Robolectric, and its
                // onHandleIntent is called here on the test thread, as IntentService's worker
                // thread would call it.
                DataSyncStartupService startup = Robolectric.buildService(DataSyncStartupService.class, intent).create().get();
                startup.onHandleIntent(intent);
            } else {
                runSync(intent);
            }
        }
    }

    private static void runSync(Intent intent) {
        Robolectric.buildService(DataSyncIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Started services that are neither the startup action nor DataSyncIntentService are taken off
     * the queue and dropped, not kept for later.
     */
    private Intent nextSyncServiceIntent() {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            boolean startup = DataSyncStartupService.ACTION_MILADOR_DATA_SYNC_START.equals(intent.getAction());
            boolean sync = intent.getComponent() != null
                    && DataSyncIntentService.class.getName().equals(intent.getComponent().getClassName());
            if (startup || sync) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Reads the task's row from the database on every call, so it sees what the services have
     * written since.
     */
    private DataSyncTaskTable task(int id) {
        return MiladorDataSyncHelper.getInstance().getDao(app).queryForId(id);
    }

    /**
     * Turns the checked SQLException into an AssertionError so that tests can call this inline.
     */
    private String errorMessage(int code) {
        try {
            return ErrorUtils.getErrorMessageByErrorCode(app, code);
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Collects every SYNCHRONIZER_DONE broadcast with this result id and returns the latest one's
     * result, or null if there is none; the Integer.MIN_VALUE default keeps intents without the
     * extra from matching the ids used here.
     */
    private DataSyncResult resultOf(int resultId) {
        List<Intent> done = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (DataSyncIntentService.ACTION_SYNCHRONIZER_DONE.equals(i.getAction())
                    && i.getIntExtra(DataSyncIntentService.DATA_RESULT_ID, Integer.MIN_VALUE) == resultId) {
                done.add(i);
            }
        }
        // The broadcast history grows over the whole test, so taking the last match reports the
        // most recent run of that task.
        return done.isEmpty() ? null : (DataSyncResult) done.get(done.size() - 1).getParcelableExtra("data_sync_result");
    }
}
