/*
 * Turns any task failure into an error code and display message and passes them to one of two
 * abstract postException overloads that subclasses implement. GartetorApiFailureExceptionV3
 * failures keep their extra exception pairs and go to the four-argument overload when extras
 * exist; any other non-null throwable goes to the three-argument one. A null throwable gets
 * ErrorCode.ERR_CODE_DEFAULT and the app's default error message string.
 */
package com.milador.musicplayalong.common.appmodel;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.entity.ErrorCode;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;

import java.sql.SQLException;
import java.util.List;

public abstract class PostSimpleExceptionListener implements ModelApi.PostExceptionListener {

	protected PostSimpleExceptionListener() {
	}

	@Override
	public final boolean postException(ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable throwable) {
		boolean isHandled = false;
		if (throwable instanceof GartetorApiFailureExceptionV3) {
			GartetorApiFailureExceptionV3 apiFailureException = (GartetorApiFailureExceptionV3) throwable;

			List<PackedData.ExceptionPair> exePairs = apiFailureException.getExtra();
			MusicPlayAlongAPIException apiEx = ErrorUtils.convertToApiException(apiFailureException);

			GartetorDBHelper.getDatabaseHelper(manager.getContext().getApplicationContext());
			// If getErrorMessage throws SQLException, apiEx keeps the value from
			// convertToApiException, so a code and message are still posted.
			try {
				apiEx = ErrorUtils.getErrorMessage(manager.getContext().getApplicationContext(), apiEx);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			int errorCode = apiEx.getErrorCode();
			String errorMsg = apiEx.getFormatedMessage();

			// A null extras list falls back to the three-argument overload, so the four-argument
			// one only ever receives a non-null list.
			if (exePairs != null) {
				isHandled = postException(modelApi, errorCode, errorMsg, exePairs);
			} else {
				isHandled = postException(modelApi, errorCode, errorMsg);
			}
		} else if (throwable != null) {
			MusicPlayAlongAPIException apiEx = ErrorUtils.convertToApiException(throwable);

			GartetorDBHelper.getDatabaseHelper(manager.getContext().getApplicationContext());
			try {
				apiEx = ErrorUtils.getErrorMessage(manager.getContext().getApplicationContext(), apiEx);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			isHandled = postException(modelApi, apiEx.getErrorCode(), apiEx.getFormatedMessage());
		} else {
			isHandled = postException(modelApi, ErrorCode.ERR_CODE_DEFAULT, manager.getContext().getString(R.string.global_default_error_message));
		}

		return isHandled;
	}

	public abstract boolean postException(ModelApi modelApi, int errorCode, String errorMsg);

	public abstract boolean postException(ModelApi modelApi, int errorCode, String errorMsg, List<PackedData.ExceptionPair> extras);
}
