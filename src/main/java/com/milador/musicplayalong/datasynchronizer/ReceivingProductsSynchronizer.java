/*
 * Calls the receiving-products API with the stored token, through ApiWorkerV3 and
 * ReceiveProductWork. It returns task id 6 only when at least one ProductV3 comes back.
 */
package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.ApiWorkerV3;
import com.milador.musicplayalong.apiwork.usr.ReceiveProductWork;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;

import java.util.List;

/**
 * 取得已自動匯入之產品
 */
public class ReceivingProductsSynchronizer extends SimpleRemoteDataSynchronizer
{
	public ReceivingProductsSynchronizer()
	{
		this(6);
	}

	private ReceivingProductsSynchronizer(int taskId)
	{
		super(taskId);
	}

	@Override
	public int doSyncData(Context context)
	{
		String tokenId = SharedPrefManager.shared().getTokenId();
		ApiWorkerV3.Builder<List<ProductV3>> builder = new ApiWorkerV3.Builder<>(context.getApplicationContext());

		// 加入token以及work後就可以建立worker了
		builder.setTokenId(tokenId).setApiId(R.string.api_usr_get_receiving_products).setApiWork(new ReceiveProductWork());
		ApiWorkerV3<List<ProductV3>> worker = builder.build();

		try
		{
			List<ProductV3> list = worker.call();

			// Unlike the favoured-products sync, an empty list counts as failure here, so a user
			// with nothing to receive gets ID_SYNC_FAILURE on every run.
			if(list != null && !list.isEmpty())
				return getTaskId();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ID_SYNC_FAILURE;
	}
}
