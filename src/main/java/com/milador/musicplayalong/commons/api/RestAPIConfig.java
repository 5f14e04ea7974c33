/*
 * Holds the settings for one REST call (base url, service name, payload maps, timeouts, JSON
 * parser and outgoing headers) and builds them through the nested builder, whose create() copies
 * its fields into a new instance and adds the language, content-type, token and app-type headers.
 * Each config gets its own Gson that decodes Date fields with the shared static deserializer,
 * unless the builder supplies another parser. The calling API class reads the url, service name,
 * payload maps, converters and headers from this object when it sends a request.
 */
package com.milador.musicplayalong.commons.api;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

public class RestAPIConfig {

	/**
	 * The header key : content type
	 */
	public static final String HEADER_CONTENT_TYPE = "Content-Type";

	/**
	 * The header key : language type
	 */
	public static final String HEADER_LANG = "Accept-Language";

	/**
	 * The header key token
	 */
	public static final String HEADER_TOKEN = "AccessToken";
	
	/**
	 * The header key AppType
	 */
	public static final String HEADER_APP_TYPE = "AppType";

	/**
	 * date time format string
	 */
	private static String DateFormatPattern = "yyyy/MM/dd HH:mm:ss";

	/**
	 * Turns a JSON value into a Date. A positive whole-number string is read as seconds since the
	 * epoch, so "1500000000" becomes 1500000000000 ms. Any other non-empty string is parsed with
	 * the year/month/day hour:minute:second pattern and yields null if it does not match. An empty
	 * string also gives null, while a JSON object or array gives the current time.
	 */
	private static JsonDeserializer<Date> DATE_DESERIALIZER = new JsonDeserializer<Date>() {
		
		// One formatter is shared by every config and thread through the static field, which is
		// why parsing locks on it; it uses the device's default locale.
		private SimpleDateFormat formater = new SimpleDateFormat(DateFormatPattern,
				Locale.getDefault());

		public Date deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context)
				throws com.google.gson.JsonParseException {
			Date date = null;
			if (json instanceof JsonPrimitive) {
				JsonPrimitive js = json.getAsJsonPrimitive();
				if (!js.isJsonNull()) {
					String s = js.getAsString();
					if (!TextUtils.isEmpty(s)) {
						long timestamp = 0;
						try {
							timestamp = Long.parseLong(s);
						} catch (NumberFormatException e) {
							// not a timestamp in seconds, parse it with the date pattern
						}
						// Zero, negative or non-numeric strings leave timestamp at 0 and fall
						// through to pattern parsing, so "0" ends as null rather than the epoch.
						if (timestamp > 0) {
							// Multiplying by 1000 converts seconds to the milliseconds Date
							// expects.
							return new Date(timestamp * 1000);
						}
						try {
							synchronized (formater) {
								return formater.parse(js.getAsString());
							}
						} catch (ParseException e) {
							Log.e(getClass().getSimpleName(), "" + e, e);
							return date;
						}
					}
					return date;
				} else {
					if (js.isString() && TextUtils.isEmpty(js.toString())) {
						return date;
					}
				}
			}
			// Values that are not JSON primitives arrive here and are stamped with the current
			// time instead of failing.
			date = new Date(System.currentTimeMillis());
			return date;
		}
	};

	/**
	 * the api url
	 */
	private String url;

	private String targetFile;

	/**
	 * json parser, default using Gson
	 */
	private Gson parser;

	/**
	 * post json format
	 */
	private boolean jsonRequestFormat = false;

	/**
	 * request timeout
	 */
	private int timeout = 5000;

	/**
	 * connection timeout
	 */
	private int connectionTimeout = 5000;

	/**
	 * the service name
	 */
	private String serviceName;

	/**
	 * parameters
	 */
	private Map<String, Object> parameters;

	/**
	 * if parameters is null then using this collection.
	 */
	private Map<String, String> values;

	/**
	 * string converter
	 */
	public final StringHttpMessageConverter stringConverter = new StringHttpMessageConverter(
			Charset.forName("UTF-8"));

	/**
	 * Gson parser
	 */
	public final GsonHttpMessageConverter gsonConverter = new GsonHttpMessageConverter();

	/**
	 * request http headers
	 */
	public final HttpHeaders requestHeaders = new HttpHeaders();

	/**
	 * Package-private, so callers outside this package get instances through APIConfigBuilder. The
	 * Gson built here already knows the Date rule; setParser replaces it wholesale, dropping that
	 * rule unless the new parser registers it too.
	 */
	RestAPIConfig(String url) {
		this.url = url;
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Date.class, DATE_DESERIALIZER);
		parser = builder.create();
	}

	/**
	 * 
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * 
	 * @return gson parser
	 */
	public Gson getParser() {
		return parser;
	}

	public void setParser(Gson _parser) {
		this.parser=_parser;
	}
	
	/**
	 * post json data format
	 * 
	 * @return
	 */
	public boolean isJsonRequestFormat() {
		return this.jsonRequestFormat;
	}

	public void setJsonRequestFormat(boolean jsonRequestFormat) {
		this.jsonRequestFormat = jsonRequestFormat;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int timeout) {
		this.connectionTimeout = timeout;
	}

	public String getServiceName() {
		return this.serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

	public Map<String, String> getValues() {
		return values;
	}

	public void setValues(Map<String, String> values) {
		this.values = values;
	}

	/**
	 * Returns the same static deserializer that every config's default Gson uses.
	 */
	synchronized JsonDeserializer<Date> getDateDeserializer() {
		return DATE_DESERIALIZER;
	}

	public String getTargetFile() {
		return targetFile;
	}

	public void setTargetFile(String targetFile) {
		this.targetFile = targetFile;
	}

	/**
	 * Collects settings across chained calls; create() reads them all at once.
	 */
	public static final class APIConfigBuilder {

		/**
		 * the api url
		 */
		private String url;

		private String targetFile;

		/**
		 * post json format
		 */
		private boolean jsonRequestFormat = false;

		/**
		 * json parser
		 */
		private Gson parser;

		/**
		 * request timeout
		 */
		private int timeout = 5000;

		/**
		 * connection timeout
		 */
		private int connectionTimeout = 5000;

		/**
		 * the service name
		 */
		private String serviceName;

		/**
		 * parameters
		 */
		private Map<String, Object> parameters;

		/**
		 * if parameters is null then using this collection.
		 */
		private Map<String, String> values;

		/**
		 * Becomes the AccessToken header value; it is not kept as a field of the config.
		 */
		private String tokenId;

		/**
		 * Becomes the AppType header value.
		 */
		private String appType;

		public APIConfigBuilder setUrl(String url) {
			this.url = url;
			return this;
		}

		public APIConfigBuilder setJsonRequestFormat(boolean jsonRequestFormat) {
			this.jsonRequestFormat = jsonRequestFormat;
			return this;
		}

		public APIConfigBuilder setTimeout(int timeout) {
			this.timeout = timeout;
			return this;
		}

		public APIConfigBuilder setConnectionTimeout(int timeout) {
			this.connectionTimeout = timeout;
			return this;
		}

		public APIConfigBuilder setParser(Gson parser) {
			this.parser = parser;
			return this;
		}

		public APIConfigBuilder setServiceName(String serviceName) {
			this.serviceName = serviceName;
			return this;
		}

		public APIConfigBuilder setParameters(Map<String, Object> parameters) {
			this.parameters = parameters;
			return this;
		}

		public APIConfigBuilder setValues(Map<String, String> values) {
			this.values = values;
			return this;
		}

		public APIConfigBuilder setTokenId(String tokenId) {
			this.tokenId = tokenId;
			return this;
		}
		
		/**
		 * 
		 * @param appType the app type header value
		 * @return builder
		 */
		public APIConfigBuilder setAppType(String appType) {
			this.appType=appType;
			return this;
		}
		
		public APIConfigBuilder setTargetFile(String targetFile) {
			this.targetFile=targetFile;
			return this;
		}
		
		/**
		 * 
		 * @return Create a RestAPIConfig
		 */
		public RestAPIConfig create() {
			// url, parameters, parser, serviceName, values, tokenId and appType are nulled after
			// use, so a reused builder must set them again. Timeouts, jsonRequestFormat and
			// targetFile carry over to the next create().
			RestAPIConfig apiConfig = new RestAPIConfig(this.url);
			url = null;
			int cTimeout = this.connectionTimeout;
			int timeout = this.timeout;
			// Non-positive timeouts are ignored and leave the config's 5000 ms default, so
			// setTimeout(0) still yields 5000.
			if (cTimeout > 0) {
				apiConfig.setConnectionTimeout(cTimeout);
			}
			if (timeout > 0) {
				apiConfig.setTimeout(timeout);
			}
			apiConfig.setJsonRequestFormat(this.jsonRequestFormat);
			apiConfig.setParameters(this.parameters);
			// A null parser keeps the constructor's Gson with the Date rule.
			if (parser != null) {
				apiConfig.setParser(parser);
			}
			apiConfig.setServiceName(this.serviceName);
			apiConfig.setValues(this.values);
			apiConfig.setTargetFile(targetFile);
			parameters = null;
			parser = null;
			serviceName = null;
			values = null;
			// Builds a language-country tag from the device locale; en and US give "en-US".
			apiConfig.requestHeaders.add(HEADER_LANG, Locale.getDefault()
					.getLanguage() + "-" + Locale.getDefault().getCountry());
			apiConfig.requestHeaders.add(HEADER_CONTENT_TYPE,
					"application/json");
			// Token and app type are added even when unset, so each header carries whatever the
			// builder held, possibly null.
			apiConfig.requestHeaders.add(HEADER_TOKEN, this.tokenId);
			apiConfig.requestHeaders.add(HEADER_APP_TYPE, appType);
			this.tokenId = null; 
			this.appType = null; 
			return apiConfig;
		}

	}// The End class

}// The End class
