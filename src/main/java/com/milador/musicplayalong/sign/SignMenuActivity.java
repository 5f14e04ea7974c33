/*
 * Hosts the sign-in menu. On first creation it adds SignMenuFragment as the root fragment, and it
 * passes activity results to whatever social signer was set through setSocialSigner.
 */
package com.milador.musicplayalong.sign;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.milador.lib.ui.MiladorStackFragmentActivity;

public class SignMenuActivity extends MiladorStackFragmentActivity {

	private SocialNetworkSigners.SocialNetworkSinger socialSigner;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// On recreation the fragment manager restores the fragment, so adding it again would
		// create a duplicate.
		if (savedInstance == null) {
			SignMenuFragment rootFragment = new SignMenuFragment();
			FragmentTransaction tx = getSupportFragmentManager()
					.openTransaction();
			tx.add(android.R.id.content, rootFragment);
			tx.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results are passed on only once a signer has been set.
		if (socialSigner != null) {
			socialSigner.onActivityOrFragmentResult(requestCode, resultCode,
					data);
		}
	}

	public void setSocialSigner(SocialNetworkSigners.SocialNetworkSinger socialSigner) {
		this.socialSigner = socialSigner;
	}

}
