/*
 * Fetches the user's email from the Weibo email endpoint with a GET, then hands the parsed JSON to
 * the listener. request stores the listener and calls execute. doInBackground builds the URL from
 * the source and token fields, reads the whole body and parses it. onPostExecute stores the result
 * so getEmail can read its "email" field.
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

public class WeiboEmail extends BaseApi {
	private static final boolean DEBUG = false;
	
	private static final String FUNCTION_NAME = "2/account/profile/email.json";
	
	private String mSource;
	private String mAccessToken;
	private ResponseListener mListener;
	/**
	 * Set to 0 in onPostExecute whatever the result, so the listener always receives 0; a failed
	 * call shows only as getEmail returning null.
	 */
	private int mStatus = -1;
	
	public WeiboEmail(String source, String accessToken) {
		mSource = source;
		mAccessToken = accessToken;
	}
	
	public String getEmail() {
		String email = null;
		if (mResponse != null) {
			try {
				email = mResponse.getString("email");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return email;
	}
	
	@Override
	public void request(ResponseListener listener) {
        mListener = listener;
        execute(mSource, mAccessToken);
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
        url.append("?source=" + mSource);
        url.append("&access_token=" + mAccessToken);
        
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
