/*
 * Makes the stored user interests whose interest_id is in the given id array the selected ones.
 * Every interest found by the "checked" = true query is first set unselected and saved. The given
 * ids are then queried with an IN clause, and each match is set selected, saved and returned in
 * the list.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.UserInterest;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdateSelectedInterestWork implements DataWorkV3<List<UserInterest>> {

	private String [] selectedIds;
	
	public UpdateSelectedInterestWork (String [] ids) {
		selectedIds = ids;
	}
	
	@Override
	public List<UserInterest> doWork(Context context, GartetorDBHelper dbHelper)
			throws MusicPlayAlongAPIException {
		
		RuntimeExceptionDao<UserInterest, String> interestDao = dbHelper.getUserInterestDao();
		
		// Clearing before marking means any interest whose id is not in the array ends up
		// unselected.
		List<UserInterest> selectedInterests = interestDao.queryForEq("checked", true);
		for(UserInterest interest : selectedInterests) {
			if(interest != null) {
				interest.setSelected(false);
				interestDao.update(interest);
			}
		}
		
		QueryBuilder<UserInterest, String> builder = interestDao.queryBuilder();
		List<UserInterest> interests = null;
		List<String> ids = new ArrayList<String>(Arrays.asList(selectedIds));
		
		try {
            builder.where().in("interest_id", ids);
            PreparedQuery<UserInterest> preparedQuery = builder.prepare();
            interests = interestDao.query(preparedQuery);            
        } catch (SQLException e) {
            e.printStackTrace();
        }
		
		if(interests != null) {
			for(UserInterest interest : interests) {
				if(interest != null) {
					interest.setSelected(true);
				}
				interestDao.update(interest);
			}
		}
		
		return interests;
	}

}
