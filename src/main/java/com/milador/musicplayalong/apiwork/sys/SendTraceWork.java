/*
 * Uploads stored trace records and marks them reported after the server confirms. beforeCallApi
 * first deletes traces already flagged as reported, then loads the unreported ones into traceList,
 * ordered by creation time and rowid, and puts them as maps under "RecordList". onCalled flags
 * exactly those loaded traces as reported when the reply's data is true, and the next
 * beforeCallApi removes them.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.analytic.Trace;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SendTraceWork implements ApiWorkV3<Boolean> {
	/**
	 * Filled by beforeCallApi and read by onCalled, so both calls must go to the same instance, or
	 * onCalled marks nothing.
	 */
	private List<Trace> traceList;

	@Override
	public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> params) throws Exception {
		config.setEntityType(new TypeToken<PackedData<Boolean>>() { }.getType());
		RuntimeExceptionDao<Trace, Integer> dao = GartetorDBHelper.getDatabaseHelper(context.getApplicationContext()).getTraceDao();
		DeleteBuilder<Trace, Integer> db = dao.deleteBuilder();
		try {
			db.where().eq("trace_reported", true);
			db.delete();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		QueryBuilder<Trace, Integer> qb = dao.queryBuilder();
		try {
			qb.where().eq("trace_reported", false);
			// rowid breaks ties between traces with the same creation time, which keeps them in
			// insert order.
			qb.orderByRaw("trace_create_time, rowid ASC ");
			traceList = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		SimpleDateFormat sdf = null;
		if (AppUtils.isDebuggable(context.getApplicationContext())) {
			sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
		} else {
			sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.UK);
		}
		
		List<Map<String, Object>> traces = new ArrayList<Map<String, Object>>();
		// If the query failed, traceList stays null and an empty RecordList is sent.
		int size = traceList == null ? 0 : traceList.size();
		for (int i = 0; i < size; i++) {
			Trace t = traceList.get(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("Type", t.getType());
			map.put("Action", t.getAction());
			map.put("Value", t.getValue());
			map.put("Date", sdf.format(new Date(t.getCreateTime())));
			traces.add(map);
		}
		
		params.put("RecordList", traces);
	}

	@Override
	public Boolean onCalled(Context context, PackedData<Boolean> result) throws Exception {
		if (result != null) {
			// When the data is false, the traces stay unreported and are loaded again on the next
			// upload.
			if (result.getData()) {
				if (traceList != null && !traceList.isEmpty()) {
					RuntimeExceptionDao<Trace, Integer> dao = GartetorDBHelper.getDatabaseHelper(context.getApplicationContext()).getTraceDao();
					for (Trace trace : traceList) {
						trace.setReported(true);
						dao.update(trace);
					}
				}
			}
			return result.getData();
		}
		return Boolean.FALSE;
	}


}
