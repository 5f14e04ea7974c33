/*
 * Abstract credit-purchase session that carries the token, purchase type, product id and created
 * order, and acts as the TaskResultListener for its own tasks. onCompleted routes each result by
 * type. A CreditOrder goes to the order-created listener, a PaymentResult to the third-party SDK
 * listener, and a String status to the status-check listener. A successful AliPaymentResult
 * triggers an order-status check whose String result comes back here. The class also manages a
 * waiting dialog and builds a support email about a failed purchase.
 */
package com.milador.musicplayalong.commons.appmodel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.commons.AlertDialogUtils;
import com.milador.musicplayalong.common.appmodel.background.BaseModelWorker;
import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.model.manager.task.TaskUtils;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.credits.api.entity.AliPaymentResult;
import com.milador.musicplayalong.user.api.entity.UserInfo;

public abstract class CreditTransaction implements TaskResultListener {

	private Context context;
	private CreditOrder order;
	private String tokenId;
	private String iapType;
	private String productId;
	/**
	 * onCompleted and onException clear this listener and _3rdSdkResultListener after every
	 * result, so each fires at most once per registration.
	 */
	private OnOrderCreatedListener orderCreationListener;
	private On3rdSDKResultListener _3rdSdkResultListener;
	private ProgressDialog waittingProgress;
	/**
	 * Unlike the two one-shot listeners, this one stays set across results until it is replaced.
	 */
	private OrderEstablishStatusCheckListener orderEstablishStatusCheckListener;

	protected CreditTransaction(Context appCtx) {
		context = appCtx;
	}

	protected Context getContext() {
		return context;
	}

	public CreditOrder getOrder() {
		return order;
	}

	public void setOrder(CreditOrder order) {
		this.order = order;
	}

	public String getIapType() {
		return iapType;
	}

	public void setIapType(String iapType) {
		this.iapType = iapType;
	}
	
	public String getProductId() {
		return productId;
	}
	
	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public void setOrderStatusCheckListener(
			OrderEstablishStatusCheckListener listener) {
		this.orderEstablishStatusCheckListener = listener;
	}

	/**
	 * Stores listener for onCompleted and makes this object the task's result listener. The task
	 * is not queued here; AppModelManager.createCreditOrder does that.
	 */
	public MusicPlayAlongTask<CreditOrder> obtainCreateOrderTask(
			BaseOrderCreationWorker worker, OnOrderCreatedListener listener) {
		orderCreationListener = listener;
		MusicPlayAlongTask<CreditOrder> task = TaskUtils.obtainSigleTask(
				worker, this);
		return task;
	}

