/*
 * Fetches a Weibo user's profile by uid with a GET and exposes the screen name. request stores the
 * listener and passes source, token and uid to execute. doInBackground reads them back by
 * position, then downloads and parses the body. onPostExecute stores the JSON for getScreenName
 * and notifies the listener.
 */
package com.milador.musicplayalong.api;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WeiboUsersShow extends BaseApi {
	private static final boolean DEBUG = false;
	
	private static final String FUNCTION_NAME = "2/users/show.json";
	
	private String mSource;
	private String mAccessToken;
	private String mUid;
	private ResponseListener mListener;
	/**
	 * Set to 0 on every completion, even when the fetch failed; getScreenName then returns null
	 * because the stored response is null.
	 */
	private int mStatus = -1;
	
	public WeiboUsersShow(String source, String accessToken, String uid) {
		mSource = source;
		mAccessToken = accessToken;
		mUid = uid;
	}
	
	/**
	 * Returns null before a response arrives, or when the response lacks screen_name.
	 */
	public String getScreenName() {
		String name = null;
		if (mResponse != null) {
			try {
				name = mResponse.getString("screen_name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return name;
	}
	
	@Override
	public void request(ResponseListener listener) {
        mListener = listener;
        execute(mSource, mAccessToken, mUid);
    }
	
	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		try {
            mStatus = 0;
            mResponse = result;
            
            mListener.onResult(mStatus);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		StringBuilder url = new StringBuilder();
		JSONObject output = null;
		
        url.append("https://api.weibo.com/");
        url.append(FUNCTION_NAME);
        url.append("?source=" + params[0]);
        url.append("&access_token=" + params[1]);
        url.append("&uid=" + params[2]);
        
        HttpURLConnection urlConn = null;
        try {
        	URL inputUrl = null;

            try {
                inputUrl = new URL(url.toString());
            } catch (Exception e) {
            	mException = e;
            	return null;
            }
            
            urlConn = (HttpURLConnection) inputUrl.openConnection();
            urlConn.setRequestMethod("GET");
            
            InputStream in = urlConn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            
            String line;
            String input = "";
            // Lines are joined without their line breaks, which the JSON parsing does not need.
            while ((line = reader.readLine()) != null) {
            	input += line;
            }
            
            reader.close();
            in.close();
            
            output = (JSONObject) new JSONTokener(input).nextValue();
        } catch (Exception e) {
        	mException = e;
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
        
        return output;
	}
}
