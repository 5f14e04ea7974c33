/*
 * Lists downloaded products from the local database, most recently modified first, optionally
 * narrowed by product type, title keyword and the singles of one package. onExecuted builds a raw
 * SQL join of product and downloading_product. It collects the bound values in the same order as
 * the ? placeholders it appends, then passes the rows to ProductHelper.checkingProductsState. When
 * a package ID is set and that product is found, the result is that product alone, with the rows
 * as its singles.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetDownloadedProductsWork implements
        DatabaseExecutionHandler<List<ProductV3>> {

    public String getProductType() {
        return productType;
    }

    /**
     * 产品类型
     * 
     * @param productType
     */
    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * If set and the product is found, the result becomes a one-element list holding that product,
     * with the matching downloads as its singles.
     */
    public void setPackagedProductId(String packagedProductId) {
        this.packagedProductId = packagedProductId;
    }

    @Override
    public void handleError(Context c, MusicPlayAlongAPIException ex) {

    }

    @Override
    public void preExecute(Context c, LocalDataExecutor executor)
            throws Exception {

    }

    @Override
    public List<ProductV3> onExecuted(Context c,
            final OrmLiteSqliteOpenHelper dbHelper) throws Exception {
        // The helper comes from GartetorDBHelper.getDatabaseHelper(c); the dbHelper argument is
        // not used.
        GartetorDBHelper helper = GartetorDBHelper
                .getDatabaseHelper(c);

        final RuntimeExceptionDao<ProductV3, String> DAO = helper
                .getProductDao();
        // select product.* from product inner join downloading_product on
        // product.prod_id = downloading_product.dl_product_id where
        // downloading_product.dl_status = 3 order by
        // downloading_product.dl_modify_date desc;

        StringBuilder builder = new StringBuilder();

        builder.append("select ");
        builder.append("product");
        builder.append(".");
        builder.append("* from ");

        builder.append("product");
        builder.append(" inner join ");
        builder.append("downloading_product");
        builder.append(" on ");
        builder.append("product");
        builder.append(".").append("prod_id");
        builder.append(" = ");
        builder.append("downloading_product");
        builder.append(".").append("dl_product_id");

        builder.append(" where ");
        builder.append("downloading_product");
        builder.append(".").append("dl_status")
                .append(" = ? ");

        // dl_status 3: downloaded
        List<String> arguments = new ArrayList<String>();
        // Values must be added in placeholder order: status first, then type, then keyword, then
        // single IDs.
        arguments.add(String.valueOf(3));

        if (!TextUtils.isEmpty(productType)) {
            builder.append(" and ");
            builder.append("product");
            builder.append(".").append("prod_type").append(" = ?");
            arguments.add(this.productType);
        }

        if (!TextUtils.isEmpty(keyword)) {
            builder.append(" and ");
            builder.append("product");
            builder.append(".").append("prod_title")
                    .append(" LIKE ");
            builder.append("? ");
            // The keyword is wrapped in % so it can match anywhere in the title.
            arguments.add("%" + keyword + "%");
        }

        ProductV3 packagedProduct = null;
        String singleIDs = null;
        if (!TextUtils.isEmpty(packagedProductId)) {
            final QueryBuilder<ProductV3, String> qbProduct = DAO
                    .queryBuilder();
            qbProduct.where().idEq(packagedProductId);
            packagedProduct = qbProduct.queryForFirst();

            // The in clause is built only for a found product that reports isPackage and has
            // singles. For type t, keyword k and singles s1 and s2, the clause is dl_product_id in
            // (?,?) and the arguments become 3, t, %k%, s1, s2.
            if (packagedProduct != null && packagedProduct.isPackage()) {
                String[] singleIdArray = packagedProduct.getSingleIdsArray();

                if (singleIdArray != null) {
                    StringBuilder sb = new StringBuilder();
                    for (String singleId : singleIdArray) {
                        if (sb.length() == 0) {
                            sb.append("?");
                        } else {
                            sb.append(",?");
                        }
                        arguments.add(String.valueOf(singleId));
                    }
                    singleIDs = sb.toString();
                }

            }
            // An empty singles array leaves singleIDs empty, so no in clause is added and
            // downloads are not limited to the package.
            if (!TextUtils.isEmpty(singleIDs)) {
                builder.append(" and ");
                builder.append("dl_product_id")
                        .append(" in (").append(singleIDs)
                        .append(") ");
            }

        }

        builder.append(" order by ");

        builder.append("downloading_product");
        builder.append(".").append("dl_modify_date")
                .append(" desc;");

        GenericRawResults<ProductV3> rawResults = DAO.queryRaw(
                builder.toString(), DAO.getRawRowMapper(),
                arguments.toArray(new String[arguments.size()]));

        List<ProductV3> productList = null;
        // If reading the results throws SQLException, the list stays empty and the error is
        // printed.
        if (rawResults != null) {
            productList = new ArrayList<ProductV3>();
            try {
                productList.addAll(0, rawResults.getResults());
                rawResults.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            productList = new ArrayList<ProductV3>(0);
        }

        ProductHelper.obtain(c.getApplicationContext()).checkingProductsState(
                productList);

        // packagedProduct is non-null whenever the ID matched a product, even one that is not a
        // package. It is then returned alone, with the query result as its singles.
        if (packagedProduct != null) {
            packagedProduct.setSingles(productList);

            List<ProductV3> packageList = new ArrayList<>();
            packageList.add(packagedProduct);

            productList = packageList;
        }

        return productList;
    }

    private String keyword;
    private String productType;

    private String packagedProductId;

}
