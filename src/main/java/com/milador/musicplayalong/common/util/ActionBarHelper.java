/*
 * Builds GartetorActionBar instances through GartetorActionBar.Builder from layouts inflated
 * without a parent, choosing what goes in the home, center, button1 and button2 areas for each
 * kind of screen. The title-bar overloads funnel into the seven-argument getGartetorActionBar,
 * which picks a two-line or single-line title view, an optional back view and an optional text
 * button2. The drawer-layout helpers instead add a back icon, a title and a font icon button to a
 * bar that already exists, and return that same bar so calls can be chained. No state is kept
 * between calls; each factory creates fresh views.
 */
package com.milador.musicplayalong.common.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.lib.ui.ActivityHelper;
import com.milador.lib.ui.GartetorActionBar;
import com.milador.lib.ui.GartetorActionBar.OnActionBarItemClickListener;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.widget.FontAwesomeIconView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Static factories that build GartetorActionBar instances from inflated layouts, and helpers that
 * add parts to existing bars. This class cannot be instantiated.
 */
public class ActionBarHelper {
	
	private ActionBarHelper(){}
	
	/*
	 * update notification count badge
	 */
	public static final void setNotificationCount(GartetorActionBar actionBar,int count){
		View customView = actionBar.getCustomActionBarView();
		// Does nothing when the bar has no custom view or that view holds no event_count badge.
		if(customView != null && customView.findViewById(R.id.event_count) != null){			
			TextView txtEventCount = (TextView) customView.findViewById(R.id.event_count);
			// Zero hides the badge entirely (GONE, taking no space); any other value, negatives
			// included, is shown as its decimal text, e.g. 5 becomes "5".
			if(count == 0){
				txtEventCount.setVisibility(View.GONE);
			}else{				
				txtEventCount.setVisibility(View.VISIBLE);				
				txtEventCount.setText(String.valueOf(count));
			}
		}
	}
	
	/**
	 * Search bar: the back layout fills the home area, the search edit layout fills and centers in
	 * the middle, and both button slots are passed as null. Unlike the home bar, the caller's
	 * listener is wrapped in a HomeUpBackAction.
	 */
	public static final GartetorActionBar getGartetorSearchActionBar(final Activity ctx,ActivityHelper helper, OnActionBarItemClickListener itemClickListener){
		LayoutInflater inflater = LayoutInflater.from(ctx);
		
		// Inflating with a null root and attachToRoot false ignores the layout root's own layout
		// params, so explicit LayoutParams are built for each area.
		ViewGroup homeView = (ViewGroup)inflater.inflate(R.layout.gartetor_actionbar_nav_back_view, null,false);
		LayoutParams homeLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		
		View centerView = inflater.inflate(R.layout.gartetor_actionbar_search_edit_view, null,false);
		LayoutParams centerLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		centerLayoutParam.gravity = Gravity.CENTER;
						
		GartetorActionBar.Builder builder = new GartetorActionBar.Builder(ctx);
		builder.setHomeView(homeView, homeLayoutParam)
				.setCenterView(centerView, centerLayoutParam)
				.setButton1View(null).setButton2View(null);		
		GartetorActionBar actionBar = builder.build(ctx,helper);
		// Button1 can only be hidden once the bar exists, so this runs after build.
		actionBar.hideActionBarButton1();
		actionBar.setOnActionBarItemClickListener(new HomeUpBackAction(itemClickListener));
		return actionBar;
	}
	
	/**
	 * Home bar filling all four areas: notification view at home, a center menu sized to its
	 * content and centered, the search layout as button1 and the redeem layout as button2. Here
	 * the listener is set as given, not wrapped.
	 */
	public static final GartetorActionBar getGartetorHomeActionBar(final Activity ctx,ActivityHelper helper, OnActionBarItemClickListener itemClickListener) {
		ViewGroup homeView = (ViewGroup)ctx.getLayoutInflater().inflate(R.layout.gartetor_actionbar_notification_view, null,false);
		LayoutParams homeLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		
		ViewGroup centerView = (ViewGroup)ctx.getLayoutInflater().inflate(R.layout.gartetor_actionbar_center_menu_view, null,false);
		LayoutParams centerLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
		centerLayoutParam.gravity = Gravity.CENTER;
		
		ViewGroup button1View = (ViewGroup)ctx.getLayoutInflater().inflate(R.layout.gartetor_actionbar_search_view, null,false);
		LayoutParams button1LayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		
		View button2View = ctx.getLayoutInflater().inflate(R.layout.gartetor_actionbar_redeem_view, null,false);
		LayoutParams button2LayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);													
				
