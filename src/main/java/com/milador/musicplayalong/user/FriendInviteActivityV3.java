/*
 * Lets the user share an app download link and copy their own invitation code. onResume reads the
 * cached user from the app model helper and stores it. The code button is enabled only when that
 * user exists, and copyCode reads the code from the stored user. The invite button opens a share
 * chooser built by the static inviteFriend, which can be called with any Context.
 */
package com.milador.musicplayalong.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.widget.ShareChooser;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.analytics.MobclickAgent;

public class FriendInviteActivityV3 extends MiladorActivity implements View.OnClickListener {

	/**
	 * Set on every onResume; it is null when no user is cached, and in that case the code button
	 * is disabled.
	 */
	private GartetorUser user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBarHelper.getGartetorActionBar(this, 
				this.activityHelper,
				getString(R.string.invite_friend_actionbar_title),
				true, null);
		this.setContentView(R.layout.invite_friend_layout_v3);
		((Button)this.findViewById(R.id.invite_button)).setOnClickListener(this);
		((Button)this.findViewById(R.id.code_button)).setOnClickListener(this);
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		// The click is reported to the analytics agent before the button id is dispatched.
		VdsAgent.onClick(this, view);
		switch (view.getId()) {
		case R.id.invite_button:
			FriendInviteActivityV3.inviteFriend(this);
			break;
		case R.id.code_button:
			this.copyCode();
			break;
		}
	}

	public static void inviteFriend(Context context) {
		ShareChooser.Builder builder = new ShareChooser.Builder(context);
		
		// The subject and the text use the same message string; the text also has the download
		// link appended, and the data field carries the link alone.
		builder.setSubject(context.getString(R.string.invite_friend_share_message))
		.setText(context.getString(R.string.invite_friend_share_message) + "http://a.app.qq.com/o/simple.jsp?pkgname=com.milador.musicplayalong")
		.setData("http://a.app.qq.com/o/simple.jsp?pkgname=com.milador.musicplayalong")
		.setMimeType("text/plain")
		.setDelegater(new ShareChooser.OnShareChooserCreatedDelegate() {
			@Override
			public void onShareChooserCreated(Context context, Dialog dialog) {
				// The dialog is shown only if the Activity context is not finishing and a dialog
				// was actually created; a context that is not an Activity skips the finishing
				// check.
				if (context instanceof Activity) {
					if (((Activity) context).isFinishing())
						return;
				}

				if (dialog == null)
					return;

				VdsAgent.showDialog(dialog);
			}
		})
		.setExcludedGartetor(true);
		builder.build().startCreating();				
	}
	
	private void copyCode() {
		Button button = ((Button) this.findViewById(R.id.code_button));
		if (button == null) {
			return;
		}
		
		ClipboardManager cb = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
		// This depends on user being non-null; onLoadedUser disables the button when the user is
		// null, and a disabled button delivers no clicks.
		cb.setPrimaryClip(ClipData.newPlainText("code", this.user.getInvitationCode()));				
		AlertDialogUtils.showIconWithTextToast(this, 0, 
				this.getString(R.string.invite_friend_code_copied), Toast.LENGTH_SHORT);				
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The user is re-read from the cache on every resume, so the code label follows account
		// changes.
		onLoadedUser(
				AppModelHelper.appModelHelper(
						getApplicationContext()
						).getUser());
		// Paired with the onPause call so the analytics agent records this screen's visible
		// session.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void onLoadedUser(GartetorUser user) {
		this.user = user;
		
		Button button = ((Button) this.findViewById(R.id.code_button));
		if (user != null) {				
			button.setText(this.getString(R.string.invite_friend_code_button, user.getInvitationCode()));
			button.setEnabled(true);
		} else {
			button.setEnabled(false);
		}						
	}
}
