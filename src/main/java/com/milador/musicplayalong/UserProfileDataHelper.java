/*
 * Holds one process-wide UserProfile in a singleton created on the first getHelper call; destory
 * drops both the profile and the instance, so the next getHelper starts empty, and profile reads
 * and writes share one lock.
 */
package com.milador.musicplayalong;

public class UserProfileDataHelper {
	private static UserProfileDataHelper HELPER = null;

	private Object lock = new Object();
	private UserProfile profile;

	private UserProfileDataHelper() {}

	public static final synchronized UserProfileDataHelper getHelper() {
		synchronized (UserProfileDataHelper.class) {
			if (HELPER == null) {
				HELPER = new UserProfileDataHelper();
			}

			return HELPER;
		}
	}
	
	public final static synchronized void destory() {
		if (HELPER != null) {
			HELPER.updateUserProfile(null);
			HELPER = null;
		}
	}
	
	public void updateUserProfile(UserProfile profile) {
		synchronized(lock) {
			this.profile = profile;
		}		
	}
	
	public UserProfile getUserProfile() {
		synchronized(lock) {
			return profile;
		}
	}
}
