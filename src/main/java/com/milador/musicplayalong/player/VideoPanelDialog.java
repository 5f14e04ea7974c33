/*
 * Dialog that streams a video from a fixed URL into a VideoView and leaves the activity behind
 * undimmed. A progress dialog is shown while buffering; when the media player reports it is
 * prepared, that dialog is dismissed and playback starts.
 */
package com.milador.musicplayalong.player;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class VideoPanelDialog extends Dialog implements View.OnClickListener {
	VideoView videoview;
	String VideoURL = "http://www.androidbegin.com/tutorial/AndroidCommercial.3gp";
	ProgressDialog pDialog;

	private PlayController player;
	public VideoPanelDialog(Context context, PlayController player) {
		super(context);
		this.player = player;
	}
	
	public void updateViews(){
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_panel);
		
		Window window = getWindow();
		//去掉背景变暗效果
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// ColorDrawable(0) is fully transparent, so only the layout's own views are drawn.
		window.setBackgroundDrawable(new ColorDrawable(0));
		
		// Get the view from video_panel.xml
		videoview = (VideoView) findViewById(R.id.VideoView);

		// Simple android progress dialog
		pDialog = new ProgressDialog(getContext());
		// Set progress dialog title
		pDialog.setTitle("Android Video Streaming");
		// Set progress dialog message
		pDialog.setMessage("Buffering...");
		pDialog.setIndeterminate(false);
		// Cancelable, so the user can close the buffering message before playback is ready.
		pDialog.setCancelable(true);
		// Show progress dialog
		VdsAgent.showDialog(pDialog);

		// A failure while setting up the controller or URI is logged and printed, and the method
		// still goes on to request focus and set the listener.
		try {
			// Create media controller
			MediaController mediacontroller = new MediaController(getContext());
			mediacontroller.setAnchorView(videoview);
			// Get the URL from String VideoURL
			Uri video = Uri.parse(VideoURL);
			videoview.setMediaController(mediacontroller);
			videoview.setVideoURI(video);

		} catch (Exception e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}

		videoview.requestFocus();
		// Playback starts only from this callback, since the video cannot play until preparation
		// finishes.
		videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			// Close the progress bar and play the video
			@Override
			public void onPrepared(MediaPlayer mp) {
				pDialog.dismiss();
				videoview.start();
			}
		});
		
		updateViews();
		
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// Clicks are only forwarded to the analytics agent.
		VdsAgent.onClick(this, v);
	}
}
