/*
 * Maps a numeric task id to a new synchronizer for the data-sync library, through
 * DataSynchronizerFactory. Each call builds a fresh object, so runs share no state through this
 * factory.
 */
package com.milador.musicplayalong.datasynchronizer;

import com.milador.lib.app.datasync.DataSynchronizerFactory;
import com.milador.lib.app.datasync.MiladorDataSynchronizer;

/**
 * The app's synchronizers by task id: the ids GartetorDataSyncTaskCreator registers, and the two
 * synchronizers with ids of their own that it does not (15 error codes, 16 cached products). The
 * sync service creates a new synchronizer of the same class for every run, through its no-argument
 * constructor, which sets the same id.
 */
public class GartetorDataSynchronizerFactory implements DataSynchronizerFactory {

    @Override
    public MiladorDataSynchronizer getDataSynchronizer(final int taskId) {
        // Ids 4 and 5 have no case here, so they fall to the default like any other unknown id.
        switch (taskId) {
            case 0:
                return new CodeListSynchronizer();
            case 1:
                return new UserProfileSynchronizer();
            case 2:
                return new UserProductSynchronizer();
            case 3:
                return new GartetorTraceSynchronizer();
            case 6:
                return new ReceivingProductsSynchronizer();
            case 7:
                return new FavoredProductsSynchronizer();
            case 8:
                return new SearchSuggestionsSynchronizer();
            case 9:
                return new NotificationCountSynchronizer();
            case 10:
                return new PlaylistSynchronizer();
            case 11:
                return new MissionLogSynchronizer();
            case 12:
                return new ProductNeedUpdateSynchronizer();
            case 13:
                return new AppInitDataSynchronizer();
            case 14:
                return new UserLocationSynchronizer();
            case 15:
                return new ErrorDataCheckSynchronizer();
            case 16:
                return new CachedProductSynchronizer();
            default:
                // Null means this factory has no synchronizer for the id, and callers must handle
                // it.
                return null;
        }
    }
}
