/*
 * Keeps test categories in their own database table. onGet returns the stored categories ordered
 * by test_category_sequence. When none are stored, it fetches them from the test-categories API
 * through TestCategoryWork and returns that result. onSave replaces the whole table with the data
 * source's list.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.SystemSet;
import com.milador.musicplayalong.common.appmodel.entity3.TestCategory;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;

public class LocalTestCategoryWork extends LocalSystemDataSetWork<List<TestCategory>> {

    @Override
    protected List<TestCategory> onGet(Context appContext, GartetorDBHelper dbHelper) throws Exception {
        RuntimeExceptionDao<TestCategory, Integer> categoryDao = dbHelper.getRuntimeExceptionDao(TestCategory.class);
        QueryBuilder<TestCategory, Integer> qb = categoryDao.queryBuilder();
        qb.orderBy("test_category_sequence", true);
        List<TestCategory> categories = qb.query();
        // A null or empty table falls through to the remote call, whose result is cast unchecked,
        // so the handler must produce a List<TestCategory>.
        if(categories != null && !categories.isEmpty()){
            return categories;
        }else{
            MiladorAPIExecutor testCategoryExecutor = ExecutorUtils.apiExecutor(appContext, R.string.api_sys_test_categories);
            testCategoryExecutor.setExecutionHandler(new TestCategoryWork());
            return (List<TestCategory>) testCategoryExecutor.execute();
        }
    }

    @Override
    protected List<TestCategory> onSave(Context appContext, GartetorDBHelper dbHelper) throws Exception {
        SystemSet.PackedData dt = getDataSource();
        // A missing source or list returns null and leaves the table untouched.
        if(dt == null || dt.getDataList() == null){
            return null;
        }
        RuntimeExceptionDao<TestCategory, Integer> categoryDao = dbHelper.getRuntimeExceptionDao(TestCategory.class);
        DeleteBuilder<TestCategory, Integer> deleteBuilder = categoryDao.deleteBuilder();
        // A delete builder with no where clause removes every row, so categories absent from the
        // new list do not survive; the new rows are then inserted one by one.
        deleteBuilder.delete();
        List<TestCategory> cRet = (List<TestCategory>)dt.getDataList();
        for(TestCategory category : cRet){
            // createIfNotExists skips an entry whose id is already present, so for a duplicate id
            // in the list only the first occurrence is stored.
            categoryDao.createIfNotExists(category);
        }
        return cRet;
    }

    @Override
    public void handleError(Context appContext, MusicPlayAlongAPIException apiException) {

    }
}
