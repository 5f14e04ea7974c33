/*
 * Builds a keyword search result from the remote search API and the local product tables, and
 * records each hit's position in SearchResultTableV3. onExecuted calls the search API through
 * SearchWork. If a result arrives, it clears the keyword's stored rows, writes singles as section
 * 1 and packaged products as section 2, and passes both lists to
 * ProductHelper.syncCacheListPageProduct. It then records each full count before trimming the list
 * to MAX_ROWS. searchMyProduct then finds matching owned products locally, which are stored as
 * section 0 and trimmed the same way, so a failed API call still returns a SearchResultV3 holding
 * the local matches.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Media;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.SearchResultTableV3;
import com.milador.musicplayalong.common.appmodel.entity3.SearchResultV3;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetSimpleSearchResultWork implements DatabaseExecutionHandler<SearchResultV3> {

    /**
     * Cap on how many items each section keeps in the returned result; the counts and the stored
     * rows always reflect the full lists.
     */
    private static final int MAX_ROWS = 4;
    private String keyword;

    public GetSimpleSearchResultWork(String keyword){
        this.keyword = keyword;
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException e) {

    }

    @Override
    public void preExecute(Context context, LocalDataExecutor localDataExecutor) throws Exception {

    }

    @Override
    public SearchResultV3 onExecuted(Context appContext, OrmLiteSqliteOpenHelper ormLiteDataHelper) throws Exception {
        GartetorDBHelper dbHelper=(GartetorDBHelper)ormLiteDataHelper;
        MiladorAPIExecutor searchAPIExecutor = ExecutorUtils.apiExecutor(appContext.getApplicationContext(), R.string.api_sys_search_v3);
        searchAPIExecutor.setExecutionHandler(new SearchWork(keyword));
        SearchResultV3 originResult = null;
        // Any exception from the API call leaves originResult null, so the search falls back to an
        // empty result plus local matches instead of failing.
        try{
            originResult = (SearchResultV3) searchAPIExecutor.execute();
        }catch(Exception e) {
            e.printStackTrace();
        }
        RuntimeExceptionDao<SearchResultTableV3, Integer> searchResultTableDao = dbHelper.getRuntimeExceptionDao(SearchResultTableV3.class);

        ProductHelper productHelper = ProductHelper.obtain(appContext);
        if(originResult == null){
            originResult = new SearchResultV3();
        }else {
            // Old rows for this keyword are removed only when fresh API data exists, so the stored
            // rows for the keyword are replaced rather than appended to.
            DeleteBuilder<SearchResultTableV3, Integer> deleteBuilder = searchResultTableDao.deleteBuilder();
            try {
                deleteBuilder.where().eq("rult_keyword", keyword);
                deleteBuilder.delete();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            List<String> singleIds = new ArrayList<String>();
            if (originResult.getSingles() != null) {
                // The count is set from the full list before the trim below, so with 10 singles
                // the count stays 10 while the returned list holds 4; the saved rows also cover
                // all 10.
                originResult.setSinglesCount(originResult.getSingles().size());
                saveToSearchTemp(searchResultTableDao, originResult.getSingles(), 1);
                productHelper.syncCacheListPageProduct(appContext.getApplicationContext(), originResult.getSingles());
                for (ProductV3 p : originResult.getSingles()) {
                    if (p != null) {
                        singleIds.add(p.getProductId());
                    }
                }
            }

            List<String> packageIds = new ArrayList<String>();
            if (originResult.getPackageds() != null) {
                originResult.setPackagedsCount(originResult.getPackageds().size());
                saveToSearchTemp(searchResultTableDao, originResult.getPackageds(), 2);
                productHelper.syncCacheListPageProduct(appContext.getApplicationContext(), originResult.getPackageds());
                for (ProductV3 p : originResult.getPackageds()) {
                    if (p != null) {
                        packageIds.add(p.getProductId());
                    }
                }
            }
            if (originResult.getMedia() != null) {
                saveToSearchTemp(searchResultTableDao, originResult.getMedia());
            }

            // Trimming runs only when at least one non-null product was seen; subList returns a
            // view over the original list, and e.g. 3 singles give min(3, 4) = 3, keeping all of
            // them.
            if (!singleIds.isEmpty()) {
                originResult.setSingles(originResult.getSingles().subList(0, Math.min(originResult.getSingles().size(), MAX_ROWS)));
            }
            if (!packageIds.isEmpty()) {
                originResult.setPackageds(originResult.getPackageds().subList(0, Math.min(originResult.getPackageds().size(), MAX_ROWS)));
            }
        }
        List<ProductV3> resultProducts = null;
        try {
            // Local owned-product matches are gathered whether or not the API succeeded; an
            // exception here is printed and the result simply carries no my-products data.
            resultProducts = searchMyProduct(keyword,appContext,dbHelper);
            if (resultProducts != null) {
                originResult.setMyProductsCount(resultProducts.size());
                saveToSearchTemp(searchResultTableDao, resultProducts, 0);
                // Same cap as the API sections: with 6 local matches the count is 6 and the list
                // keeps the first 4.
                if(resultProducts.size() > MAX_ROWS){
                    originResult.setMyProducts(resultProducts.subList(0, MAX_ROWS));
                }else{
                    originResult.setMyProducts(resultProducts);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return originResult;
    }

    /**
     * Writes one row per non-null product with the keyword, product id, section (0 my products, 1
     * singles, 2 packaged) and a 1-based order taken from the list index, so a null entry leaves a
     * gap in the order numbers.
     */
    private void saveToSearchTemp(RuntimeExceptionDao<SearchResultTableV3, Integer> seachResultTableDao, List<ProductV3> dataList, final int section){

        if(dataList != null && seachResultTableDao != null){
            final int maxCount = dataList.size();
            for(int i = 0; i < maxCount; i++){
                ProductV3 p = dataList.get(i);
                if(p != null) {
                    final SearchResultTableV3 sResultTable = new SearchResultTableV3();
                    sResultTable.setKeyword(keyword);
                    sResultTable.setId(p.getProductId());
                    sResultTable.setSection(section);
                    sResultTable.setOrder(i + 1);
                    seachResultTableDao.create(sResultTable);
                }
            }
        }
    }

    private void saveToSearchTemp(RuntimeExceptionDao<SearchResultTableV3, Integer> seachResultTableDao, List<Media> mediaList){

    }

    /**
     * Finds local products matching the keyword in title, solo, composer name, publishers or
     * category in two passes: a raw SQL join against user_product, then a query on products with
     * prod_users = "1" that excludes ids from the first pass. Returns the first pass's rows
     * followed by the second's, as a new list that is never null.
     */
    private List<ProductV3> searchMyProduct(String key,Context appContext,GartetorDBHelper dbHelper)throws Exception{
        RuntimeExceptionDao<ProductV3, String> productDao = dbHelper.getProductDao();

        // products owned by the user whose fields match the keyword
        String formatString = "select %1$s.* from %1$s inner join "+
                "( select tmp.id as id2 from (select %1$s.%2$s as id, %1$s.%3$s as title," +
                "%1$s.%4$s as solo,%1$s.%5$s as com_name," +
                "%1$s.%6$s as pub_name,%1$s.%7$s as cate_name from %1$s inner join %8$s on %1$s.%2$s = %8$s.%9$s) as tmp "+
                " where tmp.title like ? or tmp.solo like ? or tmp.com_name like ? or tmp.pub_name like ? or tmp.cate_name like ? ) as tmp2 "+
                " on %1$s.%2$s = tmp2.id2; ";

        // Fills the placeholders: %1$s is the product table, %2$s to %7$s its id and five
        // searchable columns, %8$s the user_product table and %9$s its column joined to the
        // product id.
        String sql = String.format(formatString,"product",
                "prod_id", "prod_title","prod_solo","prod_composer_name",
                "prod_publishers","prod_category",
                "user_product","usr_product_id");

        // Wrapping in % makes LIKE match the keyword anywhere, e.g. "bach" becomes "%bach%", bound
        // once to each of the five ? placeholders.
        String modelKey = "%"+key+"%";
        GenericRawResults<ProductV3> rawProducts = productDao.queryRaw(sql, productDao.getRawRowMapper(), modelKey, modelKey, modelKey,modelKey,modelKey);
        List<ProductV3> results = rawProducts.getResults();
        // getResults reads every row into a list first, so the raw result handle can be closed
        // right away.
        rawProducts.close();

        List<String> ids = new ArrayList<String>();
        if(results != null){
            for(ProductV3 p : results){
                if(p != null){
                    ids.add(p.getProductId());
                }
            }
        }

        // Where clauses are pushed onto a stack: eq, then notIn if present, then or(5) folds the
        // five likes into one clause; and(n) joins the top n clauses, which is 3 when notIn was
        // added and 2 otherwise.
        QueryBuilder<ProductV3, String> queryBuilder = productDao.queryBuilder();
        Where<ProductV3, String> where = queryBuilder.where();
        where.eq("prod_users", "1");
        // The exclusion is added only when the join found products, and the clause count passed to
        // and() below follows this choice.
        if(!ids.isEmpty()){
            where.notIn("prod_id", ids);
        }
        where.like("prod_title", modelKey).
                like("prod_solo", modelKey).
                like("prod_composer_name", modelKey).
                like("prod_publishers", modelKey).
                like("prod_category", modelKey).
                or(5);
        where.and(ids.isEmpty() ? 2 : 3);
        queryBuilder.setWhere(where);

        List<ProductV3> items = queryBuilder.query();
        // merge list
        List<ProductV3> mergeList = new ArrayList<ProductV3>();
        if(results != null && !results.isEmpty()){
            mergeList.addAll(results);
        }
        if(items != null && !items.isEmpty()){
            mergeList.addAll(items);
        }

        return mergeList;
    }

}
