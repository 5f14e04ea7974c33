package com.milador.lib.app.datasync;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.milador.lib.app.ApplicationLifeController;
import com.milador.lib.model.database.DataSyncDatabaseHelper2;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application, with new files, for every test, while the app's helpers
 * are process singletons: this ends them as a process end would, so the next test starts afresh.
 */
public final class SyncTestSupport {

    private SyncTestSupport() {
    }

    public static void endProcess(Context context) {
        ApplicationLifeController.destoryController();
        MiladorDataSyncHelper.destory();
        try {
            Field instance = DataSyncDatabaseHelper2.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            DataSyncDatabaseHelper2 helper = (DataSyncDatabaseHelper2) instance.get(null);
            if (helper != null) {
                Field count = DataSyncDatabaseHelper2.class.getDeclaredField("USAGE_COUNT");
                count.setAccessible(true);
                ((java.util.concurrent.atomic.AtomicInteger) count.get(null)).set(1);
                helper.close();
            }
            Field shared = OpenHelperManager.class.getDeclaredField("helper");
            shared.setAccessible(true);
            OrmLiteSqliteOpenHelper ormHelper = (OrmLiteSqliteOpenHelper) shared.get(null);
            if (ormHelper != null) {
                ormHelper.close();
                shared.set(null, null);
                Field users = OpenHelperManager.class.getDeclaredField("instanceCount");
                users.setAccessible(true);
                users.setInt(null, 0);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