	/**
	 * The base version only records listener and shows the waiting dialog, and it passes a user
	 * cancel of the dialog to onProgressDialogCanceled.
	 */
	public void startTransactionWith3rdSDK(Activity activity,
			On3rdSDKResultListener listener) {
		_3rdSdkResultListener = listener;
		waittingProgress = AppUtils.showProgressDialog(activity,
				R.layout.progressbar, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						onProgressDialogCanceled(dialog);
					}

				});
	}

	/**
	 * Empty hook that subclasses can override to react when the waiting dialog is cancelled.
	 */
	protected void onProgressDialogCanceled(DialogInterface dialog) {

	}

	/**
	 * Dismisses only if the dialog is still showing, then cancels it and drops the reference, so a
	 * second call does nothing.
	 */
	public void closeWaittingProgress() {
		if (waittingProgress != null) {
			if (waittingProgress.isShowing()) {
				waittingProgress.dismiss();
			}
			waittingProgress.cancel();
			waittingProgress = null;
		}
	}

	/**
	 * Does nothing when AppModelManager is not initialized, and uses an empty address when no user
	 * is signed in. The subject is the failure message followed by the order number, and the body
	 * is six localized lines joined by CRLF.
	 */
	public void startToSendEmail(Activity activity, String order_no,
			String order_date, String prodName, String prodPrice) {
		if (AppModelManager.shared() != null) {
			UserInfo user = AppModelManager.shared().getUserInformation();
			String emailAddr = "";
			if (user != null) {
				emailAddr = user.getEmailAddress();
			}

			String orderNo = order_no;
			String date = order_date;
			String appVer = AppUtils.getAppVersion(activity
					.getApplicationContext());
			String title = activity
					.getString(R.string.global_msg_credit_purchase_transaction_fail)
					+ orderNo;
			StringBuilder sb = new StringBuilder();
			sb.append(activity.getString(R.string.crd_creditcard_order_user_email,emailAddr));
			sb.append("\r\n").append(
					activity.getString(
							R.string.crd_creditcard_order_number,orderNo));
			sb.append("\r\n").append(
					activity.getString(
							R.string.crd_creditcard_order_trande_date,date));
			sb.append("\r\n").append(
					activity.getString(
							R.string.crd_creditcard_order_app_ver,appVer));
			sb.append("\r\n").append(
					activity.getString(
							R.string.crd_creditcard_order_product_name,prodName));
			sb.append("\r\n").append(
					activity.getString(R.string.crd_creditcard_order_product_price,prodPrice));

			Intent mail = AppUtils.openEmail(
					activity.getApplicationContext(), title, sb.toString());
			// The chooser throws ActivityNotFoundException when no email app exists; that case
			// shows a short toast instead.
			try {
				activity.startActivity(Intent.createChooser(mail,
						activity.getString(R.string.global_send_email)));
			} catch (ActivityNotFoundException ex) {
				String noClientMsg = activity
						.getString(R.string.global_no_email_client_installed);
				AlertDialogUtils.showTextToast(activity, noClientMsg,
						Toast.LENGTH_SHORT);
			}

		}

	}

	@Override
	public void onCompleted(String action, Object result) {
		Log.d("CreditTransaction", "result :" + result);
		if (result instanceof CreditOrder) {
			if (orderCreationListener != null) {
				orderCreationListener.onOrderCreated((CreditOrder) result);
			}
		}
		// Cleared even when the result is not a CreditOrder, so a later payment or status result
		// can never reach it.
		orderCreationListener = null;

		if (result instanceof PaymentResult) {
			if (_3rdSdkResultListener != null) {
				PaymentResult payRs = (PaymentResult) result;
				_3rdSdkResultListener.onSDKFinish(payRs);
				// Only a successful AliPaymentResult chains a check, and only while the manager's
				// current transaction still has an order. Token, product and order number come
				// from that transaction, not from this object. Passing this as listener brings the
				// status string back through onCompleted.
				if (payRs.status()) {
					AppModelManager mgr = AppModelManager.shared();
					if (mgr != null && result instanceof AliPaymentResult) {
						if(mgr.getCreditTransaction() != null && mgr.getCreditTransaction().getOrder() != null){
							String token_id = mgr.getCreditTransaction()
									.getTokenId();
							String prod_id = mgr.getCreditTransaction()
									.getProductId();
							String order_no = mgr.getCreditTransaction()
									.getOrder().orderNo();
							mgr.toCheckAliPayOrderStatus(token_id, order_no,
									prod_id, this);
						}
					}
				}
			}

		}
		_3rdSdkResultListener = null;

		if (result instanceof String) {
			if (orderEstablishStatusCheckListener != null) {
				// An empty status is reported as STATUS_ORDER_ESTABLISH_FAIL, so the listener only
				// ever sees non-empty strings.
				if (TextUtils.isEmpty((String) result)) {
					orderEstablishStatusCheckListener
							.onStatusChecked(OrderEstablishStatusCheckListener.STATUS_ORDER_ESTABLISH_FAIL);
				} else {
					orderEstablishStatusCheckListener.onStatusChecked(result
							.toString());
				}
			}
		}
	}

	/**
	 * A failure is reported as null to whichever one-shot listener is waiting, then both are
	 * cleared. The status-check listener is not told.
	 */
	@Override
	public void onException(MusicPlayAlongTask task,
			MusicPlayAlongManager manager, Throwable problem) {
		Log.d("AliPayTransaction", "problem :" + problem);
		if (orderCreationListener != null) {
			orderCreationListener.onOrderCreated(null);
		}
		orderCreationListener = null;
		if (_3rdSdkResultListener != null) {
			_3rdSdkResultListener.onSDKFinish(null);
		}
		_3rdSdkResultListener = null;
	}

	/**
	 * Base for order-creation workers. getTokenId returns the token given to the constructor, so
	 * the worker's token is fixed at creation.
	 */
	public abstract static class BaseOrderCreationWorker extends
			BaseModelWorker<CreditOrder> {
		private String tokenId;
		private String ipaType;
		private String prodId;

		protected BaseOrderCreationWorker(Context appCtx, String tokenId,
				String ipaType) {
			super(appCtx);
			this.tokenId = tokenId;
			this.ipaType = ipaType;
		}
		
		protected String getProdductId(){
			return prodId;
		}
		
		public void setProductId(String prodId) {
			this.prodId = prodId;
		}

		@Override
		protected String getTokenId() {
			return tokenId;
		}

		protected String getIpaType() {
			return ipaType;
		}

	}

	public interface OnOrderCreatedListener {
		public void onOrderCreated(CreditOrder creditOrder);
	}

	public interface OrderEstablishStatusCheckListener {
		/**
		 * Statuses are compared as strings, with "0" meaning fail and "1" meaning success.
		 */
		public static String STATUS_ORDER_ESTABLISH_FAIL = "0";
		public static String STATUS_ORDER_ESTABLISH_SUCCESS = "1";

		public void onStatusChecked(String status);
	}

	public interface On3rdSDKResultListener {
		public void onSDKFinish(PaymentResult result);
	}

}
