/*
 * Runs one JSON-over-HTTP POST per instance as an AsyncTask and reports a status code to a
 * listener. request first asks the subclass's cache hook; a hit reports success at once, otherwise
 * the task runs in the background with subclass-supplied headers and body. onPostExecute then
 * turns the parsed body or the caught exception into mStatus and mResponse. An optional watcher on
 * the calling thread can abort the task after a fixed delay, and since an AsyncTask runs once,
 * each call needs a new instance.
 */
package com.milador.musicplayalong.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BaseApi extends AsyncTask<String, Void, JSONObject> {
	protected static final boolean DEBUG_API = false;
	
    protected static final String TAG = "API";
	
	protected static final String RELEASE_SERVER = "https://api.service.example/";
	protected static final String DEBUG_SERVER = "https://testapi.service.example/";
	
	public static final int SUCCESS = 0;
	public static final int FAIL_EXCEPTION = -1;
	
	/**
	 * Delay for the optional watcher; it covers the whole task, apart from the per-phase connect
	 * and read limits.
	 */
	private static final int HTTP_REQUEST_TIMEOUT = 10000; // ms
    public static final int CONNECTION_TIMEOUT = 10000; // ms
    public static final int READ_TIMEOUT = 10000; // ms
    
    /**
     * A field so the watcher, running elsewhere, can disconnect the connection that doInBackground
     * opened.
     */
    private HttpURLConnection conn;
    
    protected Context mContext;
    protected String mFunctionName;
    /**
     * Starts as FAIL_EXCEPTION and stays there when no body arrives without a
     * network exception. Otherwise it becomes -10 for a network failure, -11 for a timeout, or the
     * server's status field.
     */
    protected int mStatus = FAIL_EXCEPTION;
    protected ResponseListener mListener;
    protected JSONObject mResponse;
    protected Exception mException = null;
    protected boolean mForceTimeout = false;
    protected boolean mInParallel;
    protected int mConnectionTimeout = CONNECTION_TIMEOUT;
    protected int mReadTimeout = READ_TIMEOUT;
    
    /**
     * A non-null result lets request skip the network; subclasses that cache override this.
     */
    protected JSONObject loadResponseFromCache(JSONObject input) {
		return null;
	}
	
	protected void addResponseToCache(JSONObject input, JSONObject response) {
	}
	
	public boolean isSuccess() {
    	return (mStatus == BaseApi.SUCCESS);
    }
	
	/**
	 * Writes the current response as one JSON text; does nothing with no response, and write
	 * errors are only logged.
	 */
	public void saveToFile(String filename) {
		if (mResponse != null) {
			String data = mResponse.toString();
			
			FileWriter out = null;
			BufferedWriter writer = null;
			try {
				out = new FileWriter(filename);
			    writer = new BufferedWriter(out);
			    writer.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (writer != null) try { writer.close(); } catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Lines are joined without their breaks; returns null if the file cannot be read or does not
	 * hold a JSON object.
	 */
	protected JSONObject loadFromFile(String filename) {
		JSONObject object = null;
		
		BufferedReader br = null;
		StringBuilder text = new StringBuilder();
	    String line;
        
	    try {
			br = new BufferedReader(new FileReader(filename));
			while ((line = br.readLine()) != null) {
			    text.append(line);
			}
			
			String json = text.toString();
	    	object = new JSONObject(json);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (br != null) try { br.close(); } catch (Exception e) {}
		}
	    
	    return object;
	}
	
	public boolean isInParallel() {
		return mInParallel;
	}
	
	public void setInParallel(boolean inParallel) {
		mInParallel = inParallel;
	}
    
    /**
     * Language and country joined by a dash, e.g. en-US, used as the Accept-Language header.
     */
    protected String getLanguage() {
    	return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }
    
    protected String getServer() {
        return RELEASE_SERVER;
    }
    
    protected JSONObject getApiInput() {
    	return null;
    }
    
    /**
     * With force true the cache result is ignored. A cache hit calls the listener synchronously,
     * before this method returns.
     */
    public void request(ResponseListener listener, boolean force) {
    	mListener = listener;
    	
    	JSONObject cacheObject = loadResponseFromCache(getApiInput());
    	if (cacheObject != null && !force) {
    		mStatus = BaseApi.SUCCESS;
    		mResponse = cacheObject;
    		if (listener != null) {
    			listener.onResult(mStatus);
    		}
    	} else {
    	    // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is
    	    // used only when parallel running was asked for.
    	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isInParallel())
    	        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	    else
    	        execute();
    	    // Armed after the task starts; new Handler() binds to the calling thread's Looper, so
    	    // request must be called on a thread that has one.
    	    if (mForceTimeout) createTimeoutListener();
    	}
    }
    
    public void createTimeoutListener() {
        Handler handler = new Handler();
        handler.postDelayed( new Runnable() {
            public void run() {
                // cancel(true) keeps onPostExecute from running afterwards, so the listener hears
                // -11 from here rather than a second result.
                if (getStatus() != AsyncTask.Status.FINISHED) {
                    ACRA.getErrorReporter().handleException(new Exception("API timeout"));
                    Log.i(TAG, "URL timeout= ");
                    cancel(true);
                    
                    (new Thread(new Runnable() {

						@Override
						public void run() {
							// Runs on its own thread so the network teardown stays off the
							// watcher's thread; conn may already be null if the task ended
							// meanwhile.
							if (conn != null) conn.disconnect();
						}
					})).start();

                    mStatus = -11;
                    mResponse = null;

                    if (mListener != null) {
                        mListener.onResult(mStatus);
                    }
                }
            }
        }, HTTP_REQUEST_TIMEOUT);
    }

    public void request(ResponseListener listener) {
    	request(listener, false);
    }
    
    protected Map<String, String> getRequestProperty() {
    	return null;
    }
    
	@Override
	protected JSONObject doInBackground(String... params) {
		StringBuilder urlStr = new StringBuilder();
		urlStr.append(getServer());
		urlStr.append(mFunctionName);
		
		JSONObject result = null;
		conn = null;
		try {
			URL url;
			try {
				url = new URL(urlStr.toString());
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setConnectTimeout(mConnectionTimeout);
				conn.setReadTimeout(mReadTimeout);
				
				Map<String, String> hash = getRequestProperty();
				// A null or empty map adds no headers.
				if (hash != null && hash.size() != 0) {
					for (Map.Entry<String, String> e : hash.entrySet()) {
						String key = e.getKey();
						String val = e.getValue();
						conn.setRequestProperty(key, val);
					}
				}
								
				JSONObject input = getApiInput();
				// With no body the request is still a POST, just with nothing written.
				if (input != null) {
		            // Send POST output.
		            conn.setDoOutput(true);
				    DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
				    printout.write(input.toString().getBytes("UTF-8"));
				    printout.flush();
				    printout.close();
				}
			    
			    InputStream inStream = conn.getInputStream();
			    
			    BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream));
			    String line = "", response = "";
			    while((line = bReader.readLine()) != null) {
			        response += line;
			    }
			    bReader.close();
			    inStream.close();
			    
			    // A body that is not a JSON object, such as an array, fails this cast; the
			    // exception is caught below and the result stays null.
			    result = (JSONObject) new JSONTokener(response).nextValue();
			} catch (Exception e) {
				// Kept for onPostExecute, which picks the status from the exception's type.
				mException = e;
				Log.d(TAG, "URL      e = " + e);
			}
		} finally {
			if (conn != null) conn.disconnect();
		}
				
		return result;
	}
	
	@Override
	protected void onPostExecute(JSONObject object) {
		super.onPostExecute(object);
		
		try {
			if (object != null) mStatus = object.getInt("status");
			// Only these four types override the status; e.g. a SocketTimeoutException on read
			// gives -10, while any other exception leaves FAIL_EXCEPTION.
			if (mException != null && (
					mException instanceof ConnectException ||
					mException instanceof TimeoutException ||
					mException instanceof SocketTimeoutException ||
					mException instanceof UnknownHostException)) {
				mStatus = -10;
			}
			if (mStatus == SUCCESS) {
				// Set before addResponseToCache so cache hooks that save mResponse store this
				// body.
				mResponse = object;
				addResponseToCache(getApiInput(), object);
			} else {
				mResponse = null;
			}
			
			if (mListener != null) {
				mListener.onResult(mStatus);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A body without an integer status ends as a failure, and the listener still hears of it.
			mStatus = FAIL_EXCEPTION;
			if (mListener != null) {
				mListener.onResult(mStatus);
			}
		}
	}
}
