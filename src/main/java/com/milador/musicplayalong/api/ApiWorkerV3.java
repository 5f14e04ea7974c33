/*
 * Runs one REST call as a Callable. call() builds a RestAPIConfig from the app-type string, the
 * server URL, an optional token and an optional service name, lets the ApiWorkV3 fill in
 * parameters, then sends the request through GartetorBaseApiV3. A request error, a non-success
 * status or an exception inside onCalled is turned into an API exception and passed through the
 * error-message lookup. It is then handed to onError when the work also implements
 * ApiExceptionHandleWorkV3, and rethrown. On success the result comes from onCalled, or from the
 * packed data when no work is set.
 */
package com.milador.musicplayalong.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.MusicPlayAlongAPIServer;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.ErrorUtils;
import com.milador.musicplayalong.R;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class ApiWorkerV3<V> implements Callable<V> {
	private static final String HEADER_CONNECTION = "Connection";
	private static final String CONNECTION_VALUE = "close";
	/**
	 * Created once in the constructor; call() configures it only when apiWork is set.
	 */
	private GartetorBaseApiV3 restApi;
	private Context context;
	private ApiWorkV3<V> apiWork;
	private String tokenId;
	/**
	 * String resource id for the service name; 0 means no service name is added.
	 */
	private int apiId;
	private GartetorBaseApiV3.PayloadCreateAdapter payloadCreateAdapter;

	/**
	 * A null context stays null, which makes call() throw before any request is made.
	 */
	public ApiWorkerV3(Context context) {
		if (context != null) {
			this.context = context;
		}
		restApi = new GartetorBaseApiV3(context);
	}

	public void setPayloadCreateAdapter(GartetorBaseApiV3.PayloadCreateAdapter payloadCreateAdapter) {
		this.payloadCreateAdapter = payloadCreateAdapter;
	}

	public void setApiWork(ApiWorkV3<V> apiWork) {
		this.apiWork = apiWork;
	}

	public void setApiId(int apiId) {
		this.apiId = apiId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	@Override
	public V call() throws Exception {
		if (context == null) {
			throw new MusicPlayAlongAPIException("No Context in ApiWorkerV3.");
		}
		if (apiWork != null) {
			final RestAPIConfig.APIConfigBuilder builder = new RestAPIConfig.APIConfigBuilder();
			builder.setAppType(context.getString(R.string.api_header_app_type)).setUrl(MusicPlayAlongAPIServer.URL(context));
			if (!TextUtils.isEmpty(tokenId)) {
				builder.setTokenId(tokenId);
			}
			if (apiId != 0) {
				builder.setServiceName(context.getString(apiId));
			}
			final RestAPIConfig config = builder.create();
			final Map<String, Object> parameter = new HashMap<String, Object>();
			// The work adds entries to this empty map; if it adds none, the config's parameters
			// are left untouched.
			apiWork.beforeCallApi(context, config, parameter);
			if (!parameter.isEmpty()) {
				config.setParameters(parameter);
			}
			// The request asks the server to close the connection after responding.
			config.addHeader(HEADER_CONNECTION, CONNECTION_VALUE);
			if (AppUtils.isDebuggable(context)) {
				Log.d(getClass().getSimpleName(), "params :" + config.getParameters());
			}
			// The adapter may be null, in which case GartetorBaseApiV3 sends Gson JSON of the
			// parameters instead.
			restApi.setPayloadCreateAdapter(payloadCreateAdapter);
			restApi.setApiConfig(config);

		}

		PackedData<V> packData = null;
		try {
			packData = (PackedData<V>) restApi.doRequest();
		} catch (MusicPlayAlongAPIException e) {
			// Request-level errors reach onError with null packed data because no response was
			// parsed.
			MusicPlayAlongAPIException ex = ErrorUtils.convertToApiException(e);
			MusicPlayAlongAPIException apiEx = queryException(context, ex);
			if (apiWork instanceof ApiExceptionHandleWorkV3) {
				final ApiExceptionHandleWorkV3<V> errorWork = (ApiExceptionHandleWorkV3<V>) apiWork;
				errorWork.onError(context, null, apiEx);
			}
			throw apiEx;
		}
		// A non-success status becomes a GartetorApiFailureExceptionV3 whose error code is the
		// numeric status string. The code stays unset when the status is empty. A null packData
		// skips this check.
		if (packData != null && !packData.isSuccessful()) {
			GartetorApiFailureExceptionV3 apiFailureException = new GartetorApiFailureExceptionV3();
			if (!TextUtils.isEmpty(packData.getStatus())) {
				apiFailureException.setErrorCode(Integer.parseInt(packData.getStatus()));
			}
			// The looked-up exception replaces the local one before its message is rewritten and
			// the server's exception pairs are attached.
			apiFailureException = (GartetorApiFailureExceptionV3) queryException(context, apiFailureException);

			// Words in the formatted message are replaced only when the response carries non-empty
			// replacement data.
			if (packData.getErrorMessageReplacement() != null && !packData.getErrorMessageReplacement().isEmpty()) {
				final String replacedMsg = ErrorUtils.replaceErrorMessageWords(apiFailureException.getFormatedMessage(), packData.getErrorMessageReplacement());
				apiFailureException.setFormatedMessage(replacedMsg);
			}
			apiFailureException.setExtra(packData.getApiException());

			if (apiWork instanceof ApiExceptionHandleWorkV3) {
				final ApiExceptionHandleWorkV3<V> errorWork = (ApiExceptionHandleWorkV3<V>) apiWork;
				errorWork.onError(context, packData, apiFailureException);
			}
			throw apiFailureException;
		}
		if (apiWork != null) {
			try {
				final V result = apiWork.onCalled(context, packData);
				// References are dropped only after onCalled succeeds, so a second call() on this
				// worker throws on the null context.
				context = null;
				apiWork = null;
				payloadCreateAdapter = null;
				return result;
			} catch (Exception e) {
				// Any exception from onCalled, checked or unchecked, is converted and reported
				// together with the packed data it was given.
				MusicPlayAlongAPIException ex = ErrorUtils.convertToApiException(e);
				MusicPlayAlongAPIException apiEx = queryException(context, ex);
				if (apiWork instanceof ApiExceptionHandleWorkV3) {
					final ApiExceptionHandleWorkV3<V> errorWork = (ApiExceptionHandleWorkV3<V>) apiWork;
					errorWork.onError(context, packData, apiEx);
				}
				throw apiEx;
			}
		}
		// With no work set, the response's raw data is returned; a null response yields null.
		if (packData != null) {
			context = null;
			apiWork = null;
			payloadCreateAdapter = null;
			return packData.getData();
		}
		return null;
	}

	/**
	 * Looks up the user-facing error for ex; if the lookup throws SQLException, the original
	 * exception is returned unchanged.
	 */
	private MusicPlayAlongAPIException queryException(Context context, MusicPlayAlongAPIException ex) {
		MusicPlayAlongAPIException apiEx = null;
		try {
			apiEx = ErrorUtils.getErrorMessage(context, ex);

		} catch (SQLException e) {
			e.printStackTrace();
			apiEx = ex;
		}
		return apiEx;
	}

	/**
	 * Clears its token, context, work and adapter after build(), so a second build() gives a
	 * worker without them; only apiId carries over.
	 */
	public static class Builder<V> {
		private Context context;
		private ApiWorkV3 apiWork;
		private String tokenId;
		private int apiId;
		private GartetorBaseApiV3.PayloadCreateAdapter payloadCreateAdapter;

		public Builder(Context c) {
			context = c;
		}

		public Builder setApiId(final int id) {
			apiId = id;
			return this;
		}

		public Builder setApiWork(final ApiWorkV3<V> work) {
			apiWork = work;
			return this;
		}

		public Builder setTokenId(String tokenId) {
			this.tokenId = tokenId;
			return this;
		}
		public Builder setPayloadCreateAdapter(GartetorBaseApiV3.PayloadCreateAdapter payloadCreateAdapter) {
			this.payloadCreateAdapter = payloadCreateAdapter;
			return this;
		}

		public ApiWorkerV3<V> build() {
			final String token = tokenId;
			final Context c = context;
			final ApiWorkV3<V> work = apiWork;
			final int id = apiId;
			final GartetorBaseApiV3.PayloadCreateAdapter adapter = payloadCreateAdapter;
			final ApiWorkerV3<V> apiWorker = new ApiWorkerV3<V>(c);
			apiWorker.setTokenId(token);
			apiWorker.setApiWork(work);
			apiWorker.setApiId(id);
			apiWorker.setPayloadCreateAdapter(adapter);
			tokenId = null;
			context = null;
			apiWork = null;
			payloadCreateAdapter = null;
			return apiWorker;
		}
	}

}
