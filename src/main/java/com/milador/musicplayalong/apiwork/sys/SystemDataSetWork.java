/*
 * Requests the system data set and saves each part of it locally in a fixed order. preExecute sets
 * the response type and a Gson parser that uses RestAPIConfig.DATE_DESERIALIZER for dates.
 * onExecuted passes each section to its own local work: error codes, country codes, contact
 * question types, music stores, user instruments, user interests, player instruments, popular
 * keywords, test categories and test levels. Sections with an update time first record it through
 * LocalApiUpdateTimeWork under an API id, and then their data is saved.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.common.appmodel.entity3.ApiUpdateTime;
import com.milador.musicplayalong.common.appmodel.entity3.PackedContactQuestionType;
import com.milador.musicplayalong.common.appmodel.entity3.PackedErrorCode;
import com.milador.musicplayalong.common.appmodel.entity3.PackedTencentCountryCode;
import com.milador.musicplayalong.common.appmodel.entity3.PackedTestCategory;
import com.milador.musicplayalong.common.appmodel.entity3.PackedTestLevel;
import com.milador.musicplayalong.common.appmodel.entity3.SystemSet;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemDataSetWork implements ModelExecutionHandler<MiladorAPIExecutor, PackedData<SystemSet>, SystemSet> {
	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {
		executor.setEntityType(new TypeToken<PackedData<SystemSet>>() { }.getType());
		GsonBuilder gb = new GsonBuilder();
		gb.registerTypeAdapter(Date.class, RestAPIConfig.DATE_DESERIALIZER);
		// Fields without the @Expose annotation in SystemSet and its parts are skipped during
		// parsing.
		gb.excludeFieldsWithoutExposeAnnotation();
		executor.setParser(gb.create());
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException result) {
	}

	@Override
	public SystemSet onExecuted(Context context, PackedData<SystemSet> result)
			throws Exception {
		if(result != null){
			// This format is passed to the music store, instrument, interest and player instrument
			// works; only the locale differs between debuggable and release builds.
			SimpleDateFormat sdf = null;
			if (AppUtils.isDebuggable(context)) {
				sdf = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
			} else {
				sdf = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss", Locale.UK);
			}
			SystemSet set = result.getData();
			LocalDataExecutor executor;
			// Each handler below runs on an executor freshly obtained from ExecutorUtils rather
			// than on a reused one.
			executor = ExecutorUtils.dataExecutor(context);
			PackedErrorCode errorCode = set.getErrorCodeList();
			// The error code section is optional: without it, neither the AppErrCode update time
			// nor the error code list is written.
			if (errorCode != null) {
				ApiUpdateTime orec = new ApiUpdateTime();
				// dateConvertToDateLong turns the section's update time string into milliseconds
				// for the stored Date.
				orec.setLastTime(new Date(GartetorUtils.dateConvertToDateLong(context, errorCode.getUpdateTime())));
				// Every update-time record built in this method passes 0 to setCreateOrUpdate.
				orec.setCreateOrUpdate(0);
				orec.setApiId("AppErrCode");
				executor.setExecutionHandler(new LocalApiUpdateTimeWork(orec));
				executor.execute();
				executor = ExecutorUtils.dataExecutor(context);
				executor.setExecutionHandler(new LocalErrorCodeSetSaveWork(errorCode.getDataList()));
				executor.execute();
			}
			// Country codes and question types go to their works with ACCESS_SAVE, and no null
			// check is made on the section here.
			PackedTencentCountryCode tencentCountryCode = set.getTencentCountryCode();
			executor = ExecutorUtils.dataExecutor(context);
			LocalTencentCountryCodeWork work = new LocalTencentCountryCodeWork();
			work.setAccess(LocalSystemDataSetWork.ACCESS_SAVE);
			work.setDataSource(tencentCountryCode);
			executor.setExecutionHandler(work);
			executor.execute();
			
			PackedContactQuestionType questionTypes = set.getContactQuestionTypes();
			executor = ExecutorUtils.dataExecutor(context);
			LocalContactQuestionTypeWork questionTypeWork = new LocalContactQuestionTypeWork();
			questionTypeWork.setAccess(LocalSystemDataSetWork.ACCESS_SAVE);
			questionTypeWork.setDataSource(questionTypes);
			executor.setExecutionHandler(questionTypeWork);
			executor.execute();
			
			//音樂商店
			new MusicStoreSetWork().onMusicStore(context, set.getMusicStoreList(), sdf);
			
			//使用者樂器
			new UserInstrumentSetWork().onUserInstrument(context, set.getUserInstruments(), sdf);
			
			//使用者感興趣的音樂風格
			new UserInterestSetWork().onUserInterest(context, set.getUserInterest(), sdf);
			
			//樂器風格
			new PlayerInstrumentSetWork().onPlayerInstrument(context, set.getPlayerInstruments(), sdf);
			
			//熱門關鍵字
			new PoplarKeywordWork().onPoplarKeyword(context, set.getPoplarKeywords());
			
			//樂理測驗開始-----------------------------------------------------------------------------------------------------------
			LocalDataExecutor e;
			//測驗類別
			e = ExecutorUtils.dataExecutor(context);
			// The test category update time is stored under the Exam id before the categories
			// themselves are saved, with a separate executor for each step.
			PackedTestCategory testCategories = set.getTestCategories();
			ApiUpdateTime urec = new ApiUpdateTime();
			urec.setLastTime(new Date(GartetorUtils.dateConvertToDateLong(context, testCategories.getUpdateTime())));
			urec.setCreateOrUpdate(0);
			urec.setApiId("Exam");
			e.setExecutionHandler(new LocalApiUpdateTimeWork(urec));
			e.execute();
			LocalDataExecutor testCategoryExecutor = ExecutorUtils.dataExecutor(context);
			LocalTestCategoryWork testCategoryWork = new LocalTestCategoryWork();
			testCategoryWork.setAccess(LocalSystemDataSetWork.ACCESS_SAVE);
			testCategoryWork.setDataSource(testCategories);
			testCategoryExecutor.setExecutionHandler(testCategoryWork);
			testCategoryExecutor.execute();
			
			//測驗階級
			e = ExecutorUtils.dataExecutor(context);
			// Test levels follow the same two-step pattern under the ExamLevel id.
			PackedTestLevel testLevels = set.getTestLevels();
			urec = new ApiUpdateTime();
			urec.setLastTime(new Date(GartetorUtils.dateConvertToDateLong(context, testLevels.getUpdateTime())));
			urec.setCreateOrUpdate(0);
			urec.setApiId("ExamLevel");
			e.setExecutionHandler(new LocalApiUpdateTimeWork(urec));
			e.execute();
			LocalDataExecutor testLevelExecutor = ExecutorUtils.dataExecutor(context);
			LocalTestLevelWork testLevelWork = new LocalTestLevelWork();
			testLevelWork.setAccess(LocalSystemDataSetWork.ACCESS_SAVE);
			testLevelWork.setDataSource(testLevels);
			testLevelExecutor.setExecutionHandler(testLevelWork);
			testLevelExecutor.execute();
			//樂理測驗結束-----------------------------------------------------------------------------------------------------------		
			
			return set;

		}else{
			// A null reply skips every local save.
			return null;
		}
	}
}
