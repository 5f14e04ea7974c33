/*
 * Shows the user's credit balance and history, and starts a credit purchase either for the user or
 * as a gift to a chosen friend. onResume fetches the user asynchronously, falling back to the
 * cached user, and then fetches the history; when the history arrives, updateViews redraws the
 * balance and the rows. A data-sync receiver registered in onCreate runs the same refresh and sets
 * refreshByReceiver, which makes an onResume that arrives before the next updateViews skip its own
 * fetch. A friend picked from the list returns through onActivityResult and opens the purchase
 * screen with that friend's id.
 */
package com.milador.musicplayalong.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.CreditHistory;
import com.milador.musicplayalong.common.appwidget.GartetorDataSyncReceiver;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.credit.CreditPurchaseActivity;
import com.milador.musicplayalong.credit.CreditPurchaseHelperV3;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class MyCreditActivityV3 extends MiladorActivity implements CreditPurchaseHelperV3.OnCreditPurchaseListener, View.OnClickListener {
	TextView creditCount;
	LinearLayout historyListLayout;

	private List<CreditHistory> historyList;
	
	/**
	 * Read and written only through the synchronized accessors below.
	 */
	private GartetorUser userInfo;
	private boolean resumed;
	/**
	 * Id of the friend chosen to receive credit; it is set in onFriendChose and cleared by the
	 * next purchase callback that finds it non-empty.
	 */
	private String givingCreditTarget;
	private ProfileUpdateReceiver profileUpdateReceiver;
	private CreditPurchaseHelperV3 creditPurchaseHelper;
	/**
	 * Set by the receiver after it starts a refresh and cleared by updateViews and
	 * gotoPurchaseCredit; while it is true, onResume does not fetch.
	 */
	private boolean refreshByReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBarHelper.getGartetorActionBar(this, 
				this.activityHelper,
				getString(R.string.my_credit_actionbar_title),
				true, null);
		
		this.setContentView(R.layout.my_credit_layout_v3);
		
		
		creditCount = (TextView) this.findViewById(R.id.credit_count);
		
		this.findViewById(R.id.purchase_button).setOnClickListener(this);
		this.findViewById(R.id.present_button).setOnClickListener(this);
		
		historyListLayout = (LinearLayout) this.findViewById(R.id.purchase_history);
		refreshByReceiver = false;
		// The first draw happens before any user is loaded, so the balance shows "0" and the
		// history is empty until the fetches finish.
		updateViews();
		

		CreditPurchaseHelperV3.Builder builder = new CreditPurchaseHelperV3.Builder(this);
		builder.setPurchaseListener(this);
		this.creditPurchaseHelper = builder.build();
		profileUpdateReceiver = new ProfileUpdateReceiver();
		// Registered here and unregistered in onDestroy, so sync updates still refresh the screen
		// while it is paused.
		profileUpdateReceiver.registerTo(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (!refreshByReceiver) {

			AppModelManager.shared().asyncFetchUser().subscribe(
					new RxUtils.ResponseSubscriber<GartetorUser>(this, true) {

				@Override
				public void onResponseNext(GartetorUser gartetorUser) {
					// A null fetched user falls back to the cached one; the balance label is not
					// redrawn here but when the history response calls updateViews.
					if (gartetorUser != null)
						setUser(gartetorUser);
					else
						setUser(AppModelHelper
								.appModelHelper(
										MyCreditActivityV3.this.getApplicationContext())
										.getUser());
					loadCreditHistory();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	/**
	 * Both accessors lock on the activity, so the user reference can be read and written from
	 * different threads.
	 */
	private synchronized GartetorUser getCurrentUser() {
		return userInfo;
	}

	private synchronized void setUser(GartetorUser user) {
		userInfo = user;
	}

	private void updateViews() {
		GartetorUser user = getCurrentUser();
		if (user != null) {
			this.creditCount.setText(String.valueOf(user.getMyCredits()));
		} else {
			this.creditCount.setText("0");
		}
		
		// All rows are removed and rebuilt on every call, so repeated refreshes never duplicate
		// entries.
		historyListLayout.removeAllViews();
		if (!(historyList == null || historyList.isEmpty())) {
			LayoutInflater inflater = this.getLayoutInflater();
			for (CreditHistory item : historyList) {
				View v = inflater.inflate(R.layout.redeem_history_item, historyListLayout, false);				
				((ImageView)v.findViewById(R.id.item_icon)).setImageResource(R.drawable.ic_shop);
				((TextView)v.findViewById(R.id.item_title)).setText(item.getTitle());
				((TextView)v.findViewById(R.id.message)).setText(item.getSubTitle());
				((TextView)v.findViewById(R.id.date)).setText(item.getTransactionDateTime().replaceAll(" \\d\\d:\\d\\d:\\d\\d", ""));
				historyListLayout.addView(v);
			}
		}
		
		
		refreshByReceiver = false;
	}
	
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.purchase_button:
			// A null friend id means the purchase is for the user and no extra is added.
			this.gotoPurchaseCredit(null);
			break;
		case R.id.present_button:
			this.openFriendListForCreditGive();
			break;
		}
	}

	private class ProfileUpdateReceiver extends GartetorDataSyncReceiver {

		@Override
		protected void onGetUserInformation(Context context) {
			setUser(AppModelHelper.appModelHelper(
					context).getUser());
			updateViews();
			loadCreditHistory();
			// The flag is set after updateViews has already cleared it, so it stays true until the
			// history response triggers the next updateViews.
			refreshByReceiver = true;
		}
		
	}

	@Override
	public void beforeCreditPurchase(Activity activity, MusicPlayAlongTask task) {

	}

	@Override
	public void onCreidtPurchased(Activity activity,
			CreditTransactionStatus item) {
		// History is reloaded only when a gift target was set; the redraw below uses the current
		// user, which is not refetched here.
		if (!TextUtils.isEmpty(givingCreditTarget)) {
			loadCreditHistory();
			givingCreditTarget = null;
		}
		updateViews();
	}
	
	private void loadCreditHistory() {
        AppModelManager.shared().asyncFetchCreditHistory().
                 subscribe(new RxUtils.ResponseSubscriber<List<CreditHistory>>(this) {
                            @Override
                            public void onResponseNext(List<CreditHistory> creditHistories) {
                                onLoadedCreditHistory(creditHistories);
                            }
                        }
                );
	}
	
	@Override
	protected void onDestroy() {
		// Both the purchase helper and the receiver are released and nulled before
		// super.onDestroy, and the null checks stop a second release.
		if (creditPurchaseHelper != null) {
			this.creditPurchaseHelper.destory();
			this.creditPurchaseHelper = null;
		}
		if (profileUpdateReceiver != null) {
			this.profileUpdateReceiver.unregisterFrom();
			profileUpdateReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The request code matches the one used by openFriendListForCreditGive, and the picked
			// friend's id comes back in extra_id.
			case 10004:
				String friendId = data.getStringExtra("extra_id");
				this.onFriendChose(friendId);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
		
	private class MyInfoHandler extends GartetorAPIResultHandlerV3<GartetorUser> {

		@Override
		protected void postResult(String message, GartetorUser gartetorUser) {
			if(gartetorUser != null) setUser(gartetorUser);
			else setUser(AppModelHelper.appModelHelper(getApplicationContext()).getUser());
			closeProgress();
			loadCreditHistory();
		}

		@Override
		public void postException(int retCode, String message) {
			setUser(AppModelHelper.appModelHelper(MyCreditActivityV3.this.getApplicationContext()).getUser());
			if(getCurrentUser() != null){
				updateViews();
				closeProgress();
				loadCreditHistory();
			}else closeProgress();
		}

		@Override
		public void postUnavailableTokenId(MusicPlayAlongTask task) {
			closeProgress();
			UserUtils.showReLoginDialog(MyCreditActivityV3.this);
		}

		@Override
		public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager manager) {
			closeProgress();
			AlertDialogUtils.showNetworkNotWorkingDialog(MyCreditActivityV3.this, manager, task);			
		}
	}
	
	/**
	 * The flag is reset before launching, so returning from the purchase screen makes onResume
	 * fetch fresh data.
	 */
	private void gotoPurchaseCredit(String friendId) {
		Intent iCredit = new Intent(Intent.ACTION_VIEW);
		iCredit.setClass(this.getApplicationContext(), CreditPurchaseActivity.class);
		if (!TextUtils.isEmpty(friendId)) {
			iCredit.putExtra("extra_id", friendId);
		}
		refreshByReceiver = false;
		this.startActivity(iCredit);
	}
	
	private void openFriendListForCreditGive() {
		this.startActivityForResult(UserUtils.openFriendList(
				this.getApplicationContext()), 10004);
	}
	
	private void onFriendChose(String friendId) {
		this.givingCreditTarget = friendId;
		// An empty id is stored but opens no purchase screen.
		if (!TextUtils.isEmpty(givingCreditTarget)) {
			this.gotoPurchaseCredit(givingCreditTarget);
		}
	}
	
	private void onLoadedCreditHistory(List<CreditHistory> historyList) {
		// Stores the list and redraws, which is also when a newly fetched user's balance first
		// appears.
		this.historyList = historyList;
		this.updateViews();
	}
}
