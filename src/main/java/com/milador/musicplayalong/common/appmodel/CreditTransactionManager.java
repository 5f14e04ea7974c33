/*
 * Runs each step of a credit purchase as a background task on the base manager's pool and turns
 * each task's outcome into listener callbacks posted to the main thread. Callers drive the order
 * themselves: establishCreditOrder, then a third-party payment or validation call, then
 * checkCreditOrderStatusOnServer; separate calls read and write stored transaction records. Each
 * public task method pairs a worker with a private result handler, whose onCompleted or
 * onException forwards to a notify method. That method iterates the registered listeners under
 * their map's monitor and posts one runnable per listener to uiHandler. After recycle the handler
 * is null and every notify method returns without posting.
 */
package com.milador.musicplayalong.common.appmodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.model.manager.task.SingleTask;
import com.milador.lib.model.manager.task.TaskUtils;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.background.CreditOrderEstablishStatusCheckWorker;
import com.milador.musicplayalong.common.appmodel.background.CreditTransaction3rdSDKWorker;
import com.milador.musicplayalong.common.appmodel.background.CreditTransaction3rdSdkValidteWorker;
import com.milador.musicplayalong.common.appmodel.background.CreditTransactionAccessor;
import com.milador.musicplayalong.common.appmodel.background.CreditTransactionGetter;
import com.milador.musicplayalong.common.appmodel.background.CreditTransactionOrderCreateWorker;
import com.milador.musicplayalong.common.appmodel.background.TransactionStatusAccessor;
import com.milador.musicplayalong.common.appmodel.entity.CreditOrder;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.common.appmodel.entity.PaymentResult;
import com.milador.musicplayalong.credit.CreditTransaction;
import com.milador.musicplayalong.credit.TransactionBuilder;
import com.milador.musicplayalong.credit.WxPayTransaction;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton: init creates it once, shared hands back INSTANCE as is, and recycle
 * tears down its listeners and handler.
 */
public class CreditTransactionManager extends MusicPlayAlongManager {

	/**
	 * Action strings are passed to TaskUtils.obtainSigleTask and come back as the action argument
	 * of onCompleted; none of the handlers below read it.
	 */
	private static final String ACTION_ALIPAY_TRANSACTION = "alipay_transaction";
	private static final String ACTION_ALLPAY_TRANSACTION = "allpay_transaction";
	private static final String ACTION_INSERT_TRANSACTION = "insert_transaction";
	private static final String ACTION_UPDATE_TRANSACTION = "update_transaction";

	/**
	 * Null before init and after recycle, so callers of shared must handle a null return.
	 */
	private static CreditTransactionManager INSTANCE = null;

	/**
	 * Keys only grow (see the add methods), and SparseArray keeps keys sorted, so iterating with
	 * valueAt visits listeners in registration order.
	 */
	private SparseArray<OnCreditTransactionEventListener> listeners;
	private SparseArray<OnTransactionDataListener> transDataListeners;
	/**
	 * A single slot rather than a list: a second set replaces the first listener.
	 */
	private OnTransactionStatusEstablishListener statusEstablishListener;
	private CreditTransaction creditTransaction;

	/**
	 * Monitor held by clearListeners and recycleHandler.
	 */
	private Object lock = new Object();
	/**
	 * Every listener callback is posted here, so it runs on the main thread whichever pool thread
	 * finished the task.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Empty default bodies let a subscriber override only the stages it needs. Registered
	 * listeners receive events for every transaction this manager processes, not only the one they
	 * started, so they must check the transaction argument themselves.
	 */
	public abstract static class OnCreditTransactionEventListener<T extends CreditTransaction, O extends CreditOrder, P extends PaymentResult> {

		public void onCreditOrderEstablished(T transaction, O order) {
		}

		public void onPaymentResultReceived(T transaction, P result) {
		}

		public void onCreditOrderValidated(T transaction, P result) {
		}

		public void onTransactionDone(T transaction, String result) {
		}

		public void onTransactionFailure(T transaction, int errorCode, String reason) {
		}
	}

	public abstract static class OnTransactionDataListener<T extends CreditTransaction> {

		public void onTransactionFound(T transaction) {
		}

		public void onTransactionChanged(T transaction) {
		}
	}

	public interface OnTransactionStatusEstablishListener {

		public void onTransactionEstablished(CreditTransactionStatus status);
	}

