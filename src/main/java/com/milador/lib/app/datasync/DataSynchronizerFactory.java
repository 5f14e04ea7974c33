/*
 * Supplies the data synchronizer to use for a given task id.
 */
package com.milador.lib.app.datasync;

public interface DataSynchronizerFactory {

    MiladorDataSynchronizer getDataSynchronizer(final int taskId);
}
