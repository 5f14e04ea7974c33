/*
 * Shows one ProductV3 as a card with cover, title, like and view counts, a marketing label, a
 * price and a ProductButton. A product is shown through bindProduct or setProduct. updateProduct
 * and updateProductDownloading act only when the product id matches the one already shown.
 * Clicking the card opens the product detail screen. The action button opens a popup menu whose
 * items are trimmed by actionButtonType and ProductCardUtils checks, and chosen items are handed
 * to ProductCardUtils. Optional children are null-checked, but coverView and title are used
 * directly, so the layout must provide them.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class ProductView extends RelativeLayout implements View.OnClickListener,
		PopupMenu.OnMenuItemClickListener {
	public final static int ACTION_BUTTON_TYPE_DELETE = 0;

	protected CoverView coverView;
	protected TextView title;
	protected TextView likeCount;
	protected TextView viewCount;
	protected ProductButton productButton;
	protected View actionButton;
	protected ImageView marketingLabelIcon;
	private TextView priceText;
	protected String playlistId;

	protected ProductV3 product;

	/**
	 * With the default -1, the menu is trimmed by the per-product checks instead of by the
	 * delete-only rule.
	 */
	private int actionButtonType = -1;

	private boolean isPackageWithoutShadow;

	public ProductView(Context context) {
		super(context);
		init();
	}

	public ProductView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProductView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public boolean isPackageWithoutShadow() {
		return isPackageWithoutShadow;
	}

	public void setPackageWithoutShadow(boolean isPackageWithoutShadow) {
		this.isPackageWithoutShadow = isPackageWithoutShadow;
	}

	public int getActionButtonType() {
		return actionButtonType;
	}

	public void setActionButtonType(int actionButtonType) {
		this.actionButtonType = actionButtonType;
	}

	public void setActionButtonVisibility(boolean visibility) {
		// Assumes the layout has an action button, since there is no null check here.
		actionButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	public void setDisablePlayIcon(boolean disable) {
		coverView.setDisablePlayIcon(disable);
	}

	/*
	 * Product Button
	 */
	public int getProgressLevel() {
		return productButton.getProgressLevel();
	}
	
	public void setProgressLevel(int level) {
		productButton.setProgressLevel(level);
	}
	
	public void updateProductDownloading(final String productId,
			final long downloadedSize, final long totalSize) {
		// A product must already be shown, because its id is read without a null check; other
		// products' download events are ignored.
		if (!TextUtils.isEmpty(productId)
				&& productId.equals(product.getProductId())) {
			if (productButton != null) {
				productButton.updateProductDownloading(downloadedSize,
						totalSize);
			}
		}
	}

	public void updateProduct(ProductV3 product) {
		// Ignore updates for other products
		if (product == null
				|| !product.getProductId().equals(this.product.getProductId())) {
			return;
		}

		this.product = product;
		if (productButton != null) {
			productButton.setProduct(product);
		}
		updateViews();
	}

	public void setOnProductButtonClicksListener(
			final ProductButton.OnProductButtonClicksListener listener) {
		if (productButton != null) {
			productButton.setOnProductButtonClicksListener(listener);
		}
	}

	public void setProductIdList(List<String> products, boolean shouldWaitPlay) {
		if (productButton != null) {
			productButton.setProductList(products, shouldWaitPlay);
		}
	}

	public void bindCoverImage(final Bitmap bitmap) {
		// The shadow flag set through setPackageWithoutShadow is passed along with each bitmap.
		coverView.bindCoverBitmap(bitmap, isPackageWithoutShadow);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		coverView = (CoverView) findViewById(R.id.cover_image);
		title = (TextView) findViewById(R.id.title_text);
		likeCount = (TextView) findViewById(R.id.like_count);
		viewCount = (TextView) findViewById(R.id.view_count);
		productButton = (ProductButton) findViewById(R.id.product_button);

		actionButton = (View) findViewById(R.id.action_button);
		// The card and the action button share onClick, which tells them apart by the view that
		// was clicked.
		if (actionButton != null) {
			actionButton.setOnClickListener(this);
		}

		marketingLabelIcon = (ImageView) findViewById(R.id.marketing_label_icon);
		priceText = (TextView) findViewById(R.id.price_text);

		setOnClickListener(this);

	}

	protected void init() {

		// Turning off clipping lets children draw outside this view's padding and bounds.
		this.setClipToPadding(false);
		this.setClipChildren(false);
	}

	public void setShowUpdate(boolean show) {
		if (productButton != null) {
			productButton.setShowUpdate(show);
		}
	}

	public ProductV3 getProduct() {
		return product;
	}

	public void bindProduct(ProductV3 product) {
		// Unlike setProduct, this binds the cover through coverView.bindProduct and checks the
		// exam label first.
		this.product = product;
		this.coverView.bindProduct(product);
		title.setText(product.getTitle());

		if (likeCount != null && viewCount != null) {
			likeCount.setText(String.valueOf(product.getFavoriteds()));
			viewCount.setText(String.valueOf(product.getVieweds()));
		}

		if (productButton != null) {
			productButton.setProduct(product);
		}
		if (marketingLabelIcon != null) {
			// Clearing to resource 0 first removes a label left from an earlier product. The
			// checks then pick the first match in order: exam, then free, then on sale in store.
			marketingLabelIcon.setImageResource(0);
			if (product.showExamLabel()) {
				marketingLabelIcon.setImageResource(R.drawable.img_sheet_exam_tag);
			} else if (product.getStatus() == ProductV3.PRODUCT_STATUS_FREE) {
				marketingLabelIcon.setImageResource(R.drawable.img_sheet_free_tag);
			} else if (product.getStatus() == ProductV3.PRODUCT_STATUS_IN_STORE && product.isOnSale()) {
				marketingLabelIcon.setImageResource(R.drawable.img_sheet_sale_tag);
			}
		}

		if (priceText != null) {
			priceText.setText(product.getPriceLabel());
		}
	}

	public void setProduct(ProductV3 product) {
		this.product = product;
		// Uses coverView.setProduct and has no exam-label check, then calls updateViews.
		this.coverView.setProduct(product);
		title.setText(product.getTitle());

		if (likeCount != null && viewCount != null) {
			likeCount.setText(String.valueOf(product.getFavoriteds()));
			viewCount.setText(String.valueOf(product.getVieweds()));
		}

		if (productButton != null) {
			productButton.setProduct(product);
		}
		if (marketingLabelIcon != null) {
			marketingLabelIcon.setImageResource(0);
			if (product.getStatus() == ProductV3.PRODUCT_STATUS_FREE) {
				marketingLabelIcon.setImageResource(R.drawable.img_sheet_free_tag);
			} else if (product.getStatus() == ProductV3.PRODUCT_STATUS_IN_STORE && product.isOnSale()) {
				marketingLabelIcon.setImageResource(R.drawable.img_sheet_sale_tag);
			}
		}

		if (priceText != null) {
			priceText.setText(product.getPriceLabel());
		}

		updateViews();
	}

	public String getPlaylistId() {
		return playlistId;
	}

	public void setPlaylistId(String playlistId) {
		this.playlistId = playlistId;
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// Clicks are ignored until a product has been bound.
		if (product == null) {
			return;
		}

		if (v == this) {

			// The detail intent is built from the application context but started from this view's
			// context.
			Intent intent = ProductCardUtils.gotoProductDetail(v.getContext()
					.getApplicationContext(), product);
			getContext().startActivity(intent);
		} else if (v.getId() == R.id.action_button) {
			PopupMenu popup = new PopupMenu(getContext(), actionButton);
			if (AppUtils.isSamsung()) {
				popup.getMenuInflater().inflate(
						R.menu.product_action_samsung_menu, popup.getMenu());
			} else {
				popup.getMenuInflater().inflate(R.menu.product_action_menu,
						popup.getMenu());
			}

			// Force the popup menu to show item icons
			try {
				// Uses reflection to reach the popup's internal helper and force item icons to
				// show. If any step fails, the exception is caught and printed, and the menu shows
				// without icons.
				Field field = popup.getClass().getDeclaredField("mPopup");
				field.setAccessible(true);

				Object menuPopupHelper = field.get(popup);
				Class<?> classPopupHelper = Class
						.forName("com.android.internal.view.menu.MenuPopupHelper");
				Method setForceIcons = classPopupHelper.getDeclaredMethod(
						"setForceShowIcon", boolean.class);
				setForceIcons.setAccessible(true);
				setForceIcons.invoke(menuPopupHelper, true);

			} catch (Exception e) {
				e.printStackTrace();
			}

			popup.setOnMenuItemClickListener(this);

			// Delete-type cards drop the add, remove-from-collection, remove-from-playlist and
			// share items, and keep the rest.
			if (actionButtonType == ACTION_BUTTON_TYPE_DELETE) {
				popup.getMenu().removeItem(R.id.add_to_play_list);
				popup.getMenu().removeItem(R.id.remove_from_collection);
				popup.getMenu().removeItem(R.id.remove_from_play_list);
				popup.getMenu().removeItem(R.id.share);
			} else {
				if (!ProductCardUtils.showAddToPlaylistButton(getContext(),
						product)) {
					popup.getMenu().removeItem(R.id.add_to_play_list);
				}

				if (!ProductCardUtils.showRemoveFavoriteButton(getContext(),
						product)) {
					popup.getMenu().removeItem(R.id.remove_from_collection);
				}
				// Removing from a playlist is offered only when this card has a playlist id.
				if (playlistId == null) {
					popup.getMenu().removeItem(R.id.remove_from_play_list);
				}

				if (!ProductCardUtils
						.showDeleteButton(getContext(), product)) {
					popup.getMenu().removeItem(R.id.delete);
				}
			}

			if (popup instanceof android.widget.PopupMenu) {
			    // The popup is always a PopupMenu, so it is shown through VdsAgent.showPopupMenu.
			    VdsAgent.showPopupMenu(popup);
			} else {
			    popup.show();
			}
		}
	}

	@Override
	@Instrumented
	public boolean onMenuItemClick(MenuItem item) {
		VdsAgent.onMenuItemClick(this, item);
		// Items without a case here, such as share or remove_from_play_list, fall to default and
		// do nothing in this method.
		switch (item.getItemId()) {
		case R.id.add_to_play_list:
			ProductCardUtils.addToPlayList(getContext(), product);
			break;
		case R.id.remove_from_collection:
			ProductCardUtils.addToCollection(getContext(), product);
			break;
		case R.id.delete:
			ProductCardUtils.deleteProduct(getContext(), product);
			break;

		default:
			break;
		}
		VdsAgent.handleClickResult(new Boolean(false));
		// Returns false after reporting that result to VdsAgent, so the click is not marked as
		// consumed.
		return false;
	}

	private void updateViews() {
	}
}
