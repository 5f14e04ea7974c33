/*
 * Shows a login QR-code page in a WebView built in code and returns the authorization code to the
 * caller. The first navigation whose URL has a non-empty "code" query parameter sets RESULT_OK
 * with that value in the "code" extra and finishes the activity. A progress dialog is created when
 * a page starts and is dismissed once progress reaches 70 or the window detaches, with isAttached
 * guarding each step. WebView pause and resume run reflectively alongside the analytics agent's
 * lifecycle calls.
 */
package com.milador.musicplayalong.web;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.milador.lib.ui.MiladorActivity;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.umeng.analytics.MobclickAgent;

public class WeChatQRCodeWebActivity extends MiladorActivity{
	private WebView webView;
	private GartetorWebViewClient webViewClient;
	private ProgressDialog progressDialog;

	private static final String LOGIN_QR_CODE_URI_RELEASE = "http://www.login-site.example/tw/weixinproxy/notify?appid=WECHAT_APP_ID&redirect_uri=http://www.login-site.example&state=123456&casetype=web";
	private static final String LOGIN_QR_CODE_URI_DEBUG = "http://www.login-site.example/tw/weixinproxy/notify?appid=WECHAT_APP_ID&redirect_uri=http://testweb.login-site.example&state=123456&casetype=web";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The debug and release constants differ only in the redirect host.
		String urlString =AppUtils.isDebuggable(this)?LOGIN_QR_CODE_URI_DEBUG :LOGIN_QR_CODE_URI_RELEASE;
		// The URL is passed through GartetorUtils.decodeURLSpaceString before it is loaded.
		urlString = GartetorUtils.decodeURLSpaceString(urlString);
		
		ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.social_signin_wechat_text), true, null);
		
        webView = new WebView(this);
        setContentView(webView);
        
        webViewClient=new GartetorWebViewClient(){
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
        		final Uri uri=Uri.parse(urlString);
        		// URLs without a code return false and load normally; if the user leaves without
        		// one, no result is set and the caller gets RESULT_CANCELED.
        		if (!TextUtils.isEmpty(uri.getQueryParameter("code"))) {
    				Intent intent=new Intent();
    				intent.putExtra("code", uri.getQueryParameter("code"));
    				WeChatQRCodeWebActivity.this.setResult(RESULT_OK,intent);
    				finish();
    				return true;
				}
        		return false;
        	};
        };
        
        webViewClient.setAdapter(new GartetorWebViewClient.GartetorWebViewClientAdapter(){
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		// The null check keeps a single dialog across redirects, so later page starts
        		// create nothing while one exists.
        		if(progressDialog==null && isAttached()){
        			progressDialog = GartetorUtils.showProgressDialog(view.getContext(), R.layout.progressbar, null);
        		}
        	}
        	@Override
        	public void onPageFinished(WebView view, String url) {
        	}
        });
        
        webView.setWebViewClient(webViewClient);
        WebChromeClient webChromeClient = new WebChromeClient() {
        	
        	@Override
        	public void onProgressChanged(WebView view, int newProgress) {
        		if (!isAttached()) {
        			return;
        		}
        		
			super.onProgressChanged(view, newProgress);
			// Dismisses the dialog before the page fully completes; because the field is then
			// nulled, the next page start can create a new one.
			if (newProgress>=70) {
				destoryProgressDialog();
			}
        	};
        };
        VdsAgent.setWebChromeClient(webView, webChromeClient);
        
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setJavaScriptEnabled(true); //支持js
        webView.getSettings().setAllowFileAccess(false); //禁止文件系统访问
        
        webView.loadUrl(urlString);
	}
	
	private void destoryProgressDialog(){
		// Dismisses only a dialog that is showing while the window is attached, but clears the
		// field in every case.
		if(progressDialog!=null && progressDialog.isShowing() && isAttached()){
			progressDialog.dismiss();
			progressDialog.cancel();
		}
		progressDialog = null;
	}
	
	@Override
	public void onDetachedFromWindow() {
		destoryProgressDialog();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDestroy() {
		if (webViewClient!=null) {
			// Clears the adapter so its callbacks, which touch this activity's dialog, are no
			// longer handed to the client.
			webViewClient.setAdapter(null);
		}
		
		if(webView!=null){
			webView.freeMemory();
			webView=null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
        try {		
        	// Any exception from the reflective lookup or call is swallowed, so super.onResume and
        	// the analytics call still run.
        	Class.forName("android.webkit.WebView").getMethod("onResume", (Class[])null).invoke(webView, (Object[])null);
        } catch (Exception e) {
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		try {
			// Mirrors onResume: failures are ignored so the pause chain always completes.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[])null).invoke(webView, (Object[])null);   
		} catch (Exception e) {
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
