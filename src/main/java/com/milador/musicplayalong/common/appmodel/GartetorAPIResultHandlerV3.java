/*
 * Base listener that routes the outcomes of a MusicPlayAlongTask to hooks that subclasses
 * override, all of which do nothing by default. The background path wraps any throwable into a
 * GartetorApiFailureExceptionV3 and passes it to a typed hook. The UI path sorts the throwable by
 * type into an error code and message, a retry request or an unavailable-token notice. Both
 * dispatchers are final, so subclasses customise only the hooks.
 */
package com.milador.musicplayalong.common.appmodel;

import android.text.TextUtils;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.UnavailableTokenIdException;
import com.milador.lib.model.entity.ErrorCode;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultPostToUIListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.api.GartetorApiFailureExceptionV3;

import java.sql.SQLException;
import java.util.List;

public abstract class GartetorAPIResultHandlerV3<T>  extends TaskResultPostToUIListener<T> {

	protected GartetorAPIResultHandlerV3() {
		super();
	}

	/**
	 * Empty, so results delivered in the background are dropped unless a subclass overrides this.
	 */
	@Override
	protected void receiveResultInBackground(String tag, T result) {
	}

	/**
	 * Final so every failure reaches the typed hook as a GartetorApiFailureExceptionV3. Other
	 * throwables are wrapped, and a null exception is passed on as null.
	 */
	@Override
	public final void receiveExceptionInBackground(MusicPlayAlongTask task, MusicPlayAlongManager caller,
													  Throwable exception) {
		if (exception != null) {
			exception.printStackTrace();
		}

		if (exception instanceof GartetorApiFailureExceptionV3) {
			receiveExceptionInBackground(task, caller, (GartetorApiFailureExceptionV3)exception);
		} else if (exception != null) {
			receiveExceptionInBackground(task, caller, new GartetorApiFailureExceptionV3(exception));
		} else {
			// The cast binds the call to the typed overload instead of re-entering this final
			// method.
			receiveExceptionInBackground(task, caller, (GartetorApiFailureExceptionV3)null);
		}
	}

	@Override
	public final void postException(MusicPlayAlongTask task, MusicPlayAlongManager caller,
									   Throwable exception) {
		// Typed failures keep their own code, formatted message and extra list, and a non-null
		// extra selects the three-argument hook.
		if (exception instanceof GartetorApiFailureExceptionV3) {
			GartetorApiFailureExceptionV3 gartetorApiFailureException = (GartetorApiFailureExceptionV3)exception;
			int errorCode = gartetorApiFailureException.getErrorCode();
			String errorMessage = gartetorApiFailureException.getFormatedMessage();
			List<PackedData.ExceptionPair> extra = gartetorApiFailureException.getExtra();
			if (extra != null) {
				postException(errorCode, errorMessage, extra);
			} else {
				postException(errorCode, errorMessage);
			}
		} else if (exception instanceof  MusicPlayAlongAPIException) {
			MusicPlayAlongAPIException apiException = (MusicPlayAlongAPIException)exception;
			int errorCode = apiException.getErrorCode();
			String errorMessage = apiException.getFormatedMessage();

			// A null or empty message falls back to the app's default error string.
			if (TextUtils.isEmpty(errorMessage)) {
				errorMessage = caller.getContext().getString(R.string.global_default_error_message);
			}

			// Error codes that call for the task to be retried
			if (errorCode == ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE || errorCode == ErrorCode.ERR_CODE_NETWORK_UNREACHABLE) {
				// This branch calls postException only when neither the retry nor the token hook
				// fires, and both of those may fire for one exception.
				postNeedRetry(task, caller);
			}
			
			// A token exception always reaches the token hook, and it reaches postException only
			// if its code is not a network one.
			if (apiException instanceof UnavailableTokenIdException) {
				postUnavailableTokenId(task);
			} else if (errorCode != ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE && errorCode != ErrorCode.ERR_CODE_NETWORK_UNREACHABLE) {
				postException(errorCode, errorMessage);
			}
		} else if (exception != null) {
			// Any other non-null throwable is converted to an API exception, and its message is
			// then looked up through ErrorUtils.
			MusicPlayAlongAPIException apiException = ErrorUtils.convertToApiException(exception);
			GartetorDBHelper.getDatabaseHelper(caller.getContext().getApplicationContext());
            try {
				apiException = ErrorUtils.getErrorMessage(caller.getContext().getApplicationContext(), apiException);
			} catch (SQLException e) {
				e.printStackTrace();
			}
            postException(apiException.getErrorCode(), apiException.getFormatedMessage());
			
		} else {
			// A null exception still reports a failure, using the default code and the default
			// message.
			postException(ErrorCode.ERR_CODE_DEFAULT, caller.getContext().getString(R.string.global_default_error_message));
		}
	}

	/**
	 * No-op hooks that subclasses override to react to each failure kind.
	 */
	public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager caller) {
		
	}
	
	public void postUnavailableTokenId(MusicPlayAlongTask task) {
	}
	
	public void receiveExceptionInBackground(MusicPlayAlongTask task, MusicPlayAlongManager caller,
			GartetorApiFailureExceptionV3 exception) {
	}
	
	public void postException(int errorCode, String errorMessage) {
	}

	public void postException(int errorCode, String errorMessage,
			List<PackedData.ExceptionPair> extra) {
	}
	
	
}
