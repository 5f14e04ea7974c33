/*
 * Describes one sync task: its DataSyncTaskTable row, an optional finishing listener, and the
 * class used to create its synchronizer. DataBuilder builds the row and buildToTask attaches it to
 * a task. The helper's batch creator later swaps that row for the stored one when the task id
 * already exists.
 */
package com.milador.lib.app.datasync;

import android.content.Context;
import android.support.annotation.NonNull;

import com.milador.lib.model.database.DataSyncTaskTable;
import com.milador.lib.model.entity.DataSyncResult;

import java.util.Date;

public class MiladorDataSyncTask<S> {

    private DataSyncTaskTable data;

    private MiladorDataSyncTaskFinishingListener taskFinishingListener;

    /**
     * synchronizer() instantiates this class through its accessible no-argument constructor.
     */
    private Class<S> synchronizerClass;

    public void setTaskFinishingListener(MiladorDataSyncTaskFinishingListener taskFinishingListener) {
        this.taskFinishingListener = taskFinishingListener;
    }

    public MiladorDataSyncTaskFinishingListener getTaskFinishingListener() {
        return taskFinishingListener;
    }

    public DataSyncTaskTable getData() {
        return data;
    }

    /**
     * Package-private; it is set by DataBuilder.buildToTask and by the helper when a stored row
     * replaces the listener's data.
     */
    @NonNull
    void setData(DataSyncTaskTable data) {
        this.data = data;
    }

    public static final <S> MiladorDataSyncTask<S> obtain() {
        return new MiladorDataSyncTask<>();
    }

    public void setSynchronizerClass(Class<S> synchronizerClass) {
        this.synchronizerClass = synchronizerClass;
    }

    /**
     * Creates a new instance on every call, so no synchronizer instance is shared between calls.
     * Returns null when no class was set, and reflection failures propagate to the caller.
     */
    public S synchronizer() throws IllegalAccessException, InstantiationException {

        return (synchronizerClass != null) ? synchronizerClass.newInstance() : null;
    }

    public interface MiladorDataSyncTaskFinishingListener {

        /**
         * 当数据同步任务结束的时候回调
         *
         * @param context 上下文
         * @param helper  MiladorDataSyncHelper
         * @param result  当前的任务结果 {@link DataSyncResult}
         */
        void onDataSyncFinishing(Context context, MiladorDataSyncHelper helper, DataSyncResult result);
    }

    public static class DataBuilder {

        //1.update time (minute)
        //2.enabled
        //3.serial number
        //4.synchronizer id
        //5.modify time

        private boolean enabled;

        private int taskId;

        private int updateTime;

        private int serialNumber;

        //默认都是没有通知的
        private int notified;

        private long modifyDateTime;

        /**
         * Starts enabled, with id, interval, serial number, notified flag and modify time all
         * zero.
         */
        public DataBuilder() {
            enabled = true;
        }

        public DataBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public DataBuilder setModifyDateTime(long mills) {
            this.modifyDateTime = mills;
            return this;
        }

        public DataBuilder setNotified(int notifed) {
            this.notified = notifed;
            return this;
        }

        public DataBuilder setSerialNumber(int serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public DataBuilder setTaskId(int taskId) {
            this.taskId = taskId;
            return this;
        }

        public DataBuilder setUpdateTime(int updateTime) {
            this.updateTime = updateTime;
            return this;
        }

        public DataSyncTaskTable build() {

            boolean enabled = this.enabled;
            int taskId = this.taskId;
            int serialNumber = this.serialNumber;
            int updateTime = this.updateTime;
            long modifyDateTime = this.modifyDateTime;
            int notified = this.notified;

            DataSyncTaskTable data = new DataSyncTaskTable();

            data.setTaskId(taskId);
            data.setSerialNumber(serialNumber);
            data.setUpdateTime(updateTime);
            data.setEnabled(enabled);
            // A modify time of zero or less becomes a null date, which getDataSynchronizerIds
            // treats as never synced and returns at once.
            data.setModifyDateTime((modifyDateTime > 0) ? new Date(modifyDateTime) : null);
            data.setNotified(notified);

            return data;
        }

        /**
         * A null task is ignored.
         */
        public void buildToTask(MiladorDataSyncTask task) {

            if (task != null) {
                task.setData(build());
            }
        }
    }
}
