/*
 * Throwables reach simpleHandleException. Exceptions that are already MusicPlayAlongAPIException
 * pass through unchanged; anything else goes to convertToApiException, which picks an error code
 * from the exception type and from substrings of its message. That code then keys an ORMLite query
 * on the error_code column of MiladorErrorTable, and the row's display message becomes the
 * exception's formatted message. Each public method that takes a Context gets the DAO from
 * DataSyncDatabaseHelper2 and hands it to a private overload that takes the DAO directly.
 * replaceErrorMessageWords fills numbered placeholders in such a message afterwards.
 */
package com.milador.lib.utility;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.UnavailableTokenIdException;
import com.milador.lib.model.database.MiladorErrorTable;
import com.milador.lib.model.database.DataSyncDatabaseHelper2;
import com.milador.lib.model.entity.ErrorCode;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONException;

/**
 * Static helpers that turn any Throwable into a MusicPlayAlongAPIException with a numeric error
 * code, then look up a display message for that code in the MiladorErrorTable.
 */
public class ErrorUtils {
	/**
	 * These are matched with String.contains, so parentheses and colons are compared literally,
	 * not as regex.
	 */
	public static final String REGULAR_SOCKET_TIMEOUT = "SocketTimeoutException";
	public static final String REGULAR_CONNECTION_REFUSED = "(Connection refused)";
	public static final String REGULAR_FAIL_TO_CONNECT_TO_IP = "I/O error: failed to connect to";
	public static final String REGULAR_CONNECTION_RESET_BYPEER = "recvfrom failed: ECONNRESET (Connection reset by peer)";
	public static final String REGULAR_NETWORK_UNREACHABLE = "connect failed: ENETUNREACH";
	public static final String REGULAR_JSON_NO_FIELD = "No value for";
	
	private ErrorUtils(){
		
	}
	
	/**
	 * Never throws on a database failure; the private overload falls back to the unformatted
	 * exception.
	 */
	public static final MusicPlayAlongAPIException simpleHandleException(Context context, Throwable e){
		DataSyncDatabaseHelper2 helper2 = DataSyncDatabaseHelper2.getDatabaseHelper(context);
		RuntimeExceptionDao<MiladorErrorTable, Integer> miladorErrorTableDao = helper2.getMiladorErrorDao();
		return simpleHandleException(e, miladorErrorTableDao);
	}
	
	private static MusicPlayAlongAPIException simpleHandleException(Throwable e, RuntimeExceptionDao<MiladorErrorTable, Integer> miladorErrorTableDao){
		// An exception that is already the API type is returned as it is. It keeps its code, even
		// the default one, and gets no database lookup.
		if(e instanceof MusicPlayAlongAPIException) return (MusicPlayAlongAPIException) e;
		MusicPlayAlongAPIException convertedException = convertToApiException(e);
         try {
 			return getErrorMessage(convertedException, miladorErrorTableDao);
 		} catch (SQLException e1) {
 			e1.printStackTrace();
 			return convertedException;
 		}
	}
	
	/**
	 * UnavailableTokenIdException always gets ERR_CODE_UNAVAILABLE_TOKEN. An API exception with a
	 * positive code other than the default is returned untouched, and any other API exception is
	 * re-examined by its message. Every other Throwable is wrapped with ERR_CODE_DEFAULT. When the
	 * input is already an API exception, that same instance is modified.
	 */
	public static final MusicPlayAlongAPIException convertToApiException(Throwable e){
		final String message = e.getMessage();
		MusicPlayAlongAPIException apiException = null;
		if(e instanceof UnavailableTokenIdException){
			apiException = (MusicPlayAlongAPIException)e;
			apiException.setErrorCode(ErrorCode.ERR_CODE_UNAVAILABLE_TOKEN);
			return apiException;
		} 
		if(e instanceof MusicPlayAlongAPIException){
			apiException = (MusicPlayAlongAPIException)e;
			if(apiException.getErrorCode()<=0 || 
					apiException.getErrorCode()==ErrorCode.ERR_CODE_DEFAULT){
				//need to check if message matches.
			} else{
				return apiException;
			}
		} else{
			apiException = new MusicPlayAlongAPIException(e);
			apiException.setErrorCode(ErrorCode.ERR_CODE_DEFAULT);
		}
		// A null or empty message keeps the code chosen above, which is the default for wrapped
		// throwables.
		if(TextUtils.isEmpty(message)){
			return apiException;
		}
		// These are separate ifs, so each match overwrites the previous one and the last match
		// wins. For example, a message holding both "SocketTimeoutException" and "ECONNRESET
		// (Connection reset by peer)" ends up with ERR_CODE_CONNECTION_RESET_BYPEER.
		if(message.contains(REGULAR_SOCKET_TIMEOUT)){
        	apiException.setErrorCode(ErrorCode.ERR_CODE_SOCKET_TIMEOUT);
        } 
        if(message.contains(REGULAR_CONNECTION_REFUSED)){
        	apiException.setErrorCode(ErrorCode.ERR_CODE_CONNECTION_REFUSED);
        } 
        if(message.contains(REGULAR_FAIL_TO_CONNECT_TO_IP)){
        	apiException.setErrorCode(ErrorCode.ERR_CODE_FAIL2_CONNECT_TO_IP);
        } 
        if(message.contains(REGULAR_NETWORK_UNREACHABLE)){
        	apiException.setErrorCode(ErrorCode.ERR_CODE_NETWORK_UNREACHABLE);
        } else if (e instanceof JSONException && message.contains(REGULAR_JSON_NO_FIELD)){
        	apiException.setErrorCode(ErrorCode.ERR_CODE_JSON_NO_FIELD);
        }
        if(message.contains(REGULAR_CONNECTION_RESET_BYPEER)){
        	apiException.setErrorCode(ErrorCode.ERR_CODE_CONNECTION_RESET_BYPEER);
        }
        return apiException;
	}
	
