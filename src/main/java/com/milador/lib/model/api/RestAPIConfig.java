/*
 * Holds the settings for one REST call: URL, headers, timeouts, a request body given either as a
 * JSON string or as a form map, query parameters and values, a target file, the response entity
 * type and a Gson parser. The constructor registers DATE_DESERIALIZER with that parser, so Date
 * fields accept either the pattern below or a seconds timestamp. APIConfigBuilder collects values
 * and create() copies them into a new config. create() then adds the language, content-type, token
 * and app-type headers and clears some builder fields, while keeping others for the next create()
 * call.
 */
package com.milador.lib.model.api;

import android.text.TextUtils;
import android.util.Log;

import com.milador.lib.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * The type Rest api config.
 */
public class RestAPIConfig {
  // Http Header相關常數．
  // Token ID，會員身分識別認證資料
  public static final String HEADER_TOKEN = "AccessToken";
  // App的種類
  public static final String HEADER_APP_TYPE = "AppType";
  // App的版本
  public static final String HEADER_APP_VERSION = "AppVersion";
  // 語系
  public static final String HEADER_LANG = "Accept-Language";
  // content type
  public static final String HEADER_CONTENT_TYPE = "Content-Type";
  public static final String HEADER_CONTENT_LENGTH = "Content-Length";
  // timeout
  public static final int DEFAULT_READ_TIMEOUT = 10 * 1000;
  /**
   * Both defaults are 10000. The builder keeps a default whenever the timeout passed to it is zero
   * or negative.
   */
  public static final int DEFAULT_CONNECTION_TIMEOUT = 10 * 1000;

