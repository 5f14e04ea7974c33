/*
 * Fetches search suggestion keywords and replaces the local search_suggestions table with them.
 * When the reply holds at least one keyword, its update time is parsed and stored as the
 * "AutoComplete" entry through ApiUpdateTimeHelper. The table is then cleared and refilled. An
 * empty or missing keyword array leaves both the table and the stored time unchanged.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ApiUpdateTime;
import com.milador.musicplayalong.common.appmodel.entity3.PackedKeyword;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class SuggestionHistoryWork implements ApiWorkV3<PackedKeyword> {

	@Override
	public void beforeCallApi(Context context, RestAPIConfig config,
			Map<String, Object> params) throws Exception {
		config.setEntityType(new TypeToken<PackedData<PackedKeyword>>() { }.getType());
	}

	@Override
	public PackedKeyword onCalled(Context context, PackedData<PackedKeyword> result)
			throws Exception {
		if (result != null) {
			if (result != null && result.getData() != null) {
				PackedKeyword keywords = result.getData();
				if (keywords.getDataArray() != null && keywords.getDataArray().length > 0) {
					
					ApiUpdateTime t = new ApiUpdateTime();
					SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
					// The update time must match yyyy/MM/dd HH:mm:ss. Otherwise parse throws
					// before the table is touched.
					Date updateTime = df.parse(keywords.getUpdateTime());
					t.setLastTime(updateTime);
					t.setApiId("AutoComplete");
					ApiUpdateTimeHelper.insertOrUpdateTime(context, t);
					
					SQLiteDatabase sqDb = GartetorDBHelper.getDatabaseHelper(context).getWritableDatabase();
					if (sqDb.isOpen() && !sqDb.isReadOnly()) {
						sqDb.delete("search_suggestions", null, null);
						SQLiteStatement stmt = sqDb.compileStatement("INSERT INTO " + "search_suggestions"
								+ " (" + "srch_suggestion" + ") VALUES (?)");
						// Only the inserts are inside the transaction; the delete above has
						// already been applied. endTransaction in finally commits only if
						// setTransactionSuccessful was reached.
						sqDb.beginTransaction();
						try {
						for (String keyword : keywords.getDataArray()) {
							stmt.bindString(1, keyword);
							stmt.execute();
						}
						sqDb.setTransactionSuccessful();
						} finally {
							sqDb.endTransaction();
						}
					}
				}
			}
			return result.getData();
		}
		return null;

	
	}

}
