/*
 * Process-wide singleton that builds background workers for user, redeem, credit-purchase and
 * order-status calls. Each worker is wrapped in a task through TaskUtils and queued with addTask,
 * and the task is returned so callers can keep it. Behind its own lock it also holds shared
 * session state: the signed-in user, the last redeem result, at most one current credit
 * transaction and at most one AllPay transaction. A purchase starts with one of the begin
 * transaction calls. It then runs through order-creation and payment tasks whose results reach the
 * transaction as listener, and ends with the matching cancel call. initManager must run first, or
 * shared returns null.
 */
package com.milador.musicplayalong.commons.appmodel;

import android.app.Activity;
import android.content.Context;

import com.milador.musicplayalong.commons.api.PackedData;
import com.milador.musicplayalong.commons.appmodel.alipay.AliPayTransWorker;
import com.milador.musicplayalong.commons.appmodel.alipay.AliPayTransaction;
import com.milador.musicplayalong.commons.appmodel.alipay.OrderCreateWorker;
import com.milador.musicplayalong.commons.appmodel.allpay.AllPayOrderEstablishmentWorker;
import com.milador.musicplayalong.commons.appmodel.allpay.AllPayTransaction;
import com.milador.musicplayalong.commons.appmodel.allpay.BuyingCreditWorker;
import com.milador.musicplayalong.commons.appmodel.allpay.ProductPurchaseByCashWorker;
import com.milador.musicplayalong.common.appmodel.background.BaseModelWorker;
import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;
import com.milador.musicplayalong.commons.appmodel.redeem.RedeemWorker;
import com.milador.musicplayalong.commons.appmodel.user.GetRemoteUserInfoWorker;
import com.milador.musicplayalong.commons.appmodel.user.SyncChangedUserInfoWorker;
import com.milador.musicplayalong.commons.appmodel.user.UserPasswordResetWorker;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.model.manager.task.SingleTask;
import com.milador.lib.model.manager.task.TaskUtils;
import com.milador.musicplayalong.credits.api.entity.AliPayCreditOrder;
import com.milador.musicplayalong.credits.api.entity.AliPaymentResult;
import com.milador.musicplayalong.common.appmodel.entity.AllPayBuyCredit;
import com.milador.musicplayalong.redeem.api.entity.RedeemVM;
import com.milador.musicplayalong.user.api.entity.UserInfo;

import java.util.concurrent.TimeUnit;

public class AppModelManager extends MusicPlayAlongManager {

	/**
	 * Null until initManager runs and again after destory, so every caller of shared must check
	 * for null.
	 */
	private static AppModelManager INSTANCE;

	private UserInfo userInfo;

	private RedeemVM redeemVM;
	private CreditTransaction creditTransaction;
	private AllPayTransaction allpayTransaction;

	/**
	 * Private so that the only instance comes from initManager; the pool arguments go straight to
	 * the base manager.
	 */
	private AppModelManager(Context appCtx, int corePoolSize, int maxPoolSize,
			int keepAliveTime, TimeUnit unit) {
		super(appCtx, corePoolSize, maxPoolSize, keepAliveTime, unit);
	}

	/**
	 * Double-checked creation: the outer test skips the lock once the instance exists, and the
	 * inner test stops two racing threads from both constructing it. Later calls keep the first
	 * context. The arguments are a core pool of 2, a max pool of 7 and a one-second keep-alive.
	 */
	public static final void initManager(Context appCtx) {
		if (INSTANCE == null) {
			synchronized (AppModelManager.class) {
				if (INSTANCE == null)
					INSTANCE = new AppModelManager(appCtx, 2, 7, 1,
							TimeUnit.SECONDS);
			}
		}
	}

	public static final synchronized AppModelManager shared() {
		return INSTANCE;
	}

	/**
	 * Stops the manager before dropping it, so a later initManager builds a fresh instance with
	 * empty session state.
	 */
	public synchronized static void destory() {
		if (INSTANCE != null) {
			INSTANCE.stop();
			INSTANCE = null;
		}

	}

	public synchronized void setUserInformation(UserInfo ui) {
		userInfo = ui;
	}

	public synchronized UserInfo getUserInformation() {
		return userInfo;
	}

