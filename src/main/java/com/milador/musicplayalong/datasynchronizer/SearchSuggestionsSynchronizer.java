/*
 * Downloads auto-complete keyword data through ApiWorkerV3 with SuggestionHistoryWork, and returns
 * task id 8 when both the reply and its data array are present.
 */
package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.api.ApiWorkerV3;
import com.milador.musicplayalong.apiwork.sys.SuggestionHistoryWork;
import com.milador.musicplayalong.common.appmodel.entity3.PackedKeyword;

public class SearchSuggestionsSynchronizer extends SimpleRemoteDataSynchronizer
{
	public SearchSuggestionsSynchronizer()
	{
		this(8);
	}

	private SearchSuggestionsSynchronizer(int taskId)
	{
		super(taskId);
	}

	@Override
	public int doSyncData(Context context)
	{
		ApiWorkerV3.Builder<PackedKeyword> bandSyncBuilder = new ApiWorkerV3.Builder<>(context);
		SuggestionHistoryWork suggestionHistoryWork = new SuggestionHistoryWork();
		// No token is set on this builder, unlike the user-specific syncs in this package.
		bandSyncBuilder.setApiId(R.string.api_sys_auto_complete_data).setApiWork(suggestionHistoryWork);
		ApiWorkerV3<PackedKeyword> bandSyncWorker = bandSyncBuilder.build();
		PackedKeyword packedKeyword = null;

		try
		{
			packedKeyword = bandSyncWorker.call();

			// A reply with a null data array counts as failure, the same as a null reply; an empty
			// array still succeeds.
			if(packedKeyword != null && packedKeyword.getDataArray() != null)
				return getTaskId();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ID_SYNC_FAILURE;
	}
}
