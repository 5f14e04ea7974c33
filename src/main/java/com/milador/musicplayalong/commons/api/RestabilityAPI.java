/*
 * Base for REST calls that POST a subclass-built payload to the config's url plus service name,
 * then decode the String reply with the config's Gson into a type the caller chooses. doRequest
 * drives the sequence: the beforeRequest hook, the checks, onCreatePayload, and a fresh
 * RestTemplate with converters and timeouts from the config. It then runs the exchange, the
 * parsing, a token check on PackedData results and the afterRequest hook. Transport, HTTP and
 * parse failures surface as MusicPlayAlongAPIException or JsonParseException. A config must be
 * set, through the constructor or setApiConfig, before any call.
 */
package com.milador.musicplayalong.commons.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.api.APIErrCodeList;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.utility.AppUtils;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * 
 * @param <P>
 *            Request payload for Spring rest template
 */
public abstract class RestabilityAPI<P> {

	/**
	 * Enables logging of urls, payloads and responses; the constructor sets it from whether the
	 * app is debuggable.
	 */
	private boolean DEBUG_MODE = false;

	private RestAPIConfig apiConfig;

	/**
	 * APP context
	 */
	private Context appContext;

	/**
	 * return the request payload
	 * 
	 * @param serviceName
	 *            the service name for the REST service.
	 * @param parameters
	 *            the REST API parameters.
	 * @param values
	 *            the REST API parameters. Not a key-value data.
	 * @return payload
	 */
	protected abstract P onCreatePayload(String serviceName,
			Map<String, Object> parameters, Map<String, String> values);

	/**
	 * Rest API communicates here.
	 * 
	 * @param appContext
	 */
	protected RestabilityAPI(Context appContext) {
		this(appContext, null);
	}

	/**
	 * Rest API communicates here.
	 * 
	 * @param appContext
	 */
	protected RestabilityAPI(Context appContext, RestAPIConfig apiConfig) {
		this.appContext = appContext;
		this.apiConfig = apiConfig;
		DEBUG_MODE = false;
		if (!DEBUG_MODE) {
			DEBUG_MODE = AppUtils.isDebuggable(appContext);
		}
	}

	/**
	 * 
	 * @param apiConfig
	 *            request API config
	 */
	public void setApiConfig(RestAPIConfig apiConfig) {
		this.apiConfig = apiConfig;
	}

	/**
	 * 
	 * @return request timeout
	 */
	protected int getConnectionTimeout() {
		// Falls back to 5000 ms when no config is set, matching the config's own default.
		return this.apiConfig == null ? 5000
				: this.apiConfig.getConnectionTimeout();
	}

	/**
	 * 
	 * @return APP context
	 */
	public Context getAppContext() {
		return appContext;
	}

	/**
	 * Runs before the url and service-name checks, so an override may still adjust the config,
	 * such as its service name, before they are read.
	 */
	protected void beforeRequest(RestAPIConfig apiConfig) {

	}

	/**
	 * Receives the parsed result just before it is returned; an override may throw to reject it.
	 */
	protected <T> void afterRequest(T result) throws MusicPlayAlongAPIException {}

