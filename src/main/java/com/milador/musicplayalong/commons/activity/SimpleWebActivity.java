/*
 * Shows one web page full screen inside a WebView, under a custom action bar holding a title and a
 * close button. Everything it needs comes from query parameters on the launching Intent's data
 * URI: url, title, action_bar_bg_res and close_btn_res. setupActionBar builds the bar's views with
 * fixed ids, and onCreate then finds them by those ids to fill in their text. A progress dialog
 * appears when a page starts loading and goes away once loading reaches 70 percent; pause and
 * resume are passed on to the WebView.
 */
package com.milador.musicplayalong.commons.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.commons.utility.ViewUtils;

public class SimpleWebActivity extends Activity {
	/**
	 * Query parameter names read from the Intent's data URI; the two *_res values must be decimal
	 * integers.
	 */
	private static final String KEY_URL = "url";
	private static final String KEY_TITLE = "title";
	private static final String KEY_ACTIONBAR_BG_RES = "action_bar_bg_res";
	private static final String KEY_CLOSE_BUTTON_RES = "close_btn_res";
	
	private ProgressDialog progressDialog;
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Uri uri = getIntent().getData();
		// Defaults used when the URI is null or a parameter is empty: 0 means no background and no
		// close button text, and an empty url is loaded as is.
		int bgRes = 0;
		String title = "";
		String url = "";
		int closeBtnRes = 0;
		if (uri != null) {
			String rsId = uri.getQueryParameter(KEY_ACTIONBAR_BG_RES);
			if (!TextUtils.isEmpty(rsId)) {
				// Integer.parseInt throws NumberFormatException for non-numeric text, which would
				// end onCreate at this point.
				bgRes = Integer.parseInt(rsId);
			}
			String encodingTitle = uri.getQueryParameter(KEY_TITLE);
			String encodingUrl = uri.getQueryParameter(KEY_URL);
			title = AppUtils.decodeURLSpaceString(encodingTitle);
			url = AppUtils.decodeURLSpaceString(encodingUrl);
			rsId = uri.getQueryParameter(KEY_CLOSE_BUTTON_RES);
			if (!TextUtils.isEmpty(rsId)) {
				closeBtnRes = Integer.parseInt(rsId);
			}
		}
		
		// Must run before the lookups below, which find the title and close views by the ids
		// assigned in setupActionBar.
		setupActionBar(bgRes);
		webView = new WebView(this);
		setContentView(webView);
		
		if (getActionBar().getCustomView().findViewById(android.R.id.title) instanceof TextView) {
			TextView tv = (TextView) getActionBar().getCustomView().findViewById(android.R.id.title);
			tv.setText(title);
		}
		// closeBtnRes is a string resource id, so setText(int) loads that resource; with 0 the
		// button is left without text.
		if (closeBtnRes != 0) {
			if (getActionBar().getCustomView().findViewById(android.R.id.button1) instanceof TextView) {
				TextView tv = (TextView) getActionBar().getCustomView().findViewById(android.R.id.button1);
				tv.setText(closeBtnRes);
			}
		}
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps followed links inside this WebView instead of handing them to another app.
				view.loadUrl(url);
				return false;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The null check allows only one dialog at a time. The field is reset to null once
				// the dialog is dismissed, so the next page start shows a new one.
				if (progressDialog == null) {
					progressDialog = AppUtils.showProgressDialog(view.getContext(),
																 R.layout.progressbar, null);
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Progress runs from 0 to 100; the dialog closes at 70 instead of waiting for 100,
				// so any report of 70 or more removes it.
				if (newProgress >= 70) {
					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog.cancel();
						}
						progressDialog = null;
					}
				}
			}
		});
		
		// Wide viewport together with overview mode scales a page laid out for a wide screen to
		// fit the device width.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}
	
	protected void setupActionBar(int backgroundResId) {
		final ActionBar actBar = getActionBar();

		actBar.setDisplayUseLogoEnabled(false);
		actBar.setDisplayUseLogoEnabled(false);
		actBar.setDisplayShowHomeEnabled(false);
		actBar.setDisplayHomeAsUpEnabled(false);
		actBar.setDisplayShowTitleEnabled(false);
		
		if (backgroundResId != 0) {
			actBar.setBackgroundDrawable(getResources().getDrawable(backgroundResId));
		}
		
		actBar.setDisplayShowCustomEnabled(true);
        // The title gets width 0 and weight 1, so it fills whatever space is left over by the
        // close button, which is sized to its text.
        final LinearLayout actbar_layout = new LinearLayout(this);
        actbar_layout.setOrientation(LinearLayout.HORIZONTAL);
        final TextView titleView = new TextView(this);
        titleView.setId(android.R.id.title);
        titleView.setTextColor(Color.WHITE);
        titleView.setMaxLines(1);
        titleView.setFreezesText(true);
        titleView.setLines(1);
        titleView.setEllipsize(TruncateAt.MARQUEE);
        final float textSizeSp = 17;
        titleView.setTextSize(textSizeSp);
        titleView.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        // Converts dp to pixels for this screen: at a density of 2.0, 16dp becomes 32 px and 8dp
        // becomes 16 px, and the int casts below truncate any fraction.
        final float marginDp16 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        final float marginDp8 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        llp1.leftMargin = (int) marginDp16;
        actbar_layout.addView(titleView, llp1);
        final TextView closeButton = new TextView(this);
        closeButton.setId(android.R.id.button1);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(textSizeSp);
        ViewUtils.setupTextViewFontType(closeButton, "fontawesome-webfont.ttf");
        final LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        llp2.leftMargin = (int) marginDp8;
        llp2.rightMargin = (int) marginDp16;
        actbar_layout.addView(closeButton, llp2);
        
        closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        actBar.setCustomView(actbar_layout, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 
																	   ActionBar.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	protected void onDestroy() {
		// Releases the WebView's memory and drops the reference before super.onDestroy runs.
		if (webView != null) {
			webView.freeMemory();
			webView = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Pause the WebView through reflection
		try {
			// Looks up WebView.onPause by reflection at run time; any failure, including a null
			// webView, is ignored so the activity still pauses.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
					.invoke(webView, (Object[]) null);
		} catch (Exception e) {
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Resumes the WebView after the activity itself resumes, the reverse order of onPause;
			// failures are ignored in the same way.
			Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null)
					.invoke(webView, (Object[]) null);
		} catch (Exception e) {
		}
	}
}
