/*
 * Collects the sync task rows that a subclass prepares in onPrepareTasks. putTask and removeTask
 * edit a map keyed by task id, and getTasks reads it. Each removed row is also kept in a separate
 * list, which getRemovedTasks returns in removal order.
 */
package com.milador.lib.app.datasync;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.util.SparseArray;

import com.milador.lib.model.database.DataSyncTaskTable;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSyncTaskCreator {

    private SimpleArrayMap<Integer, DataSyncTaskTable> taskMap;
    /**
     * Keys are consecutive indexes starting at 0, not task ids.
     */
    private SparseArray<DataSyncTaskTable> removedTasks;

    protected DataSyncTaskCreator(){

        taskMap = new SimpleArrayMap<>();
        removedTasks = new SparseArray<>();
    }

    public abstract void onPrepareTasks(Context context);


    public List<DataSyncTaskTable> getTasks(){

        ArrayList<DataSyncTaskTable> tasks = new ArrayList<>();

        int length = taskMap.size();

        // Tasks are returned in the map's index order, not in the order they were put.
        for(int i = 0; i < length; i++){

            tasks.add(taskMap.get(taskMap.keyAt(i)));
        }
        return tasks;
    }

    public boolean putTask(DataSyncTaskTable task){

        if(task != null){

            // A task whose id is already present replaces the earlier entry. A null task is
            // rejected with false.
            if(taskMap.containsKey(task.getTaskId())){

                taskMap.remove(task.getTaskId());
            }
            taskMap.put(task.getTaskId(), task);
            return true;
        }

        return false;
    }

    public boolean taskExists(int taskId){

        return taskMap.containsKey(taskId);
    }

    public DataSyncTaskTable removeTask(int taskId){

        if(taskMap.containsKey(taskId)){

            DataSyncTaskTable task = taskMap.remove(taskId);
            // The new key is the current size. For example, removing task 5 and then task 3 stores
            // key 0 for task 5 and key 1 for task 3. Removing an id again after re-adding it
            // records a second entry.
            int index = removedTasks.size();
            removedTasks.append(index, task);

            return task;
        }

        return null;
    }

    public List<DataSyncTaskTable> getRemovedTasks(){

        ArrayList<DataSyncTaskTable> tasks = new ArrayList<>();

        int length = removedTasks.size();

        for(int i = 0; i < length; i++){

            // Because the keys run 0, 1, 2 and so on, this returns the tasks in the order they
            // were removed.
            tasks.add(removedTasks.get(removedTasks.keyAt(i)));
        }
        return tasks;
    }
}