	private CreditTransactionManager(Context context, int corePoolSize, int maximumPoolSize, int queueCapacity, int keepAliveTime,
	                                 TimeUnit unit) {
		super(context, corePoolSize, maximumPoolSize, queueCapacity, keepAliveTime, unit);
	}

	private CreditTransactionManager(Context context) {
		// Gives the base manager one core and one maximum thread, a queue capacity of ten and a
		// zero keep-alive.
		this(context, 1, 1, 10, 0, TimeUnit.SECONDS);

		// The maps are created only in this constructor; the notify methods still null-check them
		// before use.
		this.listeners = new SparseArray<OnCreditTransactionEventListener>();
		this.transDataListeners = new SparseArray<OnTransactionDataListener>();
	}

	/**
	 * A null context leaves INSTANCE null, so a later call with a real context can still create
	 * it; once created, further calls ignore their context.
	 */
	public static final void init(Context context) {
		if (INSTANCE == null) {
			synchronized (CreditTransactionManager.class) {
				if (INSTANCE == null && context != null)
					INSTANCE = new CreditTransactionManager(context);
			}
		}
	}

	public static final synchronized CreditTransactionManager shared() {
		return INSTANCE;
	}

	/**
	 * Clearing listeners and nulling the handler before dropping the instance means tasks still
	 * running on the old instance finish without posting any callback.
	 */
	public static final synchronized void recycle() {
		if (INSTANCE != null) {
			INSTANCE.clearListeners();
			INSTANCE.recycleHandler();
			INSTANCE = null;
		}
	}

	/**
	 * Duplicate check uses indexOfValue, which matches by reference, so registering the same
	 * object twice is a no-op. Example: keys 0, 1, 2 with 1 removed gives size 2 and last key 2,
	 * so the new key is 3.
	 */
	public void addOnCreditTransactionEventListener(OnCreditTransactionEventListener listener) {
		synchronized (this.listeners) {
			if (this.listeners.indexOfValue(listener) < 0) {
				// key past the largest one so an earlier removal never makes it overwrite a registered listener
				int size = this.listeners.size();
				int key = size == 0 ? 0 : this.listeners.keyAt(size - 1) + 1;
				this.listeners.put(key, listener);
			}
		}
	}

	/**
	 * Removing leaves a gap in the keys; the next add still picks a key above the largest.
	 */
	public void removeOnCreditTransactionEventListener(OnCreditTransactionEventListener listener) {
		synchronized (this.listeners) {
			int index = this.listeners.indexOfValue(listener);
			if (index >= 0)
				this.listeners.removeAt(index);
		}
	}

	/**
	 * Same scheme as the event listeners, kept in a separate map so data callbacks and order-stage
	 * callbacks are registered independently.
	 */
	public void addOnTransactionDataListener(OnTransactionDataListener listener) {
		synchronized (this.transDataListeners) {
			if (this.transDataListeners.indexOfValue(listener) < 0) {
				// key past the largest one so an earlier removal never makes it overwrite a registered listener
				int size = this.transDataListeners.size();
				int key = size == 0 ? 0 : this.transDataListeners.keyAt(size - 1) + 1;
				this.transDataListeners.put(key, listener);
			}
		}
	}

	public void removeOnTransactionDataListener(OnTransactionDataListener listener) {
		synchronized (this.transDataListeners) {
			int index = this.transDataListeners.indexOfValue(listener);
			if (index >= 0)
				this.transDataListeners.removeAt(index);
		}
	}

	/**
	 * A null argument is ignored, so it cannot be used to clear the slot; use the remove method or
	 * clearListeners.
	 */
	public void setOnTransactionStatusEstablishListener(OnTransactionStatusEstablishListener listener) {
		if (listener != null) {
			this.statusEstablishListener = listener;
		}
	}

	/**
	 * Clears only when the same instance is passed, so an older owner cannot remove a newer
	 * listener.
	 */
	public void removeOnTransactionStatusEstablishListener(OnTransactionStatusEstablishListener listener) {
		if (listener == this.statusEstablishListener)
			this.statusEstablishListener = null;
	}

	private void recycleHandler() {
		synchronized (lock) {
			this.uiHandler = null;
		}
	}

	public void clearListeners() {
		synchronized (lock) {
			this.listeners.clear();
			this.transDataListeners.clear();
			this.statusEstablishListener = null;
		}
	}

