/*
 * Drives product-store buttons for a host Activity and ties a credit purchase helper to that
 * activity's lifecycle. onActivityCreated stores the activity and builds the purchase helper once,
 * onResume, onPause and onVisibleToUserChanged forward to it, and onDestroy destroys it and drops
 * the activity. ProductButtonHandler turns button clicks into actions: free products are redeemed
 * through startRedeemingProduct and RedeemProductHandler, paid ones go to the purchase helper's
 * order creation, and play, download and receive open screens through ProductCardUtils. Every path
 * reads the shared storeActivity field, so clicks before onActivityCreated or after onDestroy
 * mostly do nothing.
 */
package com.milador.musicplayalong.common.appwidget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.widget.ProductButton;
import com.milador.musicplayalong.credit.CreditPurchaseHelperV3;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductStoreActivityHelper
{
	private static final String TAG = "StoreActivityHelper";

	/**
	 * Set in onActivityCreated and cleared in onDestroy; while it is null, getActivity is null and
	 * the click handlers that check it do nothing.
	 */
	private Activity storeActivity;
	/**
	 * Built at most once, in onActivityCreated; every lifecycle forwarder checks it for null, so
	 * calls made before it exists are ignored.
	 */
	private CreditPurchaseHelperV3 creditPurchaseHelper;
	/**
	 * Purchase callbacks only log the resulting transaction status; nothing else here reacts to a
	 * finished purchase.
	 */
	private CreditPurchaseHelperV3.OnCreditPurchaseListener creditPurchaseListener = new CreditPurchaseHelperV3.OnCreditPurchaseListener()
	{
		@Override
		public void beforeCreditPurchase(Activity activity, MusicPlayAlongTask task)
		{

		}

		@Override
		public void onCreidtPurchased(Activity activity, CreditTransactionStatus transStatus)
		{
			Log.i(TAG, "onCreidtPurchased in StoreFragmentHelper......." + transStatus);
		}
	};

	private ProductStoreActivityHelper()
	{

	}

	/**
	 * Each call returns a fresh helper with no activity and no purchase helper, so
	 * onActivityCreated must run before purchases or redemptions can work.
	 */
	public static final ProductStoreActivityHelper obtain()
	{
		return new ProductStoreActivityHelper();
	}

	/**
	 * Visible resumes and hidden pauses the purchase helper, the same as onResume and onPause.
	 */
	public void onVisibleToUserChanged(boolean isVisible)
	{
		if(creditPurchaseHelper != null)
		{
			if(isVisible)
			{
				creditPurchaseHelper.resume();
			}
			else
			{
				creditPurchaseHelper.pause();
			}
		}
	}

	private Activity getActivity()
	{
		return storeActivity;
	}

	/**
	 * Releases the purchase helper and drops the activity; redemption callbacks still pending
	 * afterwards see a null activity.
	 */
	public void onDestroy()
	{
		if(creditPurchaseHelper != null)
		{
			creditPurchaseHelper.destory();
		}

		storeActivity = null;
	}

	/**
	 * The activity is replaced on every call, even with null, but the purchase helper is built
	 * only on the first call that has a non-null activity.
	 */
	public void onActivityCreated(Activity activity, @Nullable Bundle savedInstanceState)
	{
		storeActivity = activity;

		if(creditPurchaseHelper == null && activity != null)
		{
			CreditPurchaseHelperV3.Builder cphBuilder = new CreditPurchaseHelperV3.Builder(activity);
			cphBuilder.setPurchaseListener(creditPurchaseListener);
			creditPurchaseHelper = cphBuilder.build();
			creditPurchaseHelper.init(activity);
		}
	}

	public void onResume()
	{
		if(creditPurchaseHelper != null)
		{
			creditPurchaseHelper.resume();
		}
	}

	public void onPause()
	{
		if(creditPurchaseHelper != null)
		{
			creditPurchaseHelper.pause();
		}
	}

	/**
	 * The product must not be null, since its id is read without a check. It is stored on the
	 * handler so the success callback knows which product to download.
	 */
	public void startRedeemingProduct(ProductV3 product)
	{
		AppModelManager modelManager = AppModelManager.shared();
		RedeemProductHandler handler = new RedeemProductHandler();
		handler.product = product;
		MusicPlayAlongTask<GartetorUser> task = modelManager.redeemProductByCredit(product.getProductId(), handler);

		// A progress dialog is shown only for a MiladorActivity. Any other activity runs the task
		// without one, and closeProgress skips it too.
		if(storeActivity instanceof MiladorActivity)
		{
			MiladorActivity miladorActivity = (MiladorActivity) storeActivity;
			ProgressDialog progressDialog = GartetorUtils.showProgressDialog(getActivity(), R.layout.progressbar, null);
			miladorActivity.handleProgress(task, progressDialog);
		}
	}

	/**
	 * One handler per redemption; each outcome first closes the progress dialog that
	 * startRedeemingProduct may have opened.
	 */
	private class RedeemProductHandler extends GartetorAPIResultHandlerV3<GartetorUser>
	{
		private ProductV3 product;

		private void closeProgress()
		{
			if(storeActivity instanceof MiladorActivity)
			{
				((MiladorActivity)storeActivity).closeProgress();
			}
		}

		@Override
		protected void postResult(String action, GartetorUser result)
		{
			closeProgress();

			UsrProductSyncManager upsMgr = UsrProductSyncManager.shared();
			if(upsMgr != null)
			{
				// A user-products sync is started only when none is running, so repeated
				// redemptions do not start a second one.
				if(!upsMgr.userProductsTaskIsRunning())
				{
					upsMgr.startUserProductsSyncTaskByLastTime();
				}

				ProductV3 p = product;
				// Passes storeActivity as it is at callback time, which is null if onDestroy has
				// already run.
				upsMgr.downloadPurchasedProduct(storeActivity, p);
			}
		}

		@Override
		public void postException(int code, String message)
		{
			closeProgress();
		}

		@Override
		public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager manager)
		{
			closeProgress();

			Activity activity = getActivity();

			if(activity != null)
			{
				// The dialog receives the manager and task so the same redemption can be run again
				// from it.
				AlertDialogUtils.showNetworkNotWorkingDialog(activity, manager, task);
			}
		}

		@Override
		public void postUnavailableTokenId(MusicPlayAlongTask task)
		{
			closeProgress();
			// Uses storeActivity directly, so after onDestroy the re-login dialog gets a null
			// activity.
			UserUtils.showReLoginDialog(storeActivity);
		}
	}

	/**
	 * Each call returns a new handler; all of them share this helper's activity and purchase
	 * helper.
	 */
	public ProductButton.OnProductButtonClicksListener getProductButtonListener()
	{
		return new ProductButtonHandler();
	}

	private class ProductButtonHandler implements ProductButton.OnProductButtonClicksListener
	{
		@Override
		public void onFreeProductClicked(final ProductV3 product)
		{
			Context context = getActivity();

			if(context != null)
			{
				// Redemption starts only when the listener passed to purchase is clicked; the
				// product itself is not null-checked on this path.
				ProductCardUtils.purchase(context, product, new View.OnClickListener()
				{
					@Override
					@Instrumented
					public void onClick(View v)
					{
						VdsAgent.onClick(this, v);
						startRedeemingProduct(product);
					}
				});
			}
		}

		@Override
		public void onProductPurchaseClicked(final ProductV3 product)
		{
			Context context = getActivity();

			if(context != null)
			{
				ProductCardUtils.purchase(context, product, new View.OnClickListener()
				{
					@Override
					@Instrumented
					public void onClick(View v)
					{
						VdsAgent.onClick(this, v);
						// The product id is set right before asyncCreateOrder, the only place this
						// class hands a product to the purchase helper.
						if(creditPurchaseHelper != null && product != null)
						{
							creditPurchaseHelper.setProductId(product.getProductId());
							creditPurchaseHelper.asyncCreateOrder();
						}
					}
				});
			}
		}

		@Override
		public void onProductDownloadClicked(ProductV3 product)
		{
			Context context = getActivity();

			if(context != null && product != null)
			{
				ProductCardUtils.downloadProduct(context, product);
			}
		}

		@Override
		public void onRestoreDownloadClicked(ProductV3 product)
		{

		}

		@Override
		public void onProductPlayClicked(ProductV3 product)
		{
			Context context = getActivity();

			if(context != null && product != null)
			{
				Intent intent = null;

				// A single product plays as a one-element list starting at index 0; any other
				// product opens its package content instead.
				if(product.isSingle())
				{
					intent = ProductCardUtils.getPlayerIntent(context, new ArrayList<String>(Arrays.asList(product.getProductId())), 0);
				}
				else
				{
					intent = ProductCardUtils.gotoPackageContentFromPackageItem(context, product.getProductId());
				}

				context.startActivity(intent);
			}
		}

		@Override
		public void onProductReceiveClicked(final ProductV3 product)
		{
			Context context = getActivity();

			if(context != null && product != null)
			{
				ProductCardUtils.receiveProduct(context, product);
			}
		}

		@Override
		public void onProductPlayClicked(List<String> productList, ProductV3 product)
		{
			Context context = getActivity();

			// Only single products are played. If the product's id is not in productList, indexOf
			// gives -1 and that index is passed on unchanged; a null productList throws here.
			if(context != null && product != null && product.isSingle())
			{
				Intent intent = ProductCardUtils.getPlayerIntent(context, productList, productList.indexOf(product.getProductId()));
				context.startActivity(intent);
			}
		}
	}
}