	/**
	 * Unlike the other user calls, this one passes 2 as an extra argument to obtainSigleTask.
	 */
	public MusicPlayAlongTask<UserInfo> asyncGetUserInfo(String tokenId,
			TaskResultListener<UserInfo> resultListener) {
		GetRemoteUserInfoWorker worker = new GetRemoteUserInfoWorker(
				getContext(), tokenId);
		SingleTask<UserInfo> task = TaskUtils.obtainSigleTask(worker,
				resultListener, 2);
		addTask(task);
		return task;
	}

	public MusicPlayAlongTask<PackedData<String>> resetUserPassword(
			String tokenId, String oldPwd, String newPwd,
			TaskResultListener<PackedData<String>> resultListener) {
		UserPasswordResetWorker worker = new UserPasswordResetWorker(
				getContext(), tokenId, oldPwd, newPwd);
		SingleTask<PackedData<String>> task = TaskUtils.obtainSigleTask(worker,
				resultListener);
		addTask(task);
		return task;
	}

	public MusicPlayAlongTask<UserInfo> syncChangedUserInfo(UserInfo updateInfo,
			TaskResultListener<UserInfo> resultListener) {
		SyncChangedUserInfoWorker worker = new SyncChangedUserInfoWorker(
				getContext(),updateInfo);
		SingleTask<UserInfo> task = TaskUtils.obtainSigleTask(worker,
				resultListener);
		addTask(task);
		return task;
	}

	/**
	 * Returns null and queues nothing when t is null. Otherwise obtainCreateOrderTask makes the
	 * transaction itself the task's listener and stores onOrderCreated, which then receives the
	 * created order.
	 */
	public MusicPlayAlongTask<CreditOrder> createCreditOrder(
			CreditTransaction t, CreditTransaction.OnOrderCreatedListener onOrderCreated) {
		MusicPlayAlongTask<CreditOrder> task = null;
		if (t != null) {
			OrderCreateWorker worker = new OrderCreateWorker(getContext()
					.getApplicationContext(), t.getTokenId(), t.getIapType());
			worker.setProductId(t.getProductId());
			task = t.obtainCreateOrderTask(worker, onOrderCreated);
			addTask(task);
		}
		return task;
	}

	/**
	 * A null transaction is not rejected. The worker then gets a null token and type, and the task
	 * gets a null listener; otherwise the transaction receives the result.
	 */
	public MusicPlayAlongTask<AllPayBuyCredit> toBuyCredit(
			AllPayTransaction creditTransaction) {
		BuyingCreditWorker worker = new BuyingCreditWorker(getContext()
				.getApplicationContext(), creditTransaction == null ? null
				: creditTransaction.getTokenId(), creditTransaction == null ? null
				: creditTransaction.getIapType());
		MusicPlayAlongTask<AllPayBuyCredit> task = TaskUtils.obtainSigleTask(
				worker, creditTransaction);
		addTask(task);

		return task;
	}
	
	/**
	 * Same null handling as toBuyCredit, but the worker is given the product id instead of the
	 * purchase type.
	 */
	public MusicPlayAlongTask<AllPayBuyCredit> productPurchaseByCash(AllPayTransaction creditTransaction){
		ProductPurchaseByCashWorker worker = new ProductPurchaseByCashWorker(getContext()
				.getApplicationContext(), creditTransaction == null ? null
				: creditTransaction.getTokenId(), creditTransaction == null ? null
				: creditTransaction.getProductId());
		MusicPlayAlongTask<AllPayBuyCredit> task = TaskUtils.obtainSigleTask(
				worker, creditTransaction);
		addTask(task);
		
		return task;
	}

	public MusicPlayAlongTask<RedeemVM> redeemByCode(String tokenId,
			String code, TaskResultListener<RedeemVM> listener) {
		RedeemWorker worker = new RedeemWorker(getContext(), code);
		worker.setTokenId(tokenId);
		MusicPlayAlongTask<RedeemVM> task = TaskUtils.obtainSigleTask(worker,
				listener);

		addTask(task);

		return task;
	}

	/**
	 * Shared tail of both status checks: it sets the token on the already configured worker and
	 * queues it with the extra argument 3.
	 */
	private MusicPlayAlongTask<String> toCheckOrderStatus(
			BaseModelWorker worker, String tokenId, String orderNum,
			String productId, TaskResultListener<String> listener) {

		worker.setTokenId(tokenId);
		MusicPlayAlongTask<String> task = TaskUtils.obtainSigleTask(worker,
				listener, 3);
		addTask(task);

		return task;
	}

