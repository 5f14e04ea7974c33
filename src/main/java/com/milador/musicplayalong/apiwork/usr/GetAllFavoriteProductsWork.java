/*
 * Loads the user's favorite products of one type from the local database and falls back to the
 * server when none are stored. onExecuted first runs the SQL built by getFavoritesFromDB. If that
 * gives nothing, it calls the favorites API with the saved token and AllFavoriteProductsWork as
 * handler, then reads the database again when the API returned items. orderField and productType
 * are set through setters before execution and are read only when the SQL is built.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;

public class GetAllFavoriteProductsWork implements
        DatabaseExecutionHandler<List<ProductV3>> {
    /**
     * Chooses the sort. favo_favored_date sorts by favorite date, newest first. prod_price sorts
     * by price ascending. Any other value, including null, sorts by title.
     */
    private String orderField;
    /**
     * Bound to the single ? in the query. If left null, String.valueOf binds it as the text
     * "null".
     */
    private String productType;

    public void setOrderField(String orderField) {
        this.orderField = orderField;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException ex) {
    }

    @Override
    public void preExecute(Context context, LocalDataExecutor executor)
            throws Exception {
    }

    @Override
    public List<ProductV3> onExecuted(Context c,
            OrmLiteSqliteOpenHelper dbHelper) throws Exception {
        GartetorDBHelper helper = (GartetorDBHelper) dbHelper;

        List<ProductV3> productFromDb = this.getFavoritesFromDB(helper);

        // A null list from a failed read and an empty list both lead to the server request.
        if (productFromDb == null || productFromDb.isEmpty()) {
            String token = SharedPrefManager.shared().getTokenId();
            MiladorAPIExecutor executor = ExecutorUtils.apiExecutor(
                    c.getApplicationContext(),
                    R.string.api_usr_get_all_favored_product);
            executor.setToken(token);
            executor.setExecutionHandler(new AllFavoriteProductsWork());

            productFromDb = (List<ProductV3>) executor.execute();

            // After a non-empty reply, the list is read again from the database so it gets the
            // same join, filter and sort as the first read. A null or empty reply is returned as
            // received.
            if (productFromDb != null && !productFromDb.isEmpty()) {
                productFromDb = getFavoritesFromDB(helper);
            }
        }
        return productFromDb;
    }

    /**
     * The inner select pairs each product of the given type with its favorite date. Slashes in the
     * date become dashes so SQLite's datetime() can parse it. The outer join then returns the full
     * product rows in the chosen order.
     */
    private List<ProductV3> getFavoritesFromDB(GartetorDBHelper helper) {
        RuntimeExceptionDao<ProductV3, String> DAO = helper.getProductDao();

        StringBuilder builder = new StringBuilder();

        builder.append("select ");
        builder.append("product");
        builder.append(".* from ");
        builder.append("product");
        builder.append(" inner join (select ");
        builder.append("product");
        builder.append(".");
        builder.append("prod_id");
        builder.append(" as pid, datetime(replace(");
        builder.append("favored_product");
        builder.append(".");
        builder.append("favo_favored_date");
        builder.append(",'/','-')) as favor_datetime ");
        builder.append(" from ");
        builder.append("product");
        builder.append(" inner join ");
        builder.append("favored_product");
        builder.append(" on ");
        builder.append("product");
        builder.append(".");
        builder.append("prod_id");
        builder.append("=");
        builder.append("favored_product");
        builder.append(".");
        builder.append("favo_product_id");
        builder.append(" and ");
        builder.append("product");
        builder.append(".");
        builder.append("prod_type");
        builder.append("=? ");
        builder.append(") as tmp on ");
        builder.append("product");
        builder.append(".");
        builder.append("prod_id");
        builder.append("=tmp.pid order by ");
        if (TextUtils.equals(orderField, "favo_favored_date")) {
            builder.append("tmp.favor_datetime desc;");
        } else if (TextUtils.equals(orderField, "prod_price")) {
            builder.append("product");
            builder.append(".");
            builder.append("prod_price");
            builder.append(";");
        } else {
            builder.append("product");
            builder.append(".");
            builder.append("prod_title");
            builder.append(";");
        }
        /**
         * select product.* from product inner join (select product.prod_id as
         * pid, datetime(replace(favored_product.favo_favored_date,'/','-')) as
         * favor_datetime from product inner join favored_product on
         * product.prod_id=favored_product.favo_product_id and
         * product.prod_type="songbook" ) as tmp on product.prod_id=tmp.pid
         * order by tmp.favor_datetime desc;
         */
        GenericRawResults<ProductV3> rawResults = DAO.queryRaw(
                builder.toString(), DAO.getRawRowMapper(),
                String.valueOf(productType));

        // Stays null if reading the results throws SQLException, which onExecuted treats the same
        // as having no favorites.
        List<ProductV3> productList = null;
        try {
            productList = rawResults.getResults();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return productList;
    }
}
