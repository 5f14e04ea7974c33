/*
 * Opens a web page in the inherited WebView. The page is either a URL passed in an extra, shown
 * with the action bar hidden, or a redeem URL built from the language, the stored token id and a
 * scan or decode result. That result comes from an extra or from the second path segment of the
 * intent's data URI. Page script calls back through the JavaScript bridge to close the activity or
 * open share boards, and a successful share runs a page-side logging function. The back key walks
 * WebView history before leaving.
 */
package com.milador.musicplayalong.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.UShareUtiles;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.List;

public class SimpleWebActivityV4 extends GartetorWebViewActivity{

	/**
	 * Extra key holding the URL that is loaded directly in hidden-bar mode.
	 */
	public static final String DEALER_URL="gartetor_dealer_url";
	/**
	 * Extra key for the result used as the last placeholder when the intent carries no data URI.
	 */
	public static final String DECODE_OR_SCAN_RESULT="gartetor_decode_or_scan_result";
	/**
	 * The three %s placeholders are filled in order with language, token id and result; onCreate
	 * picks the debug variant when AppUtils.isDebuggable is true.
	 */
	private static final String SCAN_URL_RELEASE = "http://app.redeem-site.example/%s/redeem/index/%s/%s";
	private static final String SCAN_URL_DEBUG = "http://testapp.redeem-site.example/%s/redeem/index/%s/%s";
	
	private String webViewUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.global_webview_title_loading), true, null);
		
		Uri uri=getIntent().getData();
		swipeRefresher.setEnabled(false);
		
		// Hidden-bar mode needs both the flag and a missing data URI, so a data URI always leads
		// to the redeem URL even when the flag is set.
		if (getIntent().getBooleanExtra("is_hide_action_bar", false) && uri==null) {
			getActionBar().hide();
			webViewUrl = getIntent().getStringExtra(DEALER_URL);
		} else {
			ImageView backBtn =(ImageView) findViewById(R.id.back_image_view);
			backBtn.setImageResource(R.drawable.ic_actionbar_close);
			
			String urlFormat = AppUtils.isDebuggable(this) ? SCAN_URL_DEBUG: SCAN_URL_RELEASE;
			String langStr=GartetorUtils.getLanguage();
			String tokenStr=SharedPrefManager.shared().getTokenId();
			String resultStr=null;
			if (uri==null) {
				resultStr=getIntent().getStringExtra(DECODE_OR_SCAN_RESULT);
			}else{
				List<String> pathSegments=uri.getPathSegments();
				// Example: a path of /a/XYZ gives segments [a, XYZ], so the result is XYZ; with
				// fewer than two segments resultStr stays null and String.format writes "null"
				// into the URL.
				if (pathSegments!=null && pathSegments.size()>=2) {
					resultStr=pathSegments.get(1);
				}
			}
			
			webViewUrl = String.format(urlFormat,langStr,tokenStr,resultStr);
		}
		
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(getApplicationContext().getCacheDir()
				.getAbsolutePath());
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //版本判断是因为5.0之后WebView的Cookie机制有调整,默认不接收第三方cookie
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		} else {
			// Before Lollipop only the global accept switch is available, so third-party cookies
			// cannot be set per WebView.
			CookieManager.getInstance().setAcceptCookie(true);
		}
		
		// Always computed, but only loaded when no network is available.
		String errorUrl=GartetorUtils.webErrorPageV4(getApplicationContext());
		WebView.setWebContentsDebuggingEnabled(true);
		if (AppUtils.isNetworkAvailable(getApplicationContext())) {
			webView.loadUrl(webViewUrl);	
			
		}else{
			// Shows the bar on the error page even when hidden-bar mode had hidden it.
			getActionBar().show();
			webView.loadUrl(errorUrl);
		}
		
	}
	
	@Override
	protected Object setJavascriptInterface() {
		// The annotated methods of the returned object become callable from page script, and
		// WebView invokes them off the UI thread.
		return new JavaScriptInterface();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result on to the share SDK, which reports the outcome to the
		// JsUMShareListener given to the share board.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Reports a successful share back to the page; start, error and cancel are ignored, so the
	 * page hears only of successes.
	 */
	private class JsUMShareListener implements UMShareListener{
		
		private int shareType;
		public static final int TYPE_PIC=1;
		public static final int TYPE_URL=2;
		
		public JsUMShareListener(int type){
			shareType=type;
		}
		
		@Override
		public void onStart(SHARE_MEDIA share_media) {
		}

		@Override
		public void onResult(SHARE_MEDIA share_media) {
			// TYPE_URL runs c2cShareLog(); any other type, including TYPE_PIC, runs b2cShareLog()
			// through the inherited jsMethod.
			String str=shareType==TYPE_URL ? "c2cShareLog()" : "b2cShareLog()";
			jsMethod(str);
		}

		@Override
		public void onError(SHARE_MEDIA share_media, Throwable throwable) {
		}

		@Override
		public void onCancel(SHARE_MEDIA share_media) {
		}
		
	}
	
	private class JavaScriptInterface{
		@JavascriptInterface
		public void appClosePage(){
			finish();
		}
		
		@JavascriptInterface
		public void showPicShareBoard(int[] platformArray,String picBase64){
			UShareUtiles.showPicShareBoard(SimpleWebActivityV4.this, platformArray, picBase64,new JsUMShareListener(JsUMShareListener.TYPE_PIC));
		}
		
		
		@JavascriptInterface
		public void showUrlShareBoard(int[] platformArray,String url,String title,String subTitle){
			UShareUtiles.showUrlShareBoard(SimpleWebActivityV4.this, platformArray,url, title, subTitle,new JsUMShareListener(JsUMShareListener.TYPE_URL));
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while history exists; on the first page it falls through to the
		// default handling.
		if (keyCode==KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