	public MusicPlayAlongTask<String> toCheckAllPayOrderStatus(String tokenId,
			String orderNum, String productId, TaskResultListener<String> listener) {
		AllPayOrderEstablishmentWorker worker = new AllPayOrderEstablishmentWorker(
				getContext(), orderNum, productId);
		
		return toCheckOrderStatus(worker, tokenId, orderNum, productId, listener);
	}

	public MusicPlayAlongTask<String> toCheckAliPayOrderStatus(String tokenId,
			String orderNum, String productId,
			TaskResultListener<String> listener) {

		// This worker sleeps two seconds before asking the server and maps an empty answer to
		// STATUS_ORDER_ESTABLISH_FAIL.
		CreditOrderEstablishStatusCheckWorker worker = new CreditOrderEstablishStatusCheckWorker(
				getContext());
		worker.setProductId(productId);
		worker.setOrderNumber(orderNum);
		worker.setApiPath("api/AliPay/GetOrderStatus");
		
		return toCheckOrderStatus(worker, tokenId, orderNum, productId, listener);
	}

	public synchronized RedeemVM getRedeemVM() {
		return redeemVM;
	}

	public synchronized void setRedeemVM(RedeemVM redeemVM) {
		this.redeemVM = redeemVM;
	}
	
	/**
	 * Replaces any current credit transaction without cancelling it. Only one is held at a time,
	 * and getCreditTransaction returns this one afterwards.
	 */
	public synchronized CreditTransaction beginAliPayCreditTransaction(String tokenId, String iapType, String productId){
		creditTransaction = new AliPayTransaction(getContext());
		creditTransaction.setTokenId(tokenId);
		creditTransaction.setIapType(iapType);
		creditTransaction.setProductId(productId);
		return creditTransaction;
	}
	
	/**
	 * Same single-slot rule for AllPay; the transaction is built on the application context with
	 * null as its second argument.
	 */
	public synchronized AllPayTransaction beginAllPayTransaction(String tokenId, String iapType, String productId){
		allpayTransaction = new AllPayTransaction(getContext().getApplicationContext(), null);
		allpayTransaction.setTokenId(tokenId);
		allpayTransaction.setIapType(iapType);
		allpayTransaction.setProductId(productId);
		return allpayTransaction;
	}

	public synchronized CreditTransaction getCreditTransaction() {
		return creditTransaction;
	}
	
	public synchronized AllPayTransaction getAllpayTransaction(){
		return allpayTransaction;
	}
	
	/**
	 * Clears the payment data on the transaction before dropping it, so code still holding the
	 * object sees it emptied.
	 */
	public synchronized void cancelAllPayTransaction() {
		if (allpayTransaction != null) {
			allpayTransaction.setBuyCredit(null);
			allpayTransaction.setCreditCard(null);
			allpayTransaction.setAllpayPayment(null);
			allpayTransaction = null;
		}
	}
	
	/**
	 * Only AliPayTransaction instances are cleared; any other CreditTransaction subclass stays
	 * held. The slot is emptied before the order is dropped.
	 */
	public synchronized void cancelCreditTransaction(){
		if(creditTransaction instanceof AliPayTransaction){
			AliPayTransaction t = (AliPayTransaction)creditTransaction;
			creditTransaction = null;
			t.setOrder(null);
		}
		
	}

	/**
	 * Pays the order of the manager's current credit transaction, not one taken from listener. It
	 * returns null and queues nothing if there is no transaction or if its order is not an
	 * AliPayCreditOrder. The result goes to listener, whose onCompleted may then chain an
	 * order-status check.
	 */
	public MusicPlayAlongTask<AliPaymentResult> doAliPay(Activity activity,
			AliPayTransaction listener) {
		MusicPlayAlongTask<AliPaymentResult> task = null;
		if (getCreditTransaction()!= null) {
			if(getCreditTransaction().getOrder() instanceof AliPayCreditOrder){
				AliPayCreditOrder aliCreditOrder = (AliPayCreditOrder) getCreditTransaction().getOrder();
				AliPayTransWorker worker = new AliPayTransWorker(activity,
						aliCreditOrder);
				task = TaskUtils.obtainSigleTask(worker, listener);
				addTask(task);
			}
			
		}
		return task;
	}

}
