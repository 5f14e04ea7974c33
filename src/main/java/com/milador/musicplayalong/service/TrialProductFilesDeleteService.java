/*
 * Deletes the downloaded files of a trial product on the worker thread, then removes the product's
 * info from the tables. It acts only on ACTION_TRIAL_PRODUCT_DELETE with a non-empty
 * extra_product_id. It looks up the MusicFiles row for that id, falls back to the product's trial
 * directory when no folder path is known, and deletes that directory if it exists. Clearing the
 * music info runs whether or not a directory was found.
 */
package com.milador.musicplayalong.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MusicFiles;
import com.milador.musicplayalong.common.file.FileDeleteHelper;

import java.io.File;

/**
 * Trial Product, 刪除下載的檔案.
 *
 */
public class TrialProductFilesDeleteService extends IntentService {

    public static final String ACTION_TRIAL_PRODUCT_DELETE = "com.milador.musicplayalong.action.TRIAL_PRODUCT_DELETE";

    public TrialProductFilesDeleteService() {
        this("TrialProductFilesDeleteService");
    }

    private TrialProductFilesDeleteService(String name) {
        super(name);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        String productId = intent.getStringExtra("extra_product_id");
        // Any other action, or a product id that is null or empty, is ignored: nothing is deleted
        // and nothing is cleared.
        if(ACTION_TRIAL_PRODUCT_DELETE.equals(action) && !TextUtils.isEmpty(productId)){

            GartetorDBHelper dbHelper =  GartetorDBHelper
            .getDatabaseHelper(getApplicationContext());
            MusicFiles files = dbHelper.getMusicFilesDao().queryForId(productId);
            // A row read back from the database carries no folder path (it has no column), so the
            // trial folder of the product is used then.
            String productMainFolder = files == null ? null : files.getFolderPath();
            if (TextUtils.isEmpty(productMainFolder)) {
                productMainFolder = ProductHelper.obtain(getApplicationContext()).getTrialProductDirectory(productId).getAbsolutePath();
            }
            if(!TextUtils.isEmpty(productMainFolder)){
                File directory = new File(productMainFolder);
                // A missing directory is skipped, but the table rows are still cleared below.
                if(directory.exists()) FileDeleteHelper.obtain().deleteDirectory(directory);
            }
            //clear the products info from tables
            ProductHelper.obtain(getApplicationContext()).clearMusicInfo(productId);

        }

    }
}