  /**
   * Dates are parsed with the device's default locale, using this slash-separated, 24-hour
   * pattern.
   */
  private static String DateFormatPattern = "yyyy/MM/dd HH:mm:ss";
  /**
   * The constant DATE_DESERIALIZER.
   */
  public static final JsonDeserializer<Date> DATE_DESERIALIZER = new JsonDeserializer<Date>() {
    // One SimpleDateFormat instance is shared by every parser this class builds. SimpleDateFormat
    // is not thread-safe, so deserialize is synchronized.
    private SimpleDateFormat formater = new SimpleDateFormat(RestAPIConfig.DateFormatPattern,
        Locale.getDefault());

    // An empty string gives null. Text matching the pattern gives the parsed Date. Anything else
    // that reaches the fallback below is read as whole seconds, e.g. "60" gives a Date at 60000
    // ms.
    public synchronized Date deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext context ) throws JsonParseException {
      if ( json instanceof JsonPrimitive ) {
        JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
        if ( jsonPrimitive.isJsonNull() == false ) {
          String jsonTime = jsonPrimitive.getAsString();
          if ( TextUtils.isEmpty( jsonTime ) ) return null;
          try {
            return formater.parse( jsonTime );
          } catch ( ParseException e ) {
            Log.e( getClass().getSimpleName(), "" + e, e );
            // UTC timestamp
            long timestamp = Long.parseLong( jsonTime );
            if ( timestamp > 0 ) return new Date( timestamp * 1000L );
          }
        } else {
          if ( jsonPrimitive.isString() && TextUtils.isEmpty( jsonPrimitive.toString() ) )
            return null;
        }
      }
      // Reached for non-primitive JSON and for timestamps of zero or below, so such fields receive
      // the current time rather than null.
      return new Date( System.currentTimeMillis() );
    }
  };
  private boolean jsonRequestFormat = false;
  /**
   * The Url.
   */
  // 連線網址
  private String url;
  // 回傳Response body時，轉換為Entity的型別
  private Type entityType;
  /**
   * setParser replaces this Gson entirely, so a replacement parser loses the Date handling unless
   * it registers DATE_DESERIALIZER itself.
   */
  private Gson parser;
  private String serviceName;
  private boolean streamingJsonParse;
  private String targetFile;
  private int timeout = DEFAULT_READ_TIMEOUT;
  private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
  /**
   * Hashtable rejects null keys and values, which is why addHeader filters nulls before calling
   * put.
   */
  private Map<String, String> headers = new Hashtable<String, String>();
  private String jsonContent;
  private Map<String, Object> parameters;
  private Map<String, Object> formParams;
  private Map<String, String> values;

  /**
   * This is to create request api. You may use {@link APIConfigBuilder} instead.
   *
   * @param url 連線網址
   */
  RestAPIConfig( String url ) {
    this.url = url;
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapter( Date.class, DATE_DESERIALIZER );
    parser = gsonBuilder.create();
  }

  /**
   * Obtain rest api config.
   *
   * @param url the url
   * @return the rest api config
   */
  public static final RestAPIConfig obtain( String url ) {
    return new RestAPIConfig( url );
  }

  /**
   * Add header.
   *
   * @param headerTag   標籤名稱
   * @param headerValue the header value
   */
  public void addHeader( String headerTag, String headerValue ) {
    // Never overwrites an existing header: the first value stored under a name wins. Null names or
    // values are silently ignored.
    if ( headers.containsKey( headerTag ) == false && headerTag != null &&
        headerValue != null ) {
      headers.put( headerTag, headerValue );
    }
  }

  public void addAllHeaders( Map<String, String> headers ) {
    if ( headers != null ) {
      // Unlike addHeader, putAll overwrites values already stored under the same names. A null key
      // or value in the given map makes Hashtable throw NullPointerException.
      this.headers.putAll( headers );
    }
  }

  public String removeHeader( String headerTag ) {
    // Returns the value that was removed, or null when no header had that name.
    if ( headers.containsKey( headerTag ) ) return headers.remove( headerTag );
    return null;
  }

  public Map<String, String> headers() {
    // Returns the live map, so a caller's changes to it alter this config's headers directly.
    return headers;
  }

  /**
   * 線上api連線網址
   *
   * @return the url
   */
  public String getUrl() {
    return url;
  }

  public Gson getParser() {
    return parser;
  }

  public void setParser( Gson parser ) {
    this.parser = parser;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout( int timeout ) {
    this.timeout = timeout;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout( int connectionTimeout ) {
    this.connectionTimeout = connectionTimeout;
  }

  /**
   * Sets streaming json parse.
   *
   * @param streamingJsonParse the streaming json parse
   */
  public void setStreamingJsonParse( boolean streamingJsonParse ) {
    this.streamingJsonParse = streamingJsonParse;
  }

  /**
   * Is streaming json parse boolean.
   *
   * @return the boolean
   */
  public boolean isStreamingJsonParse() {
    return streamingJsonParse;
  }

  /**
   * Gets service name.
   *
   * @return the service name
   */
  public String getServiceName() {
    return serviceName;
  }

  /**
   * Sets service name.
   *
   * @param serviceName the service name
   */
  public void setServiceName( String serviceName ) {
    this.serviceName = serviceName;
  }

  synchronized JsonDeserializer<Date> getDateDeserializer() {
    // Returns the same static instance that every config shares.
    return DATE_DESERIALIZER;
  }

  /**
   * The full file path of local file.
   */
  public String getTargetFile() {
    return targetFile;
  }

  public void setTargetFile( String targetFile ) {
    this.targetFile = targetFile;
  }

  /**
   * Gets entity type.
   *
   * @return the entity type
   */
  public Type getEntityType() {
    return entityType;
  }

  /**
   * Sets entity type.
   *
   * @param entityType the entity type
   */
  public void setEntityType( Type entityType ) {
    this.entityType = entityType;
  }

  /**
   * The json string for parameter.
   */
  // 要用JSON格式傳輸的資料
  public String getJsonContent() {
    return jsonContent;
  }

  public void setJsonContent( String jsonContent ) {
    // A JSON body and form parameters are mutually exclusive: setting one clears the other.
    this.jsonContent = jsonContent;
    this.formParams = null;
  }

  public Map<String, Object> getFormParameters() {
    return formParams;
  }

  public void setFormParameters( Map<String, Object> formParams ) {
    // Clears any JSON body set earlier, so only the form map remains as the body.
    this.formParams = formParams;
    this.jsonContent = null;
  }

  public void setTokenId( String tokenId ) {
    // The old token is removed first because addHeader would keep it. A null tokenId leaves the
    // config with no token header.
    removeHeader( HEADER_TOKEN );
    this.addHeader( HEADER_TOKEN, tokenId );
  }

  public Map<String, Object> getParameters() {
    return parameters;
  }

  public void setParameters( Map<String, Object> params ) {
    this.parameters = params;
  }

  public Map<String, String> getValues() {
    return values;
  }

  public void setValues( Map<String, String> values ) {
    this.values = values;
  }

  /**
   * Is json request format boolean.
   */
  public boolean isJsonRequestFormat() {
    return jsonRequestFormat;
  }

  /**
   * Sets json request format.
   *
   * @param jsonRequestFormat the json request format
   */
  public void setJsonRequestFormat( boolean jsonRequestFormat ) {
    this.jsonRequestFormat = jsonRequestFormat;
  }

  /**
   * The type Package rest api builder.
   */
  public static final class APIConfigBuilder {
    private String url;
    private Type entityType;
    private Gson parser;
    private String serviceName;
    private String tokenId;
    private String appType;
    private String targetFile;
    /**
     * The builder's defaults match RestAPIConfig's, so a builder with untouched timeouts produces
     * the same values.
     */
    private boolean jsonRequestFormat = false;
    private int timeout = DEFAULT_READ_TIMEOUT;
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private Map<String, Object> parameters;
    private Map<String, String> values;

    public APIConfigBuilder() {
    }

    public APIConfigBuilder setUrl( String val ) {
      url = val;
      return this;
    }

    public APIConfigBuilder setJsonRequestFormat( boolean val ) {
      jsonRequestFormat = val;
      return this;
    }

    public APIConfigBuilder setTimeout( int t ) {
      timeout = t;
      return this;
    }

    public APIConfigBuilder setConnectionTimeout( int t ) {
      connectionTimeout = t;
      return this;
    }

    public APIConfigBuilder setEntityType( Type val ) {
      entityType = val;
      return this;
    }

    public APIConfigBuilder setParser( Gson val ) {
      parser = val;
      return this;
    }

    public APIConfigBuilder setServiceName( String val ) {
      serviceName = val;
      return this;
    }

    public APIConfigBuilder setParameters( Map<String, Object> val ) {
      parameters = val;
      return this;
    }

    public APIConfigBuilder setValues( Map<String, String> val ) {
      values = val;
      return this;
    }

    public APIConfigBuilder setTokenId( String tId ) {
      tokenId = tId;
      return this;
    }

    public APIConfigBuilder setAppType( String appType ) {
      this.appType = appType;
      return this;
    }

    public APIConfigBuilder setTargetFile( String file ) {
      this.targetFile = file;
      return this;
    }

    public RestAPIConfig create() {
      // The config is built from url before url is cleared. A second create() without calling
      // setUrl again gets a null URL.
      RestAPIConfig config = new RestAPIConfig( url );
      url = null;
      int ct = connectionTimeout;
      int t = timeout;
      // Only positive timeouts are applied, e.g. setTimeout(0) leaves the config at 10000.
      if ( ct > 0 ) config.setConnectionTimeout( ct );
      if ( t > 0 ) config.setTimeout( t );
      config.setJsonRequestFormat( jsonRequestFormat );
      config.setEntityType( entityType );
      config.setParameters( parameters );
      // A null parser leaves the config with its own Gson, the one with the date deserializer.
      if ( parser != null ) config.setParser( parser );
      config.setServiceName( serviceName );
      config.setValues( values );
      config.setTargetFile( targetFile );
      // These fields, together with tokenId and appType below, are reset after each create().
      // entityType, targetFile, the timeouts and jsonRequestFormat carry over to the next config.
      parameters = null;
      parser = null;
      serviceName = null;
      values = null;

      // The order matters: these go through addHeader, which skips null values, so a missing
      // country code, token or app type means that header is simply absent.
      config.addHeader( HEADER_LANG, AppUtils.getCountryCode() );
      config.addHeader( HEADER_CONTENT_TYPE, "application/json; charset=utf-8" );
      config.addHeader( HEADER_TOKEN, tokenId );
      config.addHeader( HEADER_APP_TYPE, appType );
      // The token and app type are cleared only after both headers have been added; clearing them
      // earlier would drop those headers.
      tokenId = appType = null;
      return config;
    }
  }
}
