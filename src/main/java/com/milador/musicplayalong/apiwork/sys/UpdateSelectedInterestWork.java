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

/**
 * Makes the given interest ids the selected ones and clears the flag on every other interest.
 */
public class UpdateSelectedInterestWork implements DataWorkV3<List<UserInterest>> {

	private String [] selectedIds;
	
	public UpdateSelectedInterestWork (String [] ids) {
		selectedIds = ids;
	}
	
	@Override
	public List<UserInterest> doWork(Context context, GartetorDBHelper dbHelper)
			throws MusicPlayAlongAPIException {
		
		RuntimeExceptionDao<UserInterest, String> instDao = dbHelper.getUserInterestDao();
		
		// Clear every current selection first, so interests missing from selectedIds end up
		// unselected.
		List<UserInterest> selectedInsts = instDao.queryForEq("checked", true);
		for(UserInterest inst : selectedInsts) {
			if(inst != null) {
				inst.setSelected(false);
				instDao.update(inst);
			}
		}
		
		QueryBuilder<UserInterest, String> builder = instDao.queryBuilder();
		List<UserInterest> insts = null;
		// selectedIds must not be null.
		List<String> ids = new ArrayList<String>(Arrays.asList(selectedIds));
		
		try {
            builder.where().in("interest_id", ids);
            PreparedQuery<UserInterest> preparedQuery = builder.prepare();
            insts = instDao.query(preparedQuery);            
        } catch (SQLException e) {
            e.printStackTrace();
        }
		
		if(insts != null) {
			for(UserInterest inst : insts) {
				if(inst != null) {
					inst.setSelected(true);
				}
				instDao.update(inst);
			}
		}
		
		return insts;
	}

}