	/**
	 * Loads a stored transaction by id in the background and reports it to every
	 * OnTransactionDataListener via onTransactionFound. On failure the handler passes null to the
	 * failure notifier, so nothing is posted beyond the printed stack trace.
	 */
	public MusicPlayAlongTask<CreditTransaction> getTransaction(int transactionId) {
		SingleTask<CreditTransaction> task = TaskUtils.obtainSigleTask(new CreditTransactionGetter(getContext(), transactionId),
		        new TransactionDBFindHandler());
		addTask(task);
		return task;
	}

	/**
	 * Runs the query on the calling thread, unlike the task methods. Returns null when no row
	 * matches, the query throws, or the newest row's state is below 2; otherwise it builds a
	 * transaction from that row plus the stored token id.
	 */
	public CreditTransaction findTheLastWxTransaction() {
		RuntimeExceptionDao statusDao = GartetorDBHelper.getDatabaseHelper(getContext().getApplicationContext()).getRuntimeExceptionDao(
		        CreditTransactionStatus.class);
		QueryBuilder builder = statusDao.queryBuilder();
		CreditTransactionStatus status = null;

		try {
			// type 3: WeChat payment
			builder.where().eq("type", 3);
			// Newest modify_datetime first, one row only (queryForFirst limits the query to one
			// row), so older WeChat rows are never considered.
			builder.orderBy("modify_datetime", false);
			status = (CreditTransactionStatus) builder.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		CreditTransaction trans = null;

		// Only the newest row is tested: if it has state 1, the result is null even when older
		// WeChat rows have higher states.
		if (status != null && status.getState() >= 2) {
			TransactionBuilder transactionBuilder = new TransactionBuilder(getContext().getApplicationContext());
			transactionBuilder.setTokenId(SharedPrefManager.shared().getTokenId()).setStatus(status);
			trans = transactionBuilder.buildWxpayTransaction();
		}

		return trans;
	}

	/**
	 * Inserts a status record in the background; on success the single status listener gets
	 * onTransactionEstablished. The handler holds no transaction, so a failure posts no callback.
	 */
	public MusicPlayAlongTask<CreditTransactionStatus> createTransactionStatus(CreditTransactionStatus status) {
		SingleTask<CreditTransactionStatus> task = TaskUtils.obtainSigleTask(ACTION_INSERT_TRANSACTION, new TransactionStatusAccessor(getContext(),
		        status), new TransactionStatusDBAccessHandler(null));
		addTask(task);
		return task;
	}

	/**
	 * Writes the transaction through CreditTransactionAccessor; success posts onTransactionChanged
	 * to data listeners, failure posts onTransactionFailure to event listeners if the weakly held
	 * transaction is still reachable.
	 */
	public MusicPlayAlongTask<Integer> updateTransactionStatus(CreditTransaction transaction) {
		SingleTask<Integer> task = TaskUtils.obtainSigleTask(ACTION_UPDATE_TRANSACTION, new CreditTransactionAccessor(getContext(), transaction),
		        new TransactionDBAccessHandler(transaction));
		addTask(task);
		return task;
	}

	/**
	 * First stage: the worker creates the order, and success posts onCreditOrderEstablished with
	 * the returned transaction's order.
	 */
	public MusicPlayAlongTask<CreditTransaction> establishCreditOrder(CreditTransaction transaction) {
		SingleTask<CreditTransaction> task = TaskUtils.obtainSigleTask(new CreditTransactionOrderCreateWorker(transaction),
		        new OrderCreateHandler(transaction));
		addTask(task);
		return task;
	}

	/**
	 * Runs the third-party SDK worker with the given activity; success posts
	 * onPaymentResultReceived. This and processCreditOrderByAliPay differ only in the action
	 * string.
	 */
	public MusicPlayAlongTask<CreditTransaction> processCreditOrderByAllPay(Activity activity, CreditTransaction transaction) {
		SingleTask<CreditTransaction> task = TaskUtils.obtainSigleTask(ACTION_ALLPAY_TRANSACTION, new CreditTransaction3rdSDKWorker(transaction,
		        activity), new Order3rdSdkPaymentResultHandler(transaction));
		addTask(task);
		return task;
	}

	public MusicPlayAlongTask<CreditTransaction> processCreditOrderByAliPay(Activity activity, CreditTransaction transaction) {
		SingleTask<CreditTransaction> task = TaskUtils.obtainSigleTask(ACTION_ALIPAY_TRANSACTION, new CreditTransaction3rdSDKWorker(transaction,
		        activity), new Order3rdSdkPaymentResultHandler(transaction));
		addTask(task);
		return task;
	}

	/**
	 * Runs the validation worker with the activity; success posts onCreditOrderValidated with the
	 * transaction's payment result.
	 */
	public MusicPlayAlongTask<CreditTransaction> validateCreditOrder(Activity activity, CreditTransaction transaction) {
		SingleTask<CreditTransaction> task = TaskUtils.obtainSigleTask(ACTION_ALIPAY_TRANSACTION, new CreditTransaction3rdSdkValidteWorker(
		        transaction, activity), new Order3rdSdkValidatingHandler(transaction));
		addTask(task);
		return task;
	}

	/**
	 * Final stage: checks the order on the server; the handler may force a data sync and then
	 * posts onTransactionDone.
	 */
	public MusicPlayAlongTask<CreditTransaction> checkCreditOrderStatusOnServer(CreditTransaction transaction) {
		SingleTask<CreditTransaction> task = TaskUtils.obtainSigleTask(ACTION_ALIPAY_TRANSACTION, new CreditOrderEstablishStatusCheckWorker(
		        transaction), new OrderStatusCheckHandler(transaction));
		addTask(task);
		return task;
	}

	/**
	 * Each runnable captures its listener now, so a listener removed after posting still receives
	 * this callback; getOrder is read later, when the runnable runs on the main thread.
	 */
	private void notifyObserversOnOrderCreated(final CreditTransaction transaction) {
		if (transaction != null && this.listeners != null && this.uiHandler != null) {
			synchronized (this.listeners) {
				int size = this.listeners.size();
				for (int i = 0; i < size; i++) {
					final OnCreditTransactionEventListener listener = this.listeners.valueAt(i);
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onCreditOrderEstablished(transaction, transaction.getOrder());
						}
					});
				}
			}
		}
	}

	/**
	 * Same posting pattern; the payment result is read from the transaction on the main thread at
	 * run time.
	 */
	private void notifyObserversOnPaymentResultReceived(final CreditTransaction transaction) {
		if (transaction != null && this.listeners != null && this.uiHandler != null) {
			synchronized (this.listeners) {
				int size = this.listeners.size();
				for (int i = 0; i < size; i++) {
					final OnCreditTransactionEventListener listener = this.listeners.valueAt(i);
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onPaymentResultReceived(transaction, transaction.getPaymentResult());
						}
					});
				}
			}
		}
	}

	/**
	 * Posts onCreditOrderValidated, passing the transaction's payment result read at run time.
	 */
	private void notifyObserversOnCreditOrderVaildated(final CreditTransaction transaction) {
		if (transaction != null && this.listeners != null && this.uiHandler != null) {
			synchronized (this.listeners) {
				int size = this.listeners.size();
				for (int i = 0; i < size; i++) {
					final OnCreditTransactionEventListener listener = this.listeners.valueAt(i);
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onCreditOrderValidated(transaction, transaction.getPaymentResult());
						}
					});
				}
			}
		}
	}

	/**
	 * The local broadcast sits inside the null checks, so it is skipped after recycle; it is sent
	 * on the calling thread for any WxPayTransaction whether result is "1" or "0", before the
	 * listener callbacks run.
	 */
	private void notifyObserversOnTransactionDone(final CreditTransaction transaction, final String result) {
		if (transaction != null && this.listeners != null && this.uiHandler != null) {
			synchronized (this.listeners) {
				if (transaction instanceof WxPayTransaction) {
					Intent intent = new Intent("com.milador.musicplayalong.action.PRODUCT_ADDED");
					intent.putExtra("extra_product_id", transaction.getProductId());
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				}

				int size = this.listeners.size();
				for (int i = 0; i < size; i++) {
					final OnCreditTransactionEventListener listener = this.listeners.valueAt(i);
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onTransactionDone(transaction, result);
						}
					});
				}
			}
		}
	}

	/**
	 * Error code and reason are read from the transaction when each runnable runs, so values set
	 * on it after posting are the ones delivered.
	 */
	private void notifyObserversOnTransactionFailure(final CreditTransaction transaction) {
		if (transaction != null && this.listeners != null && this.uiHandler != null) {
			synchronized (this.listeners) {
				int size = this.listeners.size();
				for (int i = 0; i < size; i++) {
					final OnCreditTransactionEventListener listener = this.listeners.valueAt(i);
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onTransactionFailure(transaction, transaction.getErrorCode(), transaction.getErrorReson());
						}
					});
				}
			}
		}
	}

	/**
	 * Captures the current status listener before posting, so clearing the slot afterwards does
	 * not cancel a callback already queued.
	 */
	private void notifyObserversOnTransactionDataCreated(final CreditTransactionStatus status) {
		if (status != null && this.statusEstablishListener != null && this.uiHandler != null) {
			final OnTransactionStatusEstablishListener observer = this.statusEstablishListener;
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					observer.onTransactionEstablished(status);
				}
			});
		}
	}

	/**
	 * Posts onTransactionFound to each data listener, skipping everything when the loaded
	 * transaction is null.
	 */
	private void notifyObserversOnTransactionDataFound(final CreditTransaction transaction) {
		if (transaction != null && this.transDataListeners != null && this.uiHandler != null) {
			synchronized (this.transDataListeners) {
				int size = this.transDataListeners.size();
				for (int index = 0; index < size; index++) {
					final OnTransactionDataListener observer = this.transDataListeners.valueAt(index);
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							observer.onTransactionFound(transaction);
						}
					});
				}
			}
		}
	}

	/**
	 * Posts onTransactionChanged to each data listener with the transaction returned by the update
	 * task.
	 */
	private void notifyObserversOnTransactionDataChanged(final CreditTransaction transaction) {
		if (transaction != null && this.transDataListeners != null && this.uiHandler != null) {
			synchronized (this.transDataListeners) {
				int size = this.transDataListeners.size();
				for (int index = 0; index < size; index++) {
					final OnTransactionDataListener observer = this.transDataListeners.valueAt(index);
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							observer.onTransactionChanged(transaction);
						}
					});
				}
			}
		}
	}

	/**
	 * Delivers database-access failures through the same onTransactionFailure callback as
	 * order-stage failures, so listeners cannot tell the two apart.
	 */
	private void notifyObserversOnTransactionDataAccessFailure(final CreditTransaction transaction) {
		if (transaction != null && this.listeners != null && this.uiHandler != null) {
			synchronized (this.listeners) {
				int size = this.listeners.size();
				for (int i = 0; i < size; i++) {
					final OnCreditTransactionEventListener listener = this.listeners.valueAt(i);
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.onTransactionFailure(transaction, transaction.getErrorCode(), transaction.getErrorReson());
						}
					});
				}
			}
		}
	}

	/**
	 * Holds the submitted transaction weakly so a queued task does not keep it reachable; if it is
	 * gone when the task fails, the failure notifier gets null and posts nothing. Success uses the
	 * worker's returned transaction instead.
	 */
	private class OrderCreateHandler implements TaskResultListener<CreditTransaction> {

		private WeakReference<CreditTransaction> transaction;

		private OrderCreateHandler(CreditTransaction transaction) {
			if (transaction != null) {
				this.transaction = new WeakReference<CreditTransaction>(transaction);
			}
		}

		@Override
		public void onCompleted(String action, CreditTransaction result) {
			notifyObserversOnOrderCreated(result);
		}

		@Override
		public void onException(MusicPlayAlongTask<CreditTransaction> task, MusicPlayAlongManager source, Throwable throwable) {
			CreditTransaction trans = (this.transaction == null ? null : this.transaction.get());

			notifyObserversOnTransactionFailure(trans);
		}
	}

	/**
	 * Same weak-reference pattern as OrderCreateHandler, routing success to the payment-result
	 * callback.
	 */
	private class Order3rdSdkPaymentResultHandler implements TaskResultListener<CreditTransaction> {

		private WeakReference<CreditTransaction> transaction;

		private Order3rdSdkPaymentResultHandler(CreditTransaction transaction) {
			if (transaction != null) {
				this.transaction = new WeakReference<CreditTransaction>(transaction);
			}
		}

		@Override
		public void onCompleted(String action, CreditTransaction result) {
			notifyObserversOnPaymentResultReceived(result);
		}

		@Override
		public void onException(MusicPlayAlongTask<CreditTransaction> task, MusicPlayAlongManager source, Throwable throwable) {
			CreditTransaction trans = (this.transaction == null ? null : this.transaction.get());

			notifyObserversOnTransactionFailure(trans);
		}
	}

	/**
	 * Same weak-reference pattern, routing success to the validation callback.
	 */
	private class Order3rdSdkValidatingHandler implements TaskResultListener<CreditTransaction> {

		private WeakReference<CreditTransaction> transaction;

		private Order3rdSdkValidatingHandler(CreditTransaction transaction) {
			if (transaction != null) {
				this.transaction = new WeakReference<CreditTransaction>(transaction);
			}
		}

		@Override
		public void onCompleted(String action, CreditTransaction result) {
			notifyObserversOnCreditOrderVaildated(result);
		}

		@Override
		public void onException(MusicPlayAlongTask<CreditTransaction> task, MusicPlayAlongManager source, Throwable throwable) {
			CreditTransaction trans = (this.transaction == null ? null : this.transaction.get());

			notifyObserversOnTransactionFailure(trans);
		}
	}

	private class OrderStatusCheckHandler implements TaskResultListener<CreditTransaction> {

		private WeakReference<CreditTransaction> transaction;

		private OrderStatusCheckHandler(CreditTransaction transaction) {
			if (transaction != null) {
				this.transaction = new WeakReference<CreditTransaction>(transaction);
			}
		}

		@Override
		public void onCompleted(String action, CreditTransaction result) {
			// A sync is forced only when the returned status has a non-empty product id and a
			// state of exactly 4; any other state skips the sync but still reports done.
			if (result != null && result.getStatus() != null) {
				CreditTransactionStatus status = result.getStatus();
				if (!TextUtils.isEmpty(status.getProductId()) && status.getState() == 4) {
					MiladorDataSyncHelper.getInstance().forceStartingSyncTask(result.getContext().getApplicationContext(),
					        1);
				}
			}

			// Passes "1" when the result reports isTransactionSuccess and "0" otherwise; a null
			// result also yields "0", and the notifier then posts nothing.
			notifyObserversOnTransactionDone(result, (result != null && result.isTransactionSuccess() ? "1" : "0"));
		}

		@Override
		public void onException(MusicPlayAlongTask<CreditTransaction> task, MusicPlayAlongManager source, Throwable throwable) {
			CreditTransaction trans = (this.transaction == null ? null : this.transaction.get());

			notifyObserversOnTransactionFailure(trans);
		}
	}

	/**
	 * createTransactionStatus builds this with null, so its failure path always hands null to the
	 * notifier.
	 */
	private class TransactionStatusDBAccessHandler implements TaskResultListener<CreditTransactionStatus> {

		private WeakReference<CreditTransaction> transaction;

		TransactionStatusDBAccessHandler(CreditTransaction transaction) {
			if (transaction != null) {
				this.transaction = new WeakReference<CreditTransaction>(transaction);
			}
		}

		@Override
		public void onCompleted(String action, CreditTransactionStatus result) {
			notifyObserversOnTransactionDataCreated(result);
		}

		@Override
		public void onException(MusicPlayAlongTask<CreditTransactionStatus> task, MusicPlayAlongManager source, Throwable throwable) {
			if (throwable != null) {
				throwable.printStackTrace();
			}

			notifyObserversOnTransactionDataAccessFailure(this.transaction != null ? this.transaction.get() : null);
		}
	}

	/**
	 * Keeps the transaction weakly so failure callbacks can name it; success uses the task's
	 * returned transaction.
	 */
	private class TransactionDBAccessHandler implements TaskResultListener<CreditTransaction> {

		private WeakReference<CreditTransaction> transaction;

		TransactionDBAccessHandler(CreditTransaction transaction) {
			if (transaction != null) {
				this.transaction = new WeakReference<CreditTransaction>(transaction);
			}
		}

		@Override
		public void onCompleted(String action, CreditTransaction result) {
			notifyObserversOnTransactionDataChanged(result);
		}

		@Override
		public void onException(MusicPlayAlongTask<CreditTransaction> task, MusicPlayAlongManager source, Throwable throwable) {
			if (throwable != null) {
				throwable.printStackTrace();
			}

			notifyObserversOnTransactionDataAccessFailure(this.transaction != null ? this.transaction.get() : null);
		}
	}

	/**
	 * Holds no transaction, since a lookup by id has none to report on failure.
	 */
	private class TransactionDBFindHandler implements TaskResultListener<CreditTransaction> {

		TransactionDBFindHandler() {
		}

		@Override
		public void onCompleted(String action, CreditTransaction result) {
			notifyObserversOnTransactionDataFound(result);
		}

		@Override
		public void onException(MusicPlayAlongTask<CreditTransaction> task, MusicPlayAlongManager source, Throwable throwable) {
			if (throwable != null) {
				throwable.printStackTrace();
			}

			notifyObserversOnTransactionDataAccessFailure(null);
		}
	}
}