	/**
	 * a WS rest generic method
	 * 
	 * @param <T>
	 *            type will be returned
	 * @param type
	 *            the return json data type
	 * @return return json data type
	 * @throws JsonParseException
	 *             if json is corrupt
	 */
	@SuppressWarnings("unchecked")
	protected <T> T doRequest(Type type) throws JsonParseException,
			MusicPlayAlongAPIException {
		if (this.apiConfig == null) {
			throw new MusicPlayAlongAPIException(
					"You must setup a RestAPIConfig before you access the doRequest method.");
		} else {
			this.beforeRequest(this.apiConfig);
		}
		if (TextUtils.isEmpty(this.apiConfig.getUrl())) {
			throw new MusicPlayAlongAPIException(
					"There is no url to access. URL :"
							+ this.apiConfig.getUrl());
		}
		if (TextUtils.isEmpty(this.apiConfig.getServiceName())) {
			throw new MusicPlayAlongAPIException(
					"There is no service resource to access. service :"
							+ this.apiConfig.getServiceName());
		}
		
		// Url and service name are joined with no separator, so "host/api/" plus "login" gives
		// "host/api/login"; a slash missing on both sides would run the two together.
		String combUrl = this.apiConfig.getUrl()
				+ this.apiConfig.getServiceName();
		P payload = onCreatePayload(this.apiConfig.getServiceName(),
				this.apiConfig.getParameters(), this.apiConfig.getValues());
		if (DEBUG_MODE) {
			Log.d(getClass().getSimpleName(), "url=" + this.apiConfig.getUrl()
					+ "\r\n, service name =" + this.apiConfig.getServiceName()
					+ "\r\n, concat url :" + combUrl + "\r\n, payload :  "
					+ payload);
		}
		if (!TextUtils.isEmpty(combUrl)) {
			HttpEntity<P> reqEntity = new HttpEntity<P>(payload,
					this.apiConfig.requestHeaders);

			// A new template per call. The Gson, String and form converters are appended after the
			// template's defaults, and because the template picks the first converter that fits a
			// type, the earlier ones take precedence.
			RestTemplate restTemplate = new RestTemplate();
			if (this.apiConfig.isJsonRequestFormat()) {
				restTemplate.getMessageConverters().add(
						this.apiConfig.gsonConverter);
			}
			restTemplate.getMessageConverters().add(
					this.apiConfig.stringConverter);
				
			FormHttpMessageConverter formConverter=new FormHttpMessageConverter();
			formConverter.setCharset(Charset.defaultCharset());
			restTemplate.getMessageConverters().add(formConverter);
			
			// ===============Setup connection timeout =======
			SimpleClientHttpRequestFactory rf = (SimpleClientHttpRequestFactory) restTemplate
					.getRequestFactory();
			// Both values are milliseconds from the config; the read timeout comes from
			// getTimeout.
			rf.setReadTimeout(this.apiConfig.getTimeout());
			rf.setConnectTimeout(this.apiConfig.getConnectionTimeout());

			ResponseEntity<String> resp = null;
			try {
				resp = restTemplate.exchange(combUrl, HttpMethod.POST,
						reqEntity, String.class);
			} catch (ResourceAccessException rae) {
				// I/O failures such as no connection or a timeout get error code -10 and the
				// localized no-network message. Other failures, including HTTP error statuses
				// raised by the template's default error handler, are wrapped with their own
				// message.
				MusicPlayAlongAPIException apiException = new MusicPlayAlongAPIException(
						getAppContext().getString(R.string.err_no_network), rae);
				apiException.setErrorCode(-10);
				throw apiException;
			} catch (RuntimeException re) {
				throw new MusicPlayAlongAPIException(re.getMessage(), re);
			} catch (Exception e) {
				throw new MusicPlayAlongAPIException(e.getMessage(), e);
			}

			if (resp == null) {
				throw new MusicPlayAlongAPIException("No response :" + resp);
			}

			if (DEBUG_MODE) {
				Log.d(getClass().getSimpleName(), "response status code="
						+ resp.getStatusCode() + "\r\n, has body ?"
						+ resp.hasBody() + "\r\n, headers :"
						+ resp.getHeaders());
			}

			String body = resp.getBody();

			// A null type or empty body fails here, outside the try, so this JsonParseException
			// escapes unchanged.
			if (TextUtils.isEmpty(body) || type == null) {
				throw new JsonParseException(
						"There is no json data or data type for parser. data :"
								+ body);
			}

			try {
				// A missing parser throws inside the try, so it lands in the JsonParseException
				// handler below.
				if (this.apiConfig.getParser() == null) {
					throw new JsonParseException(
							"There is no Gson parser to parse json data.");
				}
				T t = this.apiConfig.getParser().fromJson(body, type);

				if (DEBUG_MODE) {
					Log.d(getClass().getSimpleName(), "after parsed entity=" + t
							+ "\r\n, response string:" + body);
				}

				// A PackedData that reports failure together with an unavailable token becomes
				// UnavailableTokenIdException, which carries error code 9.
				if (t instanceof PackedData) {
					PackedData<T> pd = (PackedData<T>) t;
					if (!pd.isSuccessful()
							&& !pd.isTokenIdAvailable()) {
						throw new UnavailableTokenIdException(getAppContext()
								.getString(R.string.err_invalid_token));
					}
				}
				afterRequest(t);
				return t;
					
			} catch (JsonParseException jpe) {
				// the body may be an error status response, try to read its status code
				if (body != null && body.contains("{\"status\":")) {
					// The body is reread as PackedData<String>. APIErrCodeList maps the server
					// status to the exception message, and the status is parsed as the error code,
					// an empty status giving 0. If the reread reports success, or no parser is
					// set, nothing is thrown and control reaches the final return null.
					Type type2 = new TypeToken<PackedData<String>>() {
					}.getType();
					if (this.apiConfig.getParser() != null) {
						PackedData<String> errorRS = this.apiConfig
								.getParser().fromJson(body, type2);
						if (!errorRS.isSuccessful()) {
							MusicPlayAlongAPIException exception = new MusicPlayAlongAPIException(
									APIErrCodeList.getError(errorRS.getStatus()));
							exception
									.setErrorCode(TextUtils.isEmpty(errorRS
											.getStatus()) ? 0 : Integer
											.parseInt(errorRS.getStatus()));
							throw exception;
						}
					}
				} else {
					throw new JsonParseException(
							"Gson deserialize exception, json : " + body + "\r\n"
									+ jpe, jpe);
				}
			} catch (RuntimeException re) {
				// Other runtime errors raised while parsing or checking the result are rethrown as
				// JsonParseException with the raw body appended.
				throw new JsonParseException(
						"Gson deserialize exception, json : " + body + "\r\n"
								+ re, re);
			}

		}
		// Reached when the error handling above throws nothing.
		return null;
	}// ===============The END of doRequest==========

}// The End class
