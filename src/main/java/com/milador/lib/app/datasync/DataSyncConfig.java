/*
 * Holds the listener that sets up sync tasks and the map of tasks keyed by id. The public Builder
 * only sets the listener, and the task map is filled through the package-private setter.
 */
package com.milador.lib.app.datasync;

import java.util.Map;

public final class DataSyncConfig {
    private DataSyncTaskSetupListener taskSetupListener;
    private Map<Integer, MiladorDataSyncTask> tasks;

    DataSyncTaskSetupListener getTaskSetupListener() {
        return taskSetupListener;
    }

    public void setTaskSetupListener(DataSyncTaskSetupListener taskSetupListener) {
        this.taskSetupListener = taskSetupListener;
    }

    public Map<Integer, MiladorDataSyncTask> getTasks() {
        return tasks;
    }

    void setTasks(Map<Integer, MiladorDataSyncTask> tasks) {
        this.tasks = tasks;
    }

    private DataSyncConfig() {}

    public static class Builder {
        private DataSyncTaskSetupListener taskSetupListener;

        public Builder() {}

        public Builder setTaskSetupListener(DataSyncTaskSetupListener taskSetupListener) {
            this.taskSetupListener = taskSetupListener;
            return this;
        }

        public DataSyncConfig build() {
            DataSyncTaskSetupListener taskSetupListener = this.taskSetupListener;
            DataSyncConfig config = new DataSyncConfig();
            config.setTaskSetupListener(taskSetupListener);
            // Clearing the builder's field means a second build() on the same builder returns a
            // config with a null listener unless setTaskSetupListener is called again.
            this.taskSetupListener = null;
            return config;
        }
    }

}
