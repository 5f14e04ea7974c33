/*
 * Gson maps each API response onto this generic envelope: a status string, a typed data payload, a
 * list of key/value error entries and a list of replacement strings. The two-argument constructor
 * instead builds an envelope locally from a status and a Throwable. Callers check the outcome with
 * isSuccessful and isTokenIdAvailable before reading getData.
 */
package com.milador.lib.model.api;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 此物件是回傳資料的結構，為了讓api response data按照此結構
 */
public class PackedData<D>
{
	public static final String JSON_STATUS = "status";
	public static final String JSON_DATA = "data";
	public static final String JSON_EXCEPTION = "exception";
	public static final String JSON_REPLACEMENT = "replaceString";
	// 回傳結果正確的代碼
	public static final String RESULT_SUCCESS_CODE = "0";

	/**
	 * isTokenIdAvailable returns false only for this exact status; any other status, null
	 * included, counts as available.
	 */
	public static final String RESULT_UNAVAILABLE_TOKENID = "9";

	// 使用retrofit發問時發生錯誤回傳的狀態
	public static final String RESULT_RETROFIT_ERROR_CODE = "result_retrofit_error_code";
	/**
	 * None of these codes is numeric, so none can equal RESULT_SUCCESS_CODE, and isSuccessful
	 * returns false for all of them.
	 */
	public static final String RESULT_NO_NETWORK_NO_CACHE_ERROR_CODE = "result_no_network_no_cache_error_code";
	public static final String RESULT_SQL_ERROR_CODE = "result_sql_error_code";
	// 指出錯誤的代碼與資訊
	public static class ExceptionPair implements Serializable
	{
		@SerializedName("Key")
		private String key;
		@SerializedName("Value")
		private String value;

		public String getKey()
		{
			return key;
		}

		public void setKey( String key )
		{
			this.key = key;
		}

		public String getValue()
		{
			return value;
		}

		public void setValue( String value )
		{
			this.value = value;
		}
	}
	@Expose
	@SerializedName(JSON_STATUS)
	private String status;
	@Expose
	@SerializedName(JSON_DATA)
	private D data;
	@Expose
	@SerializedName(JSON_EXCEPTION)
	private List<ExceptionPair> apiException;
	@Expose
	@SerializedName(JSON_REPLACEMENT)
	private List<String> errorMessageReplacement;

	/**
	 * Has no Gson annotations; it is set by the two-argument constructor to carry a failure cause
	 * alongside the status.
	 */
	Throwable throwable;

	public PackedData()
	{
	}

	public PackedData( String status, Throwable t )
	{
		this.status = status;
		this.throwable = t;
	}

	public Throwable getThrowable()
	{
		return throwable;
	}

	public boolean isSuccessful()
	{
		// TextUtils.equals accepts null, so an envelope with no status reports failure instead of
		// throwing.
		return TextUtils.equals( status, RESULT_SUCCESS_CODE );
	}

	public boolean isTokenIdAvailable()
	{
		return !TextUtils.equals( status, RESULT_UNAVAILABLE_TOKENID );
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus( String status )
	{
		this.status = status;
	}

	public D getData()
	{
		return data;
	}

	public void setData( D data )
	{
		this.data = data;
	}

	public List<ExceptionPair> getApiException()
	{
		return apiException;
	}

	public void setApiException( List<ExceptionPair> apiException )
	{
		this.apiException = apiException;
	}

	public List<String> getErrorMessageReplacement()
	{
		return errorMessageReplacement;
	}

	public void setErrorMessageReplacement( List<String> errorMessageReplacement )
	{
		this.errorMessageReplacement = errorMessageReplacement;
	}

	/**
	 * Splits string data on '|' and parses each non-empty piece, e.g. "12|3||7" gives pieces "12",
	 * "3", "", "7" and returns [12, 3, 7]. Non-string or null data returns an empty array. A piece
	 * such as "a" or " 3" makes Integer.valueOf throw NumberFormatException.
	 */
	public int[] parseResponseCodeFromData()
	{
		if( data instanceof String )
		{
			String datas[] = ((String)data).split( "\\|" );
			List<Integer> results = new ArrayList<Integer>();
			for( String d : datas )
			{
				if( d != null && d.length() > 0 ) results.add( Integer.valueOf(d) );
			}
			int retval[] = new int[results.size()];
			int i = 0;
			for( Integer r : results ) retval[i++] = r.intValue();
			return retval;
		}
		return new int[0];
	}

	@Override
	public String toString()
	{
		// Only status and data are printed; the error entries, the replacements and the throwable
		// are left out.
		final StringBuffer sb = new StringBuffer( "PackedData{" );
		sb.append( "status='" ).append( status ).append( '\'' );
		sb.append( ", data=" ).append( data );
		sb.append( '}' );
		return sb.toString();
	}
}