		GartetorActionBar.Builder builder = new GartetorActionBar.Builder(ctx);
		builder.setHomeView(homeView, homeLayoutParam)
				.setCenterView(centerView, centerLayoutParam)
				.setButton1View(button1View, button1LayoutParam)
				.setButton2View(button2View, button2LayoutParam);
		
		GartetorActionBar actionBar = builder.build(ctx,helper);
		actionBar.setOnActionBarItemClickListener(itemClickListener);		
		return actionBar;
	}
	
	/*
	 * default title with back button without 2nd button
	 */
	public static final GartetorActionBar getGartetorActionBar(final Activity ctx,ActivityHelper helper, String title, boolean navBack, OnActionBarItemClickListener itemClickListener){
		// Two-line marquee title and no button2.
		return getGartetorActionBar(ctx, helper, title, navBack, itemClickListener, false, null);
	}
	
	/*
	 * title with single line text and back button without 2nd button
	 */
	public static final GartetorActionBar getGartetorActionBarSingleLineTitle(final Activity ctx,ActivityHelper helper, String title, boolean navBack, OnActionBarItemClickListener itemClickListener){
		// Single-line title that ends in an ellipsis, and no button2.
		return getGartetorActionBar(ctx, helper, title, navBack, itemClickListener, true, null);
	}	
	
	/*
	 * single line title with back button and 2nd button
	 */
	public static final GartetorActionBar getGartetorActionBarWithButton2(final Activity ctx,ActivityHelper helper, String title, boolean navBack, OnActionBarItemClickListener itemClickListener, String button2Text){
		// Single-line title plus a text button2; an empty or null button2Text leaves button2
		// unset.
		return getGartetorActionBar(ctx, helper, title, navBack, itemClickListener, true, button2Text);
	}
	
	/*
	 * common method for title bar
	 */
	public static final GartetorActionBar getGartetorActionBar(final Activity ctx,ActivityHelper helper, String title, boolean navBack,OnActionBarItemClickListener itemClickListener, boolean isSingleLine,String button2Text){	

		// Stays null and is returned as null when ctx is null.
		GartetorActionBar gartetorActionBar = null;
		if(ctx!=null){
			GartetorActionBar.Builder b = new GartetorActionBar.Builder(ctx);
			// Button1 is never used by title bars built here.
			b.setButton1View(null);
			if(button2Text != null && button2Text.length() > 0){
				b.setButton2View(getButton2View(ctx, button2Text));
			}
			// The two-line title is always inflated first and then replaced when isSingleLine is
			// true.
			TextView centerView = getTitleView(ctx, title);
			if(isSingleLine) {
				centerView = getSingleLineTitleView(ctx,title);
			}			
			// With a back view the title hugs the left edge, vertically centered, and sizes to its
			// text so it sits beside the back view; without one the builder's default center
			// params apply.
			if(navBack){
				LayoutParams centerLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				centerLayoutParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				b.setCenterView(centerView, centerLayoutParam);
			}else{
				b.setCenterView(centerView);
			}
			if(navBack){
				ViewGroup homeView = (ViewGroup)ctx.getLayoutInflater().inflate(R.layout.gartetor_actionbar_nav_back_view, null,false);
				LayoutParams homeLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
				b.setHomeView(homeView, homeLayoutParam);
			}
			// Without an ActivityHelper the builder's no-argument build is used.
			if(helper != null){
				gartetorActionBar = b.build(ctx, helper);
			}else{
				gartetorActionBar = b.build();
			}
			if(gartetorActionBar != null){
				// The listener is wrapped in a HomeUpBackAction, as in the search bar.
				gartetorActionBar.setOnActionBarItemClickListener(new HomeUpBackAction(itemClickListener));				
			}			
		}
		return gartetorActionBar;
	}
	
	public static final GartetorActionBar getGartetorActionBar(final Activity ctx,ActivityHelper helper, String title, boolean navBack, int button1ResId, int button2ResId, OnActionBarItemClickListener itemClickListener){
		return null;
	}
	
	/**
	 * A button1ResId of -1 means no button1; any other value is inflated as a layout. With navBack
	 * false no home view is set at all. The listener is set as given.
	 */
	public static final GartetorActionBar getGartetorActionBar(final Activity ctx,ActivityHelper helper, String title, boolean navBack,int button1ResId,OnActionBarItemClickListener itemClickListener){				
		ViewGroup homeView = null;
		LayoutParams homeLayoutParam = null;
		if(navBack){
			homeView = (ViewGroup)ctx.getLayoutInflater().inflate(R.layout.gartetor_actionbar_nav_back_view, null,false);
			homeLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		
		View button1View = null;
		LayoutParams button1LayoutParam = null;
		if(button1ResId != -1){
			button1View = ctx.getLayoutInflater().inflate(button1ResId, null,false);
			button1LayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		
		GartetorActionBar.Builder b = new GartetorActionBar.Builder(ctx);		
		if(navBack){
			b.setHomeView(homeView, homeLayoutParam);
		}
		b.setCenterView(getTitleView(ctx, title))
			.setButton1View(button1View, button1LayoutParam)
			.setButton2View(null);
				
		GartetorActionBar gartetorActionBar = b.build(ctx,helper);			
		gartetorActionBar.setOnActionBarItemClickListener(itemClickListener);
		return gartetorActionBar;
	}
	
	public static final GartetorActionBar getGartetorActionBar(final Activity ctx,ActivityHelper helper, boolean navBack,int button1ResId, int button2ResId,OnActionBarItemClickListener itemClickListener){
		return null;
	}
	
	public static final GartetorActionBar getGartetorActionBar(final Activity ctx,ActivityHelper helper, boolean navBack, int resId,OnActionBarItemClickListener itemClickListener){
		return null;
	}
	
	/**
	 * Each part is added only when it has input: the home area when navBack is true or an icon is
	 * given, the title when non-empty, button2 when defaultResId is non-zero. For example, false,
	 * null, "" and 0 return the bar untouched.
	 */
	public static final GartetorActionBar setupGartetorActionBarForDrawerLayout(final Activity ctx,GartetorActionBar actionBar,boolean navBack,View navbackIcon, String title, int defaultResId){
		if(navBack || navbackIcon != null){
			actionBar = ActionBarHelper.setupHomeOnGartetorActionBarForDrawerLayout(ctx, actionBar, navBack, navbackIcon);
		}
		if(!TextUtils.isEmpty(title)){
			actionBar = ActionBarHelper.setupTitleOnGartetorActionBarForDrawerLayout(ctx, actionBar, title);
		}
		if(defaultResId != 0){
			actionBar = ActionBarHelper.setupCustomButtonOnGartetorActionBarForDrawerLayout(ctx, actionBar, defaultResId);
		}
		return actionBar;
	} 
	public static final GartetorActionBar setupHomeOnGartetorActionBarForDrawerLayout(final Activity ctx,GartetorActionBar actionBar,boolean navBack,View navbackIcon){
		// A null click listener makes the built-in back icon finish the activity when tapped.
		return setupHomeOnGartetorActionBarForDrawerLayout(ctx, actionBar, navBack, navbackIcon, null);
	}
	/**
	 * navBack takes precedence: it builds a LinearLayout holding a font back arrow and then also
	 * appends navbackIcon if one was given. Only when navBack is false does a FrameLayout wrap
	 * navbackIcon alone. A null actionBar is returned unchanged.
	 */
	public static final GartetorActionBar setupHomeOnGartetorActionBarForDrawerLayout(final Activity ctx,GartetorActionBar actionBar,boolean navBack,View navbackIcon, View.OnClickListener clickListner){
		ViewGroup homeContainer = null;
		ViewGroup.MarginLayoutParams homeParam = null;
		if(actionBar != null){
			if(navBack){				
				// The container uses the context of the bar's custom view, so that view must
				// already exist.
				homeContainer = new LinearLayout(actionBar.getCustomActionBarView().getContext());
				FontAwesomeIconView navIconView = getFontAwesomeIcon(ctx, R.string.font_icon_nav_back);
				LinearLayout.LayoutParams navParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				navParam.gravity = Gravity.CENTER_VERTICAL;
				homeContainer.addView(navIconView, navParam);
				if(clickListner != null){
					navIconView.setOnClickListener(clickListner);
				}else{
					navIconView.setOnClickListener(new OnClickListener() {							
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							// Guards the captured activity before finishing it.
							if(ctx != null){
								ctx.finish();
							}
						}
					});
				}
				
				navIconView.setBackgroundResource(R.drawable.bg_btn_states_toolbar);
				// The same LinearLayout params object is later passed for navbackIcon too, so both
				// children share one params instance.
				homeParam = navParam;
			}else if(navbackIcon != null){
				// No default click action is set on this path; navbackIcon keeps whatever listener
				// it already has unless clickListner is given.
				homeContainer = new FrameLayout(actionBar.getCustomActionBarView().getContext());
				FrameLayout.LayoutParams iconParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				homeParam = iconParam;
				iconParam.gravity = Gravity.CENTER_VERTICAL;
				navbackIcon.setBackgroundResource(R.drawable.bg_btn_states_toolbar);
				if(clickListner != null){
					navbackIcon.setOnClickListener(clickListner);
				}
			}
			// Null only when navBack is false and no icon was given, in which case the home area
			// is left as it was.
			if(homeContainer != null){
				if(navbackIcon != null){
					if(homeParam != null){
						homeContainer.addView(navbackIcon, homeParam);
					}else{
						homeContainer.addView(navbackIcon);
					}
				}
				actionBar.addViewToHomeArea(homeContainer);
			}			
		}
		return actionBar;
	}
	
	public static final GartetorActionBar setupTitleOnGartetorActionBarForDrawerLayout(final Activity ctx,GartetorActionBar actionBar,String title){
		if(actionBar != null){
			if(!TextUtils.isEmpty(title)){
				// Reusing a title view with android.R.id.title lets repeated calls update the text
				// in place instead of stacking new titles.
				View centerAreaView = actionBar.getCenterAreaView(android.R.id.title);				
				if(centerAreaView instanceof TextView){
					TextView t = ((TextView) centerAreaView);
					t.setText(title);
				}else{
					TextView t = getTitleView(ctx, title);
					// Setting this id lets the next call find this view through the lookup above.
					t.setId(android.R.id.title);
					FrameLayout.LayoutParams centerParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					centerParam.gravity = Gravity.CENTER;
					t.setLayoutParams(centerParam);	
					actionBar.addViewToCenterArea(t);
				}
			}			
		}
		return actionBar;
	}
	
	/**
	 * resId names a string resource whose text is the icon glyph; 0 skips the button. A null
	 * actionBar is returned unchanged.
	 */
	public static final GartetorActionBar setupCustomButtonOnGartetorActionBarForDrawerLayout(final Activity ctx,GartetorActionBar actionBar,int resId){
		if(actionBar != null){
			if(resId != 0){
				FontAwesomeIconView iconView = getFontAwesomeIcon(ctx,resId);
				if(iconView != null){
					FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					param.gravity = Gravity.CENTER_VERTICAL;
					iconView.setLayoutParams(param);
					actionBar.addActionBarButton2(iconView);
				}
			}
		}
		return actionBar;
	}
	
	/**
	 * Two-line title: longer text scrolls as a marquee, and setFreezesText makes the TextView keep
	 * its text in saved instance state, so it survives recreation.
	 */
	private static TextView getTitleView(Context ctx,String title){
		LayoutInflater inflater = ((LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
		TextView centerView = (TextView)inflater.inflate(R.layout.gartetor_actionbar_titile_view, null,false);	
		centerView.setMaxLines(2);
	    centerView.setFreezesText(true);
		centerView.setEllipsize(TruncateAt.MARQUEE);
		centerView.setText(title);
		return centerView;
	}
	
	/**
	 * Reuses the title layout as a one-line button label.
	 */
	private static TextView getButton2View(Context ctx,String text){
		LayoutInflater inflater = ((LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
		TextView buttonView = (TextView)inflater.inflate(R.layout.gartetor_actionbar_titile_view, null,false);	
		buttonView.setMaxLines(1);
	    buttonView.setFreezesText(true);
		buttonView.setEllipsize(TruncateAt.MARQUEE);
		buttonView.setText(text);
		// Only when the language is English is the label set to 18 (scaled pixels by default);
		// other languages keep the size from the layout.
		if(GartetorUtils.getLanguage().equals("en")){
			buttonView.setTextSize(18);
		}
		return buttonView;
	}
	
	/**
	 * Single-line variant that cuts long text with a trailing ellipsis instead of scrolling.
	 */
	private static TextView getSingleLineTitleView(Context ctx,String title){
		LayoutInflater inflater = ((LayoutInflater) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
		TextView centerView = (TextView)inflater.inflate(R.layout.gartetor_actionbar_titile_view, null,false);
		centerView.setSingleLine();
		centerView.setEllipsize(TruncateAt.END);
	    centerView.setFreezesText(true);		
		centerView.setText(title);
		return centerView;
	}
	
	private static FontAwesomeIconView getFontAwesomeIcon(Context context, int resId) {
		FontAwesomeIconView iconView = new FontAwesomeIconView(context);
		iconView.setText(resId);
		// Clickable so the icon takes taps and can show the pressed states of the toolbar
		// background set on it.
		iconView.setClickable(true);
		return iconView;
	}
}
