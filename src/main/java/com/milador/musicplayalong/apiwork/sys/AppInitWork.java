/*
 * Handles the app-init API call: preExecute sets the response type and sends the store id, and
 * onExecuted applies the parsed AppInitData to local state. It saves the country name and the
 * server's unread count in SharedPrefManager. It compares the store's app version with the
 * installed one, then either adds the app-update notification, raising the unread count if that
 * notification is unread, or deletes it. It then stores the store URL and latest version, passes
 * the update-time list to ApiUpdateTimeHelper, and starts local work for Exam and ExamLevel
 * entries.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ApiUpdateTime;
import com.milador.musicplayalong.common.appmodel.entity3.AppInitData;
import com.milador.musicplayalong.common.appmodel.entity3.AppStore;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorNotification;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class AppInitWork implements
        ModelExecutionHandler<MiladorAPIExecutor, PackedData<AppInitData>, AppInitData>{
    /**
     * Store identifier sent as the AppStoreID request parameter; set once by the constructor.
     */
    private String appStoreId;

    public AppInitWork(String appStoreId) {
        this.appStoreId = appStoreId;
    }

    @Override
    public AppInitData onExecuted(Context context, PackedData<AppInitData> packedData) throws Exception {
        if(packedData != null){
            AppInitData result = packedData.getData();

            String countryName = result.getCountryName();
            // The country name is saved only when non-empty, so an empty value keeps the
            // previously stored name.
            if(!TextUtils.isEmpty(countryName)){
                SharedPrefManager.shared().setPositionName(countryName);
            }

            /* 更新未讀數 */
            GartetorNotification notification = result.getNotification();
            if(null != notification){
                // The server's unread count replaces the stored count; the app-update check below
                // may add one to it.
                SharedPrefManager.shared().setUnreadMessageCount(notification.getUnreadCountOnServer());
            }

            // App 版本控制判斷
            AppStore appStore = result.getAppStore();
            if(appStore != null && !TextUtils.isEmpty(appStore.getAppVersion())){
                String newAppVersion = appStore.getAppVersion();
                String currentAppVersion = GartetorUtils.getAppVersionName(context);
                // The installed version name must contain a hyphen, and only the part before the
                // last one is compared, so 2.3.1-beta becomes 2.3.1. Without a hyphen, lastIndexOf
                // gives -1 and substring throws.
                currentAppVersion = currentAppVersion.substring(0, currentAppVersion.lastIndexOf("-"));
                boolean newReleasedAgain = doCheckingAppVersion(0, newAppVersion.split("\\."), currentAppVersion.split("\\."));

                RuntimeExceptionDao<GartetorNotification, String> notificationDao =
                        GartetorDBHelper.getDatabaseHelper(context).getNotificationDao();

                SharedPrefManager sharedManager = SharedPrefManager.shared();
                sharedManager.setAppNewVersionReleased(newReleasedAgain);
                if(newReleasedAgain){
                    GartetorNotification appUpdateMsg = GartetorUtils.obtainAppNewVersionReleasedNotification(context);
                    // createIfNotExists returns the stored row when one with the same id already
                    // exists, so a notification the user has read keeps its read flag and the
                    // count is not raised again.
                    appUpdateMsg = notificationDao.createIfNotExists(appUpdateMsg);
                    if(!appUpdateMsg.isRead())
                        sharedManager.setUnreadMessageCount(sharedManager.getUnreadMessageCount() + 1);
                } else {
                    // When no newer version is found, the app-update notification row is removed
                    // by its msg_id so it does not stay in the list.
                    DeleteBuilder<GartetorNotification, String> builder = notificationDao.deleteBuilder();
                    builder.where().eq("msg_id", "app-update");
                    builder.delete();
                }
                sharedManager.setAppStoreUrl(appStore.getStoreUrl());
                sharedManager.setTheAppLastVersion(appStore.getAppVersion());
            }

            // test items update
            List<ApiUpdateTime> updateTimeList = result.getApiUpdateTimeList();
            ApiUpdateTimeHelper.doCheck(context, updateTimeList);
            // Only entries with id Exam or ExamLevel start work. Each is marked with
            // createOrUpdate 1 and run through LocalApiUpdateTimeWork, which is given the matching
            // test work and the string resource id of its API.
            for(ApiUpdateTime apiUpdateTime : updateTimeList){
                if(apiUpdateTime != null && ("Exam".equals(apiUpdateTime.getApiId()) || "ExamLevel".equals(apiUpdateTime.getApiId()))){
                    apiUpdateTime.setCreateOrUpdate(1);
                    int apiId;
                    ModelExecutionHandler dataWork;
                    LocalDataExecutor dataExecutor = ExecutorUtils.dataExecutor(context);

                    if("Exam".equals(apiUpdateTime.getApiId())){
                        apiId = R.string.api_sys_test_categories;
                        dataWork = new TestCategoryWork();
                        dataExecutor.setExecutionHandler(new LocalApiUpdateTimeWork(apiUpdateTime, dataWork, apiId));
                        dataExecutor.execute();


                    }else if("ExamLevel".equals(apiUpdateTime.getApiId())){
                        apiId = R.string.api_sys_test_lvs;
                        dataWork = new TestLevelWork();
                        dataExecutor.setExecutionHandler(new LocalApiUpdateTimeWork(apiUpdateTime, dataWork, apiId));
                        dataExecutor.execute();
                    }
                }
            }

            return packedData.getData();
        }
        return null;
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException e) {

    }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {
        executor.setEntityType(new TypeToken<PackedData<AppInitData>>() {}.getType());
        // Hashtable rejects null values, so put throws if appStoreId is null.
        Map<String, Object> parameterMap = new Hashtable<String, Object>();
        parameterMap.put("AppStoreID", appStoreId);
        executor.setJsonParameters(parameterMap);
    }

    /**
     * Compares the dotted parts as numbers, left to right from index. For new 2.4.0 against
     * current 2.3.9, part 0 is equal and then 4 > 3 returns true. Equal parts at index 0 to 2
     * recurse, so equal 2.3.1 and 2.3.1 reach index 3, the array access throws and the catch
     * returns false. A missing or non-numeric part ends the same way, so an unparsable version
     * never counts as newer.
     */
    private boolean doCheckingAppVersion(int index, String[] newVersionArray, String[] oldVersionArray) {
        try {
            int newVersionDegree = Integer.parseInt(newVersionArray[index]);
            int oldVersionDegree = Integer.parseInt(oldVersionArray[index]);
            if (newVersionDegree > oldVersionDegree)
                return true;
            else if (newVersionDegree < oldVersionDegree)
                return false;
            else if (newVersionDegree == oldVersionDegree && index <= 2)
                return doCheckingAppVersion(index + 1, newVersionArray, oldVersionArray);
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
