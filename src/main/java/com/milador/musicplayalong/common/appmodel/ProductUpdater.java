/*
 * Merges the locally kept state of a cached product into a freshly fetched copy, and writes
 * products together with their preview music scores to the database through ORMLite DAOs. The
 * single-product path (cacheToDatabase) and the batch path (bulkCacheToDatabase) do the same three
 * steps for each product: update or create the product row, delete that product's existing preview
 * score rows, then insert its current scores marked as preview. The batch path wraps this loop in
 * DetailDataAccessor and passes it to callBatchTasks. Instances hold no state.
 */
package com.milador.musicplayalong.common.appmodel;

import android.text.TextUtils;

import com.milador.musicplayalong.common.appmodel.entity3.MusicScore;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;
import java.util.concurrent.Callable;

public class ProductUpdater {

    private ProductUpdater(){
    }

    /**
     * The constructor is private, so this is the only way to get an instance; each call returns a
     * new one, which costs nothing because the class has no fields.
     */
    public static final ProductUpdater obtain(){
        return new ProductUpdater();
    }

    //product_id equals between fetched and cached
    public boolean recoverDataToNew(ProductV3 fetched, ProductV3 cached){
        boolean same = false;
        // TextUtils.equals is null-safe, so two null ids also count as a match; on any mismatch
        // fetched is left untouched and the method returns false.
        if (TextUtils.equals(fetched.getProductId(), cached.getProductId())){
            //recover some status flags and other info always be changing by us
            fetched.setFavorited(cached.isFavorited());
            fetched.setSelected(cached.isSelected());
            fetched.setStatus(cached.getStatus());
            fetched.setNeedToRedownload(cached.isNeedToRedownload());
            //keep the publish date as well when the product needs to be downloaded again
            if (cached.isNeedToRedownload())
                fetched.setPubDate(cached.getPubDate());
            // The branch follows fetched: packages keep a downloaded-singles count, while singles
            // keep download size and position.
            if (fetched.isPackage()){
                fetched.setDownloadedSinglesCount(cached.getDownloadedSinglesCount());
            }else{
                fetched.setDownloadingSize(cached.getDownloadingSize());
                fetched.setDownloadingPosition(cached.getDownloadingPosition());
            }
            same = true;
        }
        return same;
    }

    /**
     * Returns 1 once the product and its scores are written, or 0 when dbHelper or newProduct is
     * null; DAO failures surface as runtime exceptions from RuntimeExceptionDao and are not caught
     * here.
     */
    public int cacheToDatabase(GartetorDBHelper dbHelper, ProductV3 newProduct){
        int updates = 0;
        if (dbHelper != null && newProduct != null){
            RuntimeExceptionDao<ProductV3, String> productDao = dbHelper.getProductDao();

            // idExists chooses between updating the stored row and inserting a new one, so calling
            // this twice for the same product id leaves a single row.
            if (productDao.idExists(newProduct.getProductId())){
                productDao.update(newProduct);
            }else{
                productDao.createIfNotExists(newProduct);
            }

            List<MusicScore> musicScores = newProduct.getMusicScores();
            RuntimeExceptionDao<MusicScore, String> msDao = dbHelper.getMusicScoreDao();
            // Old preview scores for this product are removed first so a repeated cache does not
            // duplicate them; only rows with score_preview = 1 are deleted, and other scores of
            // the product stay.
            msDao.executeRaw("delete from "
                                      + "music_score" +
                                      " where " + "score_product_id" + " = ? " +
                                      " and " + "score_preview" + " = 1 ;",
                  newProduct.getProductId());
            // With a null score list the old previews are still deleted and nothing replaces them.
            if (musicScores != null){
                for (MusicScore musicScore : musicScores){
                    if (musicScore != null){
                        // Each score is re-linked to the owning product id and flagged as preview,
                        // whatever it held before, so the next delete finds it.
                        musicScore.setProductId(newProduct.getProductId());
                        musicScore.setPreview(true);
                        msDao.create(musicScore);
                    }
                }
            }
            updates = 1;
        }
        return updates;
    }


    /**
     * Unlike cacheToDatabase, this dereferences dbHelper before any null check; ORMLite's
     * callBatchTasks runs the accessor's loop as one batch.
     */
    public void bulkCacheToDatabase(GartetorDBHelper dbHelper, List<ProductV3> newProducts){
        RuntimeExceptionDao<ProductV3, String> pdtDao = dbHelper.getProductDao();
        pdtDao.callBatchTasks(new DetailDataAccessor(dbHelper, newProducts));
    }

    //stores the products and their preview music scores
    private static class DetailDataAccessor implements Callable<List<ProductV3>> {

        private List<ProductV3> data;
        private GartetorDBHelper dbHelper;

        DetailDataAccessor(GartetorDBHelper dbHelper, List<ProductV3> newProducts){
            this.data = newProducts;
            this.dbHelper = dbHelper;
        }

        @Override
        public List<ProductV3> call() throws Exception {
            if (dbHelper != null && data != null){
                RuntimeExceptionDao<ProductV3, String> pdtDao = dbHelper.getProductDao();
                RuntimeExceptionDao<MusicScore, String> mscDao = dbHelper.getMusicScoreDao();

                // The statement is built once and bound to each product's id through the ?
                // placeholder inside the loop.
                StringBuilder deleteMscStatement = new StringBuilder();
                deleteMscStatement.append("delete from ")
                      .append("music_score")
                      .append(" where ")
                      .append("score_product_id")
                      .append(" = ? ")
                      .append(" and ")
                      .append("score_preview")
                      .append(" = 1 ;");

                for (ProductV3 newProduct : data){
                    //update to a new ProductV3
                    if (pdtDao.idExists(newProduct.getProductId())){
                        pdtDao.update(newProduct);
                    }else{ //store a new ProductV3
                        pdtDao.createIfNotExists(newProduct);
                    }

                    List<MusicScore> musicScores = newProduct.getMusicScores();

                    //replace the preview music scores
                    mscDao.executeRaw(deleteMscStatement.toString(), newProduct.getProductId());
                    if (musicScores != null){
                        for (MusicScore musicScore : musicScores){
                            if (musicScore != null){
                                musicScore.setProductId(newProduct.getProductId());
                                musicScore.setPreview(true);
                                mscDao.create(musicScore);
                            }
                        }
                    }
                }

                // References are cleared after one run, so a second call finds dbHelper null and
                // writes nothing.
                dbHelper = null;
                data = null;
            }

            // The result is always null, and bulkCacheToDatabase ignores what callBatchTasks
            // returns.
            return null;
        }
    }
}
