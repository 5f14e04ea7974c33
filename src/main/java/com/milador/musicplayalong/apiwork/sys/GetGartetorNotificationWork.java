/*
 * Returns stored notifications, either all of them or only one message group, ordered by
 * msg_order. First it does some housekeeping. If a notification with id product-update exists, it
 * counts products flagged for redownload with type "1" and deletes that notification when the
 * count is zero. The same query builder serves both the lookup and the final list, so it is reset
 * in between. Database errors are printed and skipped, and a failed final query yields null.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorNotification;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class GetGartetorNotificationWork implements DatabaseExecutionHandler<List<GartetorNotification>> {
	
	/**
	 * Value matched against msg_group; null or empty returns every notification.
	 */
	private String messageType;
	
	/**
	 * Constructor
	 * @param messageType {@link String}
	 */
	public GetGartetorNotificationWork(String messageType) {
		this.messageType = messageType;
	}

	/*
	 * (non-Javadoc)
	 * @see com.milador.lib.model.DatabaseExecutionHandler#preExecute(android.content.Context, com.milador.lib.model.database.LocalDataExecutor)
	 */
	@Override
	public void preExecute(Context context,
			LocalDataExecutor localDataExecutor) throws Exception {

	}

	/*
	 * (non-Javadoc)
	 * @see com.milador.lib.model.DatabaseExecutionHandler#onExecuted(android.content.Context, com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper)
	 */
	@Override
	public List<GartetorNotification> onExecuted(Context context,
			OrmLiteSqliteOpenHelper helper) throws Exception {
		List<GartetorNotification> messages = null;
		// Opens the helper from the context instead of using the one passed in.
		GartetorDBHelper mDBHelper = GartetorDBHelper.getDatabaseHelper(context);
		
		RuntimeExceptionDao<GartetorNotification, String> nDAO = mDBHelper.getNotificationDao();
		QueryBuilder<GartetorNotification, String> nQueryBuilder = nDAO.queryBuilder();
		GartetorNotification productUpdate = null;
		try {
			nQueryBuilder.where().eq("msg_id", "product-update");
			productUpdate = nQueryBuilder.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// check product update message and...'prod_need_redownload'
		if (null != productUpdate) {
			// get product's count that need update
			RuntimeExceptionDao<ProductV3, String> pDAO = mDBHelper.getProductDao();
			QueryBuilder<ProductV3, String> pQueryBuilder = pDAO.queryBuilder();
			try {
				// Counts only products that are both flagged and of type "1". For example, two
				// flagged rows of another type still give 0, and the notice is removed.
				pQueryBuilder.where().eq("prod_need_redownload", true).and().eq("prod_type", "1");
				pQueryBuilder.setCountOf(true);
				long count = pQueryBuilder.countOf();
				// if count == 0 then remove the message.
				if ((int)count == 0) {
					// no product needs updating any more, so the message is useless
					DeleteBuilder<GartetorNotification, String> nDeleteBuilder = nDAO.deleteBuilder();
					nDeleteBuilder.where().eq("msg_id", "product-update");
					nDeleteBuilder.delete();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Clears the msg_id filter added above; without this, the final query would keep returning
		// only the product-update row.
		nQueryBuilder.reset();
		
		Where<GartetorNotification, String> msgSelectWhere = null;
		if (!TextUtils.isEmpty(messageType)) {
			try {
				msgSelectWhere = nQueryBuilder.where();
				msgSelectWhere.eq("msg_group", messageType);
				nQueryBuilder.setWhere(msgSelectWhere);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Sorts ascending, whether or not a group filter was set.
		nQueryBuilder.orderBy("msg_order", true);
		try {
			messages = nQueryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return messages;
	}

	/*
	 * (non-Javadoc)
	 * @see com.milador.lib.model.DatabaseExecutionHandler#handleError(android.content.Context, com.milador.lib.model.api.MusicPlayAlongAPIException)
	 */
	@Override
	public void handleError(Context context, MusicPlayAlongAPIException de) {
		
	}

}
