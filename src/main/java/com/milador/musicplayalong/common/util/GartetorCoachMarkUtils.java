/*
 * Shows a full-screen tutorial image once per screen. Whether a page's mark was seen is kept in
 * SharedPrefManager and recorded before the dialog is shown. A fixed map links each page key to
 * its drawable.
 */
package com.milador.musicplayalong.common.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.HashMap;
import java.util.Map;

public class GartetorCoachMarkUtils {
	
	public final static String COACH_PAGE_MAIN = "coach_page_main";
	public final static String COACH_PAGE_PRODUCT_DETAIL = "coach_page_product_detail";
	public final static String COACH_PAGE_PLAYER = "coach_page_player";
	
	/**
	 * Filled once at class load with the three page keys; the map is not changed afterwards.
	 */
	private static final Map<String, Integer> coachMarkImages = new HashMap<String, Integer>() {{
		put(COACH_PAGE_MAIN, R.drawable.img_home_tutorial_01);
		put(COACH_PAGE_PRODUCT_DETAIL, R.drawable.img_home_tutorial_02);
		put(COACH_PAGE_PLAYER, R.drawable.img_library_tutorial);
	}};
	
	/**
	 * Returns null if this page's mark was already shown. The page must be one of the three keys,
	 * since a missing key unboxes null and throws a NullPointerException after the page has
	 * already been marked shown.
	 */
	public static Dialog showCoachMark(Context ctx, final String coachPage, final OnClickListener clickListener){
		SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
		if(sharedPrefManager.isCoachMarkShown(coachPage)){
			return null;
		}else{
			sharedPrefManager.setCoachMarkShown(coachPage, true);
			final Dialog dialog = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			final ImageView view = new ImageView(ctx);
			view.setImageResource(coachMarkImages.get(coachPage));
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			// A tap anywhere on the image dismisses the dialog, then passes the click to the
			// optional listener.
			view.setOnClickListener(new OnClickListener() {				
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					dialog.dismiss();
					if(clickListener != null){
						clickListener.onClick(v);
					}
				}
			});
			dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The animation style is set on the window before the dialog is shown, so it applies
			// to the first appearance.
			dialog.getWindow().getAttributes().windowAnimations = R.style.CoachMarkDialogStyle;
			if(dialog instanceof Dialog) {
				VdsAgent.showDialog(dialog);
			} else {
				dialog.show();
			}
			return dialog;
		}		 
	}
	
	/**
	 * Same key rule as above: a key that is not in the map throws when the null value is unboxed.
	 */
	public static final int getCoachMarkResource(String coachMark){
		return coachMarkImages.get(coachMark);
	}
}
