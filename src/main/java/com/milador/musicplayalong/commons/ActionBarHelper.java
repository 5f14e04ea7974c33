/*
 * Replaces an activity's action bar contents with a custom layout, whose home view closes the
 * activity and whose title view shows the given text.
 */
package com.milador.musicplayalong.commons;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.milador.musicplayalong.R;

public class ActionBarHelper {
	private ActionBarHelper() {}
	
	public static void setupHomeUpTitleBar(final Activity activity, String title) {
		// Does nothing when there is no activity or no action bar.
		if((activity != null) && (activity.getActionBar() != null)){
			ActionBar actBar = activity.getActionBar();
			actBar.setDisplayShowCustomEnabled(true);
			actBar.setDisplayHomeAsUpEnabled(false);
			actBar.setDisplayShowHomeEnabled(false); 
			actBar.setDisplayShowTitleEnabled(false); 
			actBar.setDisplayUseLogoEnabled(false);
			actBar.setCustomView(R.layout.actionbar_title_with_up);
			
			TextView homeView = (TextView)(actBar.getCustomView().findViewById(R.id.old_actbar_home));
			
			// Tapping the home view finishes the activity, so it acts as a back button rather than
			// navigating to a parent screen.
			homeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
			homeView.setPadding(0, 0, 0, 0);
			
			TextView barTitle = (TextView)(actBar.getCustomView().findViewById(android.R.id.title));
			barTitle.setText(title);
		}
	}
}
