/*
 * Drives product-store buttons for a ProductStoreFragment and ties a credit purchase helper to the
 * fragment's lifecycle. onAttach stores the fragment, onActivityCreated builds the purchase helper
 * once from the fragment's activity, and onViewCreated walks the view tree and gives every
 * ProductButton one shared ProductButtonHandler. The activity is never cached: getActivity reads
 * it through the fragment on each call, so every action silently stops once the fragment has no
 * activity or onDestroy has cleared it. Clicks lead to credit redemption through
 * RedeemProductHandler, order creation on the purchase helper, or player, package, download and
 * receive screens through ProductCardUtils. onDetach destroys the purchase helper and onDestroy
 * drops the fragment.
 */
package com.milador.musicplayalong.common.appwidget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorBaseFragment;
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

public class ProductStoreFragmentHelper
{
	/**
	 * Set in onAttach and cleared in onDestroy; every activity lookup in this class goes through
	 * it.
	 */
	private ProductStoreFragment storeFragment;
	private CreditPurchaseHelperV3 creditPurchaseHelper;
	private CreditPurchaseHelperV3.OnCreditPurchaseListener creditPurchaseListener = new CreditPurchaseHelperV3.OnCreditPurchaseListener()
	{
		@Override
		public void beforeCreditPurchase(Activity activity, MusicPlayAlongTask task)
		{

		}

		@Override
		public void onCreidtPurchased(Activity activity, CreditTransactionStatus transStatus)
		{

		}
	};

	private ProductStoreFragmentHelper()
	{

	}

	/**
	 * Each call returns a fresh helper; onAttach and then onActivityCreated must run before the
	 * purchase and redemption flows work.
	 */
	public static final ProductStoreFragmentHelper obtain()
	{
		return new ProductStoreFragmentHelper();
	}

	/**
	 * Visible resumes and hidden pauses the purchase helper; when there is no helper yet, neither
	 * branch runs.
	 */
	public void onVisibleToUserChanged(boolean isVisible)
	{
		if(isVisible && creditPurchaseHelper != null)
		{
			creditPurchaseHelper.resume();
		}
		else if(creditPurchaseHelper != null)
		{
			creditPurchaseHelper.pause();
		}
	}

	public void onCreate(@Nullable Bundle savedInstanceState)
	{

	}

	private MiladorBaseFragment getMiladorFragment()
	{
		// Only a MiladorBaseFragment counts. For any other fragment getActivity is null and every
		// click handler does nothing.
		return (storeFragment instanceof MiladorBaseFragment) ? (MiladorBaseFragment)storeFragment : null;
	}

	/**
	 * Application context of the host activity, or null whenever getActivity returns null.
	 */
	private Context getAppContext()
	{
		Activity activity = getActivity();
		return activity != null ? activity.getApplicationContext() : null;
	}

	private Activity getActivity()
	{
		// Looked up again on every call, so the result follows the fragment's current attachment
		// and becomes null once it has no activity.
		return (getMiladorFragment() != null && getMiladorFragment().getActivity() != null) ? getMiladorFragment().getActivity() : null;
	}

	public void onDestroy()
	{
		storeFragment = null;
	}

	/**
	 * Needs onAttach first; without a fragment the activity is null and no purchase helper is
	 * built. Later calls keep the first helper.
	 */
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		Activity activity = getActivity();

		if(creditPurchaseHelper == null && activity != null)
		{
			CreditPurchaseHelperV3.Builder cphBuilder = new CreditPurchaseHelperV3.Builder(activity);
			cphBuilder.setPurchaseListener(creditPurchaseListener);
			creditPurchaseHelper = cphBuilder.build();
			creditPurchaseHelper.init(activity);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

	}

	// Recursively collects every ProductButton in the view tree into container.
	private List<ProductButton> searchProductButton(ViewGroup vg, List<ProductButton> container)
	{
		int count = vg.getChildCount();

		for(int i = 0; i < count; i++)
		{
			// The ViewGroup test comes first, so a child that is a ViewGroup is only searched,
			// never collected; only ProductButtons that are not ViewGroups are added.
			if(vg.getChildAt(i) instanceof ViewGroup)
			{
				// The same list is passed down and returned, so buttons are appended in
				// depth-first order of the tree.
				container = searchProductButton((ViewGroup)vg.getChildAt(i), container);
			}
			else if(vg.getChildAt(i) instanceof ProductButton)
			{
				container.add((ProductButton) vg.getChildAt(i));
			}
		}

		return container;
	}

	/**
	 * Example: a root LinearLayout holding a FrameLayout with two ProductButtons and a TextView
	 * yields both buttons, and both get the same ProductButtonHandler. A root that is not a
	 * ViewGroup is not searched, so nothing is wired even if it is a ProductButton.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		if(view != null)
		{
			List<ProductButton> container = new ArrayList<ProductButton>();

			if(view instanceof ViewGroup)
			{
				container = searchProductButton((ViewGroup)view, container);
			}

			if(!container.isEmpty())
			{
				ProductButton.OnProductButtonClicksListener btnHandler = new ProductButtonHandler();

				for(ProductButton btn : container)
				{
					btn.setOnProductButtonClicksListener(btnHandler);
				}
			}
		}
	}

	public void onViewStateRestored(@Nullable Bundle savedInstanceState)
	{


	}

	public void onDestroyView()
	{

	}

	/**
	 * Only the fragment is kept; the activity is always read back through it later.
	 */
	public void onAttach(Activity context, ProductStoreFragment fragment)
	{
		storeFragment = fragment;
	}

	/**
	 * The purchase helper is destroyed on detach, before onDestroy clears the fragment.
	 */
	public void onDetach()
	{
		if(creditPurchaseHelper != null)
		{
			creditPurchaseHelper.destory();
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

		// A progress dialog is shown only for a MiladorBaseFragment, which matches the check in
		// RedeemProductHandler.closeProgress.
		if(storeFragment instanceof MiladorBaseFragment)
		{
			MiladorBaseFragment miladorFragment = (MiladorBaseFragment)storeFragment;
			ProgressDialog progressDialog = GartetorUtils.showProgressDialog(getActivity(), R.layout.progressbar, null);
			miladorFragment.handleProgress(task, progressDialog);
		}
	}

	/**
	 * One handler per redemption; every outcome closes the progress dialog before doing anything
	 * else.
	 */
	private class RedeemProductHandler extends GartetorAPIResultHandlerV3<GartetorUser>
	{
		private ProductV3 product;

		private void closeProgress()
		{
			if(storeFragment instanceof MiladorBaseFragment)
			{
				((MiladorBaseFragment)storeFragment).closeProgress();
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
				// The activity is looked up when the result arrives, so it is null if the fragment
				// has lost its activity by then.
				upsMgr.downloadPurchasedProduct(getActivity(), p);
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
			// The activity is resolved at callback time and may be null if the fragment has lost
			// it.
			UserUtils.showReLoginDialog(getActivity());
		}
	}

	/**
	 * Each call returns a new handler; onViewCreated wires its own shared instance instead of
	 * calling this.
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
						// The product id is set right before asyncCreateOrder; with no purchase
						// helper yet, the click does nothing.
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
