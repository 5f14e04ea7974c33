/*
 * Sign-up screen that only sets its layout; every other behaviour comes from GartetorActivity or
 * the layout.
 */
package com.milador.musicplayalong.sign;

import android.os.Bundle;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;

public class MobileSignUpActivity extends GartetorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.mobile_sign_up_layout);
	}
}