	/**
	 * Returns the display message for a code, or null when no row matches or the message is empty.
	 * An SQLException from the query is printed rather than passed on.
	 */
	public static final String getErrorMessageByErrorCode(Context context, int errorCode) throws SQLException{
		DataSyncDatabaseHelper2 helper2 = DataSyncDatabaseHelper2.getDatabaseHelper(context);
		RuntimeExceptionDao<MiladorErrorTable, Integer> miladorErrorTableDao = helper2.getMiladorErrorDao();
		try{
			QueryBuilder<MiladorErrorTable, Integer> queryBuilder = miladorErrorTableDao.queryBuilder();
        	// The string "error_code" has to match the column name mapped by MiladorErrorTable.
        	queryBuilder.where().eq("error_code", errorCode);
        	MiladorErrorTable miladorErrorTable = queryBuilder.queryForFirst();
        	if(miladorErrorTable!=null && !TextUtils.isEmpty(miladorErrorTable.getDisplayMessage())){
        		return miladorErrorTable.getDisplayMessage();
        	}
		} catch(SQLException e){
			e.printStackTrace();
		}
    	return null;
	}
	
	
	public static final MusicPlayAlongAPIException getErrorMessage(Context context, MusicPlayAlongAPIException apiException) throws SQLException{
		DataSyncDatabaseHelper2 helper2 = DataSyncDatabaseHelper2.getDatabaseHelper(context);
		RuntimeExceptionDao<MiladorErrorTable, Integer> miladorErrorTableDao = helper2.getMiladorErrorDao();
		return getErrorMessage(apiException, miladorErrorTableDao);
	}
	
	/**
	 * Copies the display message of the first row with the exception's code into the same instance
	 * and returns it. A null exception or DAO gives null, a missing row leaves the message
	 * unchanged, and an empty display message is copied as it is. An SQLException from the query
	 * propagates.
	 */
	private static MusicPlayAlongAPIException getErrorMessage(MusicPlayAlongAPIException apiException, RuntimeExceptionDao<MiladorErrorTable, Integer> miladorErrorTableDao) throws SQLException {
		if(apiException==null || miladorErrorTableDao==null) return null;
		final int errorCode = apiException.getErrorCode();
		QueryBuilder<MiladorErrorTable, Integer> queryBuilder = miladorErrorTableDao.queryBuilder();
		queryBuilder.where().eq("error_code", errorCode);
    	MiladorErrorTable miladorErrorTable = queryBuilder.queryForFirst();
    	if(miladorErrorTable!=null){
    		apiException.setFormatedMessage(miladorErrorTable.getDisplayMessage());
    	} 
		return apiException;
	}
	
	public static final MusicPlayAlongAPIException getErrorMessage(Context context, MusicPlayAlongAPIException apiException, String prefix) throws SQLException{
		DataSyncDatabaseHelper2 helper2 = DataSyncDatabaseHelper2.getDatabaseHelper(context);
		RuntimeExceptionDao<MiladorErrorTable, Integer> miladorErrorTableDao = helper2.getMiladorErrorDao();
		return getErrorMessage(apiException, miladorErrorTableDao, prefix);
	}
	
	/**
	 * Runs the same error_code lookup and formatted-message update as the two-argument overload.
	 */
	private static MusicPlayAlongAPIException getErrorMessage(MusicPlayAlongAPIException apiException, RuntimeExceptionDao<MiladorErrorTable, Integer> miladorErrorTableDao, String prefix) throws SQLException {
		if(apiException==null || miladorErrorTableDao==null) return null;
		final int errorCode = apiException.getErrorCode();
		QueryBuilder<MiladorErrorTable, Integer> queryBuilder = miladorErrorTableDao.queryBuilder();
		queryBuilder.where().eq("error_code", errorCode);
    	MiladorErrorTable miladorErrorTable = queryBuilder.queryForFirst();
    	if(miladorErrorTable!=null){
    		apiException.setFormatedMessage(miladorErrorTable.getDisplayMessage());
    	} 
		return apiException;
	}
	
    /**
     * A null message, a null word list or an empty list returns the message unchanged.
     */
    public static final String replaceErrorMessageWords(String formatedErrorMsg, List<String> words) throws SQLException {
    	if(formatedErrorMsg==null || words==null || words.isEmpty()) return formatedErrorMsg;
    	// replaces both "{index}" and "《param(index+1)》" placeholders
    	for(int paramIndex=0, size=words.size(); paramIndex<size; paramIndex++){
    		// Each word is inserted as it is, "$" and "\" included. For example, words ["A","B"]
    		// turn "{0} and 《param2》" into "A and B".
    		formatedErrorMsg = formatedErrorMsg.replaceAll("\\{"+paramIndex+"\\}", Matcher.quoteReplacement(words.get(paramIndex)));
    		// Replacements run in list order on the text updated so far, so a placeholder with no
    		// matching word stays. For example, with one word, "{1}" remains in the result.
    		formatedErrorMsg = formatedErrorMsg.replaceAll("\u300aparam"+(paramIndex+1)+"\u300b", Matcher.quoteReplacement(words.get(paramIndex)));
		}
    	return formatedErrorMsg;
	}
}
