/*
 * Hosts an instrument picker fragment and returns the picked instrument's id and name to the
 * calling activity. onCreate adds the fragment once, and onResume attaches a selection handler to
 * it. The handler stores the choice in selctedData, sets RESULT_OK and finishes. selctedData is
 * saved and restored across recreation, and onStop falls back to RESULT_CANCELED only while it is
 * still null.
 */
package com.milador.musicplayalong.instrument;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.milador.musicplayalong.InstrumentSelectFragment;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.commons.ActionBarHelper;

public class InstrumentListActivity extends Activity {
  
	  public static final String KEY_MODIFYING4_USER_PROFILE = "user_profile_modifying";
	  public static final String KEY_INSTRUMENT_ID = "inst_id";
	  public static final String KEY_INSTRUMENT_NAME = "inst_name";
	
	  private final static String KEY_SELECTED_DATA = "selected_data";
	  
	  private Bundle selctedData;
	  
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    
	    ActionBarHelper.setupHomeUpTitleBar(this, 
	      getString(R.string.user_select_prime_instrument_title));
	    
	    // The fragment is added only on a fresh start; after recreation the fragment manager
	    // restores the existing one, and adding again would stack a second copy in
	    // android.R.id.content.
	    if (savedInstanceState == null) {
	      
	      boolean userModifying = getIntent().getBooleanExtra(
	        InstrumentListActivity.KEY_MODIFYING4_USER_PROFILE, false);
	      
	      InstrumentSelectFragment fragment 
	        = InstrumentSelectFragment.newInstance(null, null);
	      // Passes through the caller's KEY_MODIFYING4_USER_PROFILE flag, which defaults to false
	      // when the intent lacks it.
	      fragment.setProfileModifying(userModifying);
	      FragmentTransaction ft = getFragmentManager().beginTransaction();
	      ft.add(android.R.id.content, fragment);
	      ft.commit();
	    }
	    
	    getWindow().getDecorView().setBackgroundColor(getResources()
	    	    .getColor(R.color.main_c2));
	  }
	
	  private InstrumentSelectFragment getSelectFragment() {
	    Fragment f = getFragmentManager().findFragmentById(android.R.id.content);
	    // Returns null when the content container holds no fragment or holds one of another type.
	    return f instanceof InstrumentSelectFragment ? (InstrumentSelectFragment) f : null;
	  }
	  
	  @Override
	  protected void onRestoreInstanceState(Bundle savedInstanceState) {
		  super.onRestoreInstanceState(savedInstanceState);
		  if (savedInstanceState != null) {
			  selctedData = savedInstanceState.getBundle(InstrumentListActivity.KEY_SELECTED_DATA);
		  }
	  }
	    
	  @Override
	  protected void onSaveInstanceState(Bundle outState) {
		  super.onSaveInstanceState(outState);
		  if (outState != null) {
			  if (selctedData != null) {
				  outState.putBundle(InstrumentListActivity.KEY_SELECTED_DATA, selctedData);
			  }
		  }
	  }
	  
	  @Override
	  protected void onResume() {
	    super.onResume();
	    
	    // The listener is set on every resume so that a fragment restored by the fragment manager
	    // also reports selections to this activity.
	    InstrumentSelectFragment fragment = this.getSelectFragment();
	    if (fragment != null) {
	      fragment.setOnIstrumentSelectListener2(
	        new OnInstrumentSelectedHandler());
	    }
	  }
	  
	  @Override
	  protected void onStop() {
	    super.onStop();
	    
	    // Once a selection exists, the RESULT_OK intent set by the handler is not overwritten with
	    // a cancel.
	    if (selctedData == null) {
	      setResult(RESULT_CANCELED);
	    }
	  }
	  
	  private class OnInstrumentSelectedHandler 
	    implements InstrumentSelectFragment.OnIstrumentSelectListener2 {
	    
	    @Override
	    public void onInstrumentSelected(String id, String name) {
	      Intent data = new Intent();
	      Bundle extras = new Bundle();
	      extras.putString(InstrumentListActivity.KEY_INSTRUMENT_ID, id);
	      extras.putString(InstrumentListActivity.KEY_INSTRUMENT_NAME, name);
	      data.putExtras(extras);
	      // Recording the extras here is what onStop checks and what onSaveInstanceState keeps
	      // across recreation.
	      selctedData = extras;
	      
	      setResult(RESULT_OK, data);
	      finish();
	    }
	  }
}
