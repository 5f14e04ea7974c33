/*
 * Fetches the signed-in user's favoured products through the API executor with the stored token,
 * and counts any non-null list as success, an empty one included; the task id is 7.
 */
package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.apiwork.usr.AllFavoriteProductsWork;
import com.milador.musicplayalong.common.util.ExecutorUtils;

import java.util.List;

public class FavoredProductsSynchronizer extends SimpleRemoteDataSynchronizer
{
	public FavoredProductsSynchronizer()
	{
		this(7);
	}

	private FavoredProductsSynchronizer(int taskId)
	{
		super(taskId);
	}

	@Override
	public int doSyncData(Context context)
	{
		String tokenId = SharedPrefManager.shared().getTokenId();
		MiladorAPIExecutor executor = ExecutorUtils.apiExecutor(context.getApplicationContext(),
				R.string.api_usr_get_all_favored_product);

		executor.setExecutionHandler(new AllFavoriteProductsWork()).setToken(tokenId);

		try
		{
			// The raw List cast accepts whatever AllFavoriteProductsWork returns; a null result or
			// any exception yields ID_SYNC_FAILURE.
			List productList = (List) executor.execute();

			if(productList != null)
			{
				return getTaskId();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ID_SYNC_FAILURE;
	}
}
