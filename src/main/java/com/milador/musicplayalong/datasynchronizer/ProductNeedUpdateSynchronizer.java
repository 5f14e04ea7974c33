package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;

import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.DataWorkerV3;
import com.milador.musicplayalong.apiwork.sys.Need2UpdateProductWork;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorNotification;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * When products need updating, replaces the product-update notification and bumps the unread
 * count.
 */
public class ProductNeedUpdateSynchronizer extends SimpleRemoteDataSynchronizer
{
	public ProductNeedUpdateSynchronizer()
	{
		this(12);
	}

	private ProductNeedUpdateSynchronizer(int taskId)
	{
		super(taskId);
	}

	@Override
	public int doSyncData(Context context)
	{
		DataWorkerV3.Builder builder = new DataWorkerV3.Builder<List<ProductV3>>(context);
		builder.setWork(new Need2UpdateProductWork());
		DataWorkerV3<List<ProductV3>> worker = builder.build();
		List<ProductV3> need2updateProductList = null;

		try
		{
			need2updateProductList = worker.call();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Runs only if at least one product is returned. An empty list or a failed call gives -2
		// and leaves the notification unchanged.
		if(need2updateProductList != null && !need2updateProductList.isEmpty())
		{
			GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
			RuntimeExceptionDao<GartetorNotification, String> gartetorNotificationDao = dbHelper.getNotificationDao();
			GartetorNotification notification = GartetorUtils.obtainProductNeedUpdateNotification(context,
					need2updateProductList.size());

			// 先刪除舊的產品下架/改版的Notification
			DeleteBuilder<GartetorNotification, String> deleteBuilder = gartetorNotificationDao.deleteBuilder();

			try
			{
				// Rows are matched by the new notification's id, so repeated runs leave one such
				// row. If the delete fails, it is logged and the create still runs.
				deleteBuilder.where().eq("msg_id", notification.getNotifyId());

				deleteBuilder.delete();
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}

			// 創建新的產品下架/改版的Notification
			gartetorNotificationDao.create(notification);

			// 更新未讀訊息數量
			SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
			// Goes up by one per successful run, whatever the product count, even though the old
			// notification was replaced.
			sharedPrefManager.setUnreadMessageCount(sharedPrefManager.getUnreadMessageCount() + 1);

			return getTaskId();
		}

		return ID_SYNC_FAILURE;
	}
}
