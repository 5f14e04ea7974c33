/*
 * Static checks that decide whether a user's instrument and interests are still missing.
 */
package com.milador.musicplayalong.sign;

import android.content.Context;
import android.text.TextUtils;

import com.milador.musicplayalong.common.appmodel.entity3.GartetorInstrument;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.UserInterest;

import java.util.List;

public class UserDataChecker {
	private UserDataChecker() {
	};

	public static final boolean shouldUpdateUserInstrumentNInterests(Context context, GartetorUser user) {
		return user == null
				|| TextUtils.isEmpty(user.getInstrument())
				|| user.getInterestIds() == null
				|| user.getInterestIds().isEmpty();
	}

	public static final boolean shouldSelectInstrumentNInterests(Context context, GartetorUser user,
			GartetorInstrument instrument, List<UserInterest> userInterests) {
		// The on-screen choice counts only with a non-empty interest list and a selected
		// instrument.
		boolean isUserInteresetsFilled = userInterests != null
				&& !userInterests.isEmpty()
				&& instrument != null
				&& instrument.isSelected();
		// A stored user with both an instrument and interests needs no selection; otherwise the
		// on-screen choice decides, so a user lacking interests, with a selected instrument and
		// two chosen interests, gives false.
		if ( user == null ) {
			return !isUserInteresetsFilled;
		} else if ( user != null
				&& user.getInterestIds() != null
				&& !user.getInterestIds().isEmpty() 
				&& !TextUtils.isEmpty(user.getInstrument()) ) {
			return false;
		} else {
			return !isUserInteresetsFilled;
		}
	}
	
}
