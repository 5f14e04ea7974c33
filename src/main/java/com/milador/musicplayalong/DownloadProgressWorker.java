/*
 * Keeps a WebImageView's download progress in step with a product's state in UserProfile by
 * polling once per second on a Handler. update reads the status and progress and calls either
 * updateView or updateProgress, which both end up in updateProgressImage. Single products show
 * plain progress, and packages show progress together with their product-id count. start begins
 * the polling loop; stop ends it and clears the progress.
 */
package com.milador.musicplayalong;

import android.animation.ValueAnimator;
import android.os.Handler;

public	class	DownloadProgressWorker {
	private static final String PRODUCT_TYPE_SINGLE = "1";
	private static final String PRODUCT_TYPE_PACKAGE = "2";
	private static final String TAG = "DownloadProgressWorker";
	private static final int UPDATE_DURATION = 1 * 1000;
	
	public	void	start()	{ mHandler.post(mUpdateTask); }
	public	void	stop()	{
		// Passing -1 without animation ends any running animator before the image is cleared.
		updateProgress(-1, false);
		mProgressImage.setProgress(-1);
		mHandler.removeCallbacks(mUpdateTask);
	}
	
	public	void		update() {
		int status = mProfile.getProductStatus(mProduct);
		// A status change redraws without animation. An unchanged downloading status animates
		// toward the new progress.
		if( status != mStatus ) {		
			// Product status changed.
			mStatus = status;
			updateView();
		} else if( mStatus == UserProfile.PRODUCT_STATUS_DOWNLOADING ){
			int progress = mProfile.getDownloadProgressInt(mProduct);
			if( progress != mProgress ) {
				updateProgress(progress, true);
			}
		}		
	}
	
	public	DownloadProgressWorker(UserProfile profile, Product product, WebImageView progressImage) {
		mProfile = profile;
		mProduct = product;
		// Only package products read the id count; for single products it stays 0 and is not used.
		if( PRODUCT_TYPE_PACKAGE.equals(mProduct.getProductType()) )
			mProductIDsNum = product.getProductIDsNum();
		mProgressImage = progressImage;
		mHandler = new Handler();
		// Runs one check at construction. mStatus starts at 0, so this first call draws the view
		// unless the profile reports status 0.
		update();
	}
	
	private UserProfile	mProfile;
	private Product	mProduct;
	private Handler	mHandler;
	private int mStatus;
	private int	mProgress;
	private int mProductIDsNum;
	private	WebImageView	mProgressImage;

	private	ValueAnimator	mProgressAnim;
	
	private	void	updateView() {
		Product product = mProduct;
		
		switch(mStatus) {
			case UserProfile.PRODUCT_STATUS_DOWNLOADING:
				int progress = mProfile.getDownloadProgressInt(product);
				updateProgress(progress, false);
				break;
			case UserProfile.PRODUCT_STATUS_DOWNLOAD_PAUSE:
				if( mProgressImage != null ) {
					// A paused product shows its paused progress first and then switches the image
					// to the paused style.
					int progress2 = mProfile.getPausedProgressInt(product);
					updateProgress(progress2, false);
					mProgressImage.setProgressPaused();
				}
				break;
			default:
				if( mProgressImage != null ) {
					mProgressImage.setProgress(-1);
				}
				break;
		}	
	}
	
	private	Runnable	mUpdateTask = new Runnable() {
		public	void	run() {
			update();
			// Re-posts itself after every run, so polling continues until stop removes the
			// callback.
			mHandler.postDelayed(mUpdateTask, UPDATE_DURATION);			
		}		
	};
	
	private	void		updateProgress(int progress, boolean anim) {
		if( anim == false ) {
			if( mProgressAnim != null && mProgressAnim.isRunning() )
				mProgressAnim.end();
			mProgress = progress;
			updateProgressImage();							
		} else {
			if( mProgressAnim != null && mProgressAnim.isRunning() )
				mProgressAnim.end();
	
			// Animates from the value currently shown, for example from 40 to 55 over 1000 ms, so
			// each step lasts until the next poll.
			mProgressAnim = ValueAnimator.ofInt(mProgress , progress);
			mProgressAnim.setDuration(UPDATE_DURATION);
			mProgressAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			    @Override
			    public void onAnimationUpdate(ValueAnimator animation) {
			    	// Frames that arrive after the status has left downloading are ignored, so
			    	// they cannot overwrite the paused or cleared image.
			    	if( mStatus == UserProfile.PRODUCT_STATUS_DOWNLOADING ){
			    		int progress = (Integer) animation.getAnimatedValue();
			    		// Repeated integer values are skipped, so the image is redrawn only when
			    		// the shown value changes.
			    		if( progress != mProgress) {
			    			mProgress = progress;
			    			updateProgressImage();
			    		}		    		
			    	}		    	
			    }
			});
			mProgressAnim.start();
		}
	}
	
	private	void		updateProgressImage() {
		if( mProgressImage != null ) {
			if( PRODUCT_TYPE_SINGLE.equals(mProduct.getProductType()) ) {
				mProgressImage.setProgress(mProgress);
			} else {
				mProgressImage.setPackageProgress(mProgress, mProductIDsNum);
			}
		}
	}

}
