/*
 * Compares server update times for system reference data against the locally stored times and
 * refreshes each data set whose server time is newer. doCheck reads all stored ApiUpdateTime rows
 * and pairs each server entry with local rows of the same api id. For a newer server time it
 * dispatches on that id to one update routine, and it returns false once any dispatched update
 * fails. Updates run either through a MiladorAPIExecutor with an execution handler or through an
 * ApiWorkerV3 built from an api id and a work. Both count as successful when the returned
 * SystemSet.PackedData has a non-null data list. doCheck does not write times itself;
 * insertOrUpdateTime stores a single time row.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.api.ApiWorkerV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ApiUpdateTime;
import com.milador.musicplayalong.common.appmodel.entity3.SystemSet;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Date;
import java.util.List;

/**
 * 根据api返回数据，依次判断是否需要更新系统基础信息
 */
public class ApiUpdateTimeHelper {
    private ApiUpdateTimeHelper() {
    }

    public static final void insertOrUpdateTime(Context context, ApiUpdateTime time) {
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context.getApplicationContext());
        // A null helper silently skips the write.
        if (dbHelper != null) {
            RuntimeExceptionDao<ApiUpdateTime, String> timeDao = dbHelper.getRuntimeExceptionDao(ApiUpdateTime.class);
            // createOrUpdate inserts the row or updates the existing row that has the same id.
            timeDao.createOrUpdate(time);
        }
    }

    public static final boolean doCheck(Context context, List<ApiUpdateTime> list) {
        boolean allOperationSuccess = true;
        GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context.getApplicationContext());
        RuntimeExceptionDao<ApiUpdateTime, String> updateDao = dbHelper.getRuntimeExceptionDao(ApiUpdateTime.class);
        List<ApiUpdateTime> localList = updateDao.queryForAll();
        // Every server entry is compared with every local row. A server id with no local row
        // triggers no update, so a data set is refreshed only once a time for it is stored
        // locally.
        for (ApiUpdateTime time : list) {
            for (ApiUpdateTime local : localList) {
                String timeId = time.getApiId();
                // The server entry's api id must be non-null, or equals throws
                // NullPointerException.
                if (timeId.equals(local.getApiId())) {
                    Date serverTime = time.getLastTime();
                    // A null time on either side throws NullPointerException.
                    if (serverTime.compareTo(local.getLastTime()) > 0) {
                        // Ids that match none of the branches below leave the flag unchanged.
                        if ("AppErrCode".equals(timeId)) {
                            // Once allOperationSuccess is false, the && short-circuits, so later
                            // outdated sets are not fetched and the flag stays false. For example,
                            // if the AppErrCode update fails, a newer MusicStore entry that comes
                            // after it in the server list is skipped.
                            if (allOperationSuccess && doErrorCodesUpdate(context)) {
                                allOperationSuccess = true;
                            } else {
                                allOperationSuccess = false;
                            }
                        } else if ("MusicStore".equals(timeId)) {
                            if (allOperationSuccess && doMusicStoresUpdate(context)) {
                                allOperationSuccess = true;
                            } else {
                                allOperationSuccess = false;
                            }
                        } else if ("MemberIns".equals(timeId)) {
                            if (allOperationSuccess && doUserInstrumentsUpdate(context)) {
                                allOperationSuccess = true;
                            } else {
                                allOperationSuccess = false;
                            }
                        } else if ("PlayerIns".equals(timeId)) {
                            if (allOperationSuccess && doPlayerInstrumentsUpdate(context)) {
                                allOperationSuccess = true;
                            } else {
                                allOperationSuccess = false;
                            }
                        } else if ("MemberCategory".equals(timeId)) {
                            if (allOperationSuccess && doUserInterestUpdate(context)) {
                                allOperationSuccess = true;
                            } else {
                                allOperationSuccess = false;
                            }
                        } else if ("AutoComplete".equals(timeId)) {
                            if (allOperationSuccess && doAutoSuggestionsUpdate(context)) {
                                allOperationSuccess = true;
                            } else {
                                allOperationSuccess = false;
                            }
                        } else if ("PopularKeywords".equals(timeId)) {
                            if (allOperationSuccess && doPopularKeywordUpdate(context)) {
                                allOperationSuccess = true;
                            } else {
                                allOperationSuccess = false;
                            }
                        }
                    }
                }
            }
        }
        return allOperationSuccess;
    }

    /**
     * Any exception from call, including a failed cast, is printed and counts as failure. Success
     * needs a non-null pack with a non-null data list.
     */
    private static boolean callAndCheck(ApiWorkerV3 worker) {
        boolean success = false;
        SystemSet.PackedData pack = null;
        try {
            pack = (SystemSet.PackedData) worker.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pack != null && pack.getDataList() != null) {
            success = true;
        }
        return success;
    }

    /**
     * Uses the same success rule as callAndCheck, but runs ErrorCodeSetWork through an API
     * executor instead of an ApiWorkerV3.
     */
    private static boolean doErrorCodesUpdate(Context context) {
        boolean success = false;
        MiladorAPIExecutor apiExecutor = ExecutorUtils.apiExecutor(context.getApplicationContext(), R.string.api_sys_error_codes);
        apiExecutor.setExecutionHandler(new ErrorCodeSetWork());
        SystemSet.PackedData pack = null;
        try {
            pack = (SystemSet.PackedData) apiExecutor.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pack != null && pack.getDataList() != null) {
            success = true;
        }
        return success;
    }

    private static boolean doMusicStoresUpdate(Context context) {
        ApiWorkerV3.Builder builder = new ApiWorkerV3.Builder(context);
        builder.setApiId(R.string.api_sys_music_stores).setApiWork(new MusicStoreSetWork());
        ApiWorkerV3 worker = builder.build();
        return callAndCheck(worker);
    }

    private static boolean doUserInstrumentsUpdate(Context context) {
        ApiWorkerV3.Builder builder = new ApiWorkerV3.Builder(context);
        builder.setApiId(R.string.api_sys_user_instruments).setApiWork(new UserInstrumentSetWork());
        ApiWorkerV3 worker = builder.build();
        return callAndCheck(worker);
    }

    private static boolean doPlayerInstrumentsUpdate(Context context) {
        ApiWorkerV3.Builder builder = new ApiWorkerV3.Builder(context);
        builder.setApiId(R.string.api_sys_player_instruments).setApiWork(new PlayerInstrumentSetWork());
        ApiWorkerV3 worker = builder.build();
        return callAndCheck(worker);
    }

    private static boolean doUserInterestUpdate(Context context) {
        ApiWorkerV3.Builder builder = new ApiWorkerV3.Builder(context);
        builder.setApiId(R.string.api_sys_user_interests).setApiWork(new UserInterestSetWork());
        ApiWorkerV3 worker = builder.build();
        return callAndCheck(worker);
    }

    /**
     * Follows the doErrorCodesUpdate pattern, with PoplarKeywordWork as the handler.
     */
    private static boolean doPopularKeywordUpdate(Context context) {
        boolean success = false;
        MiladorAPIExecutor apiExecutor = ExecutorUtils.apiExecutor(context.getApplicationContext(), R.string.api_sys_popular_keywords);
        apiExecutor.setExecutionHandler(new PoplarKeywordWork());
        SystemSet.PackedData pack = null;
        try {
            pack = (SystemSet.PackedData) apiExecutor.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pack != null && pack.getDataList() != null) {
            success = true;
        }
        return success;
    }

    // auto suggestions are not refreshed; always reported as successful
    private static boolean doAutoSuggestionsUpdate(Context context) {
        return true;

    }
}
