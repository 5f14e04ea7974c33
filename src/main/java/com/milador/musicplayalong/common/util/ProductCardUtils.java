/*
 * Static helpers behind the product card actions: each takes a Context and a ProductV3 (or ids)
 * and either starts an activity, returns an Intent for the caller to start, or opens and returns a
 * dialog. Many user actions first call UserUtils.openSignMessageIfNeed and act only when it
 * returns null; otherwise they show the returned sign-in dialog instead. Downloads check
 * connectivity, then go through openExtraBandwidthMessage when on mobile data with the notice
 * enabled, so ProductManager's download runs either at once or from a dialog button.
 * SharedPrefManager is shared state, and several methods initialise it from the application
 * context when shared() returns null before reading it.
 */
package com.milador.musicplayalong.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.milador.lib.ui.MiladorActivity;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.SimpleMediaPlayerListener;
import com.milador.musicplayalong.common.file.AsyncFileManager;
import com.milador.musicplayalong.common.widget.CoverView;
import com.milador.musicplayalong.common.widget.ShareChooser;
import com.milador.musicplayalong.player.PlayerActivityV2;
import com.milador.musicplayalong.product.PlaylistAddActivityV3;
import com.milador.musicplayalong.product.ProductDetailActivityV3;
import com.milador.musicplayalong.store.ProductListActivityV3;
import com.milador.musicplayalong.sign.WeChatSigner;
import com.milador.musicplayalong.user.MyFavoriteActivity;
import com.milador.musicplayalong.user.PackageContentActivity;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ProductCardUtils {
    /**
     * Private so the class is used only through its static methods.
     */
    private ProductCardUtils() {
    }

	/**
	 * Progress is shown and closed only when the context is a MiladorActivity. It is closed only in
	 * onResponseNext. A null product sends a null id to the store call.
	 */
	public static final void receiveProduct(final Context context, final ProductV3 product) {
		AppModelManager appModelManager = AppModelManager.shared();
		// Null unless the context is a MiladorActivity, so non-activity contexts get no progress
		// dialog and pass a null host to downloadPurchasedProduct.
		final MiladorActivity activity = context instanceof MiladorActivity ? (MiladorActivity) context : null;
        RxUtils.ResponseSubscriber<List<ProductV3>> downloadSubscriber = new RxUtils.ResponseSubscriber<List<ProductV3>>(context) {
			@Override
			public void onResponseNext(List<ProductV3> data) {
                UsrProductSyncManager manager = UsrProductSyncManager.shared();
                if (manager != null) {
                    // Starts a user-product sync only when none is running, so a second sync task
                    // is not started over one in progress.
                    if(!manager.userProductsTaskIsRunning()) {
                        manager.startUserProductsSyncTaskByLastTime();
                    }
                    // The download is requested only after the store call answers with data, never
                    // before the subscription delivers.
                    manager.downloadPurchasedProduct(activity, product);
                }
				if (activity != null) {
					activity.closeProgress();
				}
			}
		};
		// The subscription is made first and the progress dialog attached afterwards; the activity
		// keeps the dialog so closeProgress can dismiss it when the response arrives.
		appModelManager.receiveProductInStore((product == null ? null : product.getProductId())).subscribe(downloadSubscriber);
		if (activity != null) {
			activity.handleProgress(GartetorUtils.showProgressDialog(activity, R.layout.progressbar, null));
		}
	}

    /**
     * Only the sign-in gate: the returned dialog is non-null when sign-in is needed, and otherwise
     * okEventHandler runs later from a posted Handler message with a null view.
     */
    public static final Dialog redeemByCredit(Context context, ProductV3 product, View.OnClickListener okEventHandler) {
        return openProductRedeemMessage(context, product, okEventHandler);
    }

	public static final Dialog purchase(Context context, ProductV3 product, View.OnClickListener okEventHandler) {
        // A status of 5 sends the product down the credit-redeem path, whose handler is posted
        // rather than called at once; every other status takes the direct purchase path.
        if (product.getStatus() == 5) {
           return redeemByCredit(context, product, okEventHandler);
        }

        return openProductPurchaseMessage(context, product, okEventHandler);
	}

	public static final void deleteProduct(final Context context, final ProductV3 product) {
		ProductManager productManager = ProductManager.shared();
        List<ProductV3> list = new ArrayList<ProductV3>();
        // ProductManager.deleteProduct takes a list, so the single product is wrapped in a
        // one-element list.
        list.add(product);
		productManager.deleteProduct(list);
	}

	/**
	 * Returns the shown sign-in dialog when sign-in is needed; otherwise launches the give-product
	 * action and returns null.
	 */
	public static final Dialog presentProduct(Context context, final ProductV3 product) {
		Dialog dialog = UserUtils.openSignMessageIfNeed(context);
		if (dialog != null) {
			dialog.show();
			return dialog;
		}
        // The friend-list URI is formatted from the product id plus two empty arguments.
        Uri uri = Uri.parse(context.getString(R.string.scheme_friend_list, product.getProductId(), "", ""));
        Intent intent = new Intent();
        intent.setAction("com.milador.musicplayalong.action.GIVE_PRODUCT");
        intent.setData(uri);
        context.startActivity(intent);
		return null;
	}

	/**
	 * Returns null when a sign-in dialog was shown instead, so callers must handle a null chooser.
	 */
	public static final ShareChooser shareProductWithGrade(Context context, final ProductV3 product, float grade) {
		Dialog dialog = UserUtils.openSignMessageIfNeed(context);
		if (dialog != null) {
			dialog.show();
			return null;
		}
		// The grade is formatted with two decimals and a percent sign appended after the string
		// resource, e.g. 87.456f gives "87.46" inside the text followed by "%".
		String gradeStr = context.getString(R.string.player_tutor_result_grade, String.format("%.2f", grade)) + "%";
		// The delegate shows the chooser only when the hosting activity is not finishing, so no
		// dialog is shown over an activity that is closing.
		return ActionFlowUtils.createToolsChooserForProductShare(context, product, gradeStr, new ShareChooser.OnShareChooserCreatedDelegate() {
            @Override
            public void onShareChooserCreated(Context context, Dialog dialog) {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isFinishing()) {
                        return;
                    }
                }
                if (dialog != null) {
                    dialog.show();
                }
            }
        });
	}

    /**
     * Builds the share text from the signed-in user's nickname (empty when there is no user) and
     * the product title, then lets ShareChooser produce the Intent. Returns null when build()
     * yields no chooser.
     */
    public static final Intent createProductShareIntent(Context context, ProductV3 product) {
        AppModelHelper modelHelper = AppModelHelper.appModelHelper(context.getApplicationContext());
        GartetorUser gartetorUser = modelHelper.getUser();
        String nickName = "";
        if (gartetorUser != null) {
            nickName = gartetorUser.getNickName();
        }
        // Web page URL: the language segment, then "product" for single items or "package"
        // otherwise, then the id; it ends the share text and is also passed as the product share
        // URL.
        String shareUrl = "http://www.musicapp.example/" + GartetorUtils.getLanguage() + "/app/store/" + (product.isSingle() ? "product" : "package") + "/" + product.getProductId();
        String subject = context.getString(R.string.global_share_product_title, nickName, product.getTitle());
        String text = context.getString(R.string.global_share_product_content, nickName, product.getTitle()) + "\n" + shareUrl;
        String coverUriStr = product.getCover();

        ShareChooser.Builder builder = new ShareChooser.Builder(context);
        // Two URLs travel with the chooser: setData gets the product's own getShareUrl(), while
        // setProductShareUrl gets the web URL built above.
        builder
                .setMimeType("text/plain")
                .setSubject(subject)
                .setText(text)
                .setImageUriString(coverUriStr)
                .setData(product.getShareUrl())
                .setProductId(product.getProductId())
                .setProductDescription(product.getDescription())
                .setProductShareUrl(shareUrl);
        ShareChooser chooser = builder.build();

        if (chooser != null) {
            Intent intent = chooser.startCreating();
            // The chooser is destroyed right after startCreating, so only the returned Intent
            // outlives this call.
            chooser.destory();
            return intent;
        }
        return null;
    }

    /**
     * The intent must name a component, since its package name is read first; a match on the
     * checked package opens a scene-picker dialog instead of starting the intent, and any other
     * target is started directly.
     */
    public static final void onProductShareActivitySelected(final Activity activity, final Intent intent) {
        if(TextUtils.equals(intent.getComponent().getPackageName(), "com.tencent.mm")) {
            ListView listView = new ListView(activity);
            // The list is created empty and placed in the dialog first; its adapter is attached
            // only at the end of this branch.
            listView.setDivider(null);
            final Dialog dialog = AlertDialogUtils.showDialog(
                    activity,
                    R.drawable.ic_popup_info,
                    R.drawable.bg_dialog_solid,
                    activity.getString(R.string.global_share_chooser_dialog_title),
                    null,
                    listView,
                    null,
                    null,
                    activity.getString(R.string.global_button_cancel),
                    null,
                    false
            );
            // Rows come from a string array resource; a row's position selects the share scene.
            String[] strings = activity.getResources().getStringArray(R.array.wechat_share_list);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.simple_list_item, strings) {
                @Override
                @NonNull
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    // The row position is stored as the view tag so the click listener, made anew
                    // on each getView call, reads the tapped row even when the view is recycled.
                    view.setTag(position);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int) v.getTag();
                            // WeChat share scene: 0 session, 1 timeline, 2 favorite
                            int shareTo;
                            // Positions 1 and 2 map to the same scene numbers; position 0 and any
                            // further rows fall back to scene 0.
                            switch (position) {
                            case 1:
                                shareTo = 1;
                                break;
                            case 2:
                                shareTo = 2;
                                break;
                            default:
                                shareTo = 0;
                            }
                            WeChatSigner signer = WeChatSigner.getInstance(activity);
                            String productId = intent.getStringExtra("extra_product_id");
                            // A non-empty product id extra selects shareProduct; otherwise the
                            // intent goes to shareGartetor.
                            if(!TextUtils.isEmpty(productId)) {
                                signer.shareProduct(activity, intent, shareTo);
                            } else {
                                signer.shareGartetor(activity, intent, shareTo);
                            }
                            // The dialog is final so this listener can close it once the share has
                            // been handed off.
                            dialog.dismiss();
                        }
                    });
                    return view;
                }
            };
            listView.setAdapter(adapter);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Without network, an Activity context only gets a toast; the method still continues to the
     * sign-in check and the bookmark call.
     */
    public static final void addToCollection(Context context, ProductV3 product) {
        if (!AppUtils.isNetworkAvailable(context)) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                GartetorUtils.showNoNetworkToast(activity);
            }
        }
        Dialog dialog = UserUtils.openSignMessageIfNeed(context);
        if (dialog != null) {
            dialog.show();
        } else {
            ActionFlowUtils.bookmarkProduct(context, product);
        }
    }

    /**
     * Returns the favorite state for the caller's button: offline inside an activity it returns
     * isFavorited() unchanged, a needed sign-in returns false, and otherwise the value from
     * bookmarkProduct after a short toast.
     */
    public static boolean addToCollection(Context context, ProductV3 product, boolean isBtn) {
        if (!AppUtils.isNetworkAvailable(context)) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                GartetorUtils.showNoNetworkToast(activity);
                return product.isFavorited();
            }
        }
        Dialog dialog = UserUtils.openSignMessageIfNeed(context);
        if (dialog != null) {
            dialog.show();
            return false;
        } else {
            boolean isFavorite = ActionFlowUtils.bookmarkProduct(context, product, isBtn);
            Toast.makeText(
                    context,
                    context.getString(R.string.dialog_title_collection),
                    Toast.LENGTH_SHORT
            ).show();
            return isFavorite;
        }
    }

    private static void goToMyFavorites(Context context) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setClass(context.getApplicationContext(), MyFavoriteActivity.class);
        context.startActivity(intent);
    }

    /**
     * Delete is offered for products on the device, and for products marked downloading that
     * AsyncFileManager has no task for.
     */
    public static final boolean showDeleteButton(Context context, ProductV3 product) {
        int status = product.getStatus();
        boolean show = false;
        if (status == ProductV3.PRODUCT_STATUS_IN_DEVICE) {
            show = true;
        }

        AsyncFileManager manager = AsyncFileManager.shared();
        if (status == ProductV3.PRODUCT_STATUS_DOWNLOADING &&
                manager.existsInTasks(product.getProductId()) == false) {
            show = true;
        }
        return show;
    }

    public static final boolean showPresentButton(Context context, ProductV3 product) {
        // Present is offered only for priced products; a price of 0 hides it.
        return (product.getPrice() != 0);
    }

    public static final boolean showFavoriteButton(Context context, ProductV3 product) {
        // Together with showRemoveFavoriteButton exactly one of the two is true for any product.
        return !product.isFavorited();
    }

    public static final boolean showRemoveFavoriteButton(Context context, ProductV3 product) {
        return product.isFavorited();
    }

	/**
	 * The product travels twice: as the Parcelable-style extra "Product" and as its id inside the
	 * playlist-editor URI.
	 */
	public static final void addToPlayList(Context context, ProductV3 product) {
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        i.setClass(context.getApplicationContext(), PlaylistAddActivityV3.class);

        Uri uri = Uri.parse(context.getString(R.string.scheme_playlist_editor, product.getProductId()));

        i.setData(uri);
        i.putExtra("Product", product);
        context.startActivity(i);
	}

	public static final boolean showAddToPlaylistButton(Context context, ProductV3 product) {
        // Every product may be added to a playlist, whatever its status.
        return true;
	}

    /**
     * Cover view centred horizontally, with a fixed width from a dimension resource and wrapped
     * height.
     */
    private static final CoverView getCoverView(Context context, ProductV3 product) {
        FrameLayout.LayoutParams coverImageParams =
                new FrameLayout.LayoutParams(
                    context.getResources().getDimensionPixelSize(R.dimen.dialog_alert_cover_image_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
        coverImageParams.gravity = Gravity.CENTER_HORIZONTAL;
        CoverView cv = new CoverView(context);
        cv.setLayoutParams(coverImageParams);
        cv.setProduct(product);
        return cv;
    }

    public static final Intent gotoProductDetail(Context context, ProductV3 product) {
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        i.setClass(context.getApplicationContext(), ProductDetailActivityV3.class);
        Uri uri = null;
        // Packages get the package-detail URI; other products get the product-detail URI.
        if (product != null && product.isPackage()) {
            uri = Uri.parse(context.getString(R.string.scheme_package_detail, product.getProductId()));
        } else {
            uri = Uri.parse(context.getString(R.string.scheme_product_detail, product.getProductId()));
        }
        i.setData(uri);
        return i;
    }

    /**
     * Always uses the product-detail URI, even for package ids.
     */
    public static final Intent gotoProductDetail(Context context, String productId, boolean viewOnly) {
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        i.setClass(context.getApplicationContext(), ProductDetailActivityV3.class);

        Uri uri = Uri.parse(context.getString(R.string.scheme_product_detail, productId));

        i.setData(uri);

        // The view_only extra is added only when true, so it is absent rather than false
        // otherwise.
        if (viewOnly) {
            i.putExtra("view_only", viewOnly);
        }
        return i;
    }

    /**
     * The products of one store category (ProductListActivityV3's category page).
     */
    public static final Intent gotoStoreCategory(Context context, String categoryId) {
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
        i.setClass(context.getApplicationContext(), ProductListActivityV3.class);
        i.putExtra("extra_id", categoryId);
        // The extra_title key carries the category-products index constant, not a text title.
        i.putExtra("extra_title", ProductListActivityV3.INDEX_CATEGORY_PRODUCTS);
        return i;
    }

    /**
     * Initialises SharedPrefManager from the application context when it has no shared instance
     * yet. The playlist message is shown only to signed-in users who have not seen it and have no
     * playlists.
     */
    public static final boolean needToShowPlaylistAddMessage(Context context) {
        SharedPrefManager pref = SharedPrefManager.shared();
        if (pref == null) {
            SharedPrefManager.init(context.getApplicationContext());
            pref = SharedPrefManager.shared();
        }
        if (pref.needSignIn()) {
            return false;
        }
        return (!pref.isPlaylistMessageShown() && pref.getPlaylistCount() == 0);
    }

    public static final void setPlaylistAddMessageShown(Context context) {
        SharedPrefManager pref = SharedPrefManager.shared();
        if (pref == null) {
            SharedPrefManager.init(context.getApplicationContext());
            pref = SharedPrefManager.shared();
        }
        // After this, the isPlaylistMessageShown check in needToShowPlaylistAddMessage makes it
        // return false.
        pref.setPlaylistMessageShown(true);
    }

    public static Dialog confirmToRemoveProductFromPlaylist(
            final Context context,
            final String playlistId,
            final String pid,
            final int ticketId) {
        // Two-button confirm with literal message and back-button text; the back button has no
        // handler and only OK removes the product by playlist id, product id and ticket id.
        return AlertDialogUtils.show2ButtonsDialog(
                context,
                "確定要移除嗎?",
                "返回",
                null,
                context.getString(android.R.string.ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProductManager.shared().removeProductFromPlaylist(playlistId, pid, ticketId);

                    }
                }
        );
    }

    public static Intent getPlayerIntent(Context context, List<String> prodList, int index) {
        // Stops any cover preview audio before the player starts so two sources do not play at
        // once.
        CoverView.stopMP3(context);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context.getApplicationContext(), PlayerActivityV2.class);
        // prodList must be an ArrayList, as it is cast for the extra.
        intent.putStringArrayListExtra("prod_list", (ArrayList<String>)prodList);
        // The index extra is added only within bounds, e.g. index 3 with three ids is left out, so
        // the player gets no start index.
        if (index >= 0 && index <= prodList.size()-1) {
            intent.putExtra("prod_list_index", index);
        }
        return intent;
    }

    public static Intent getPackagePlayerIntent(Context context, List<String> prodList, int index) {
        Intent intent = getPlayerIntent(context, prodList, index);
        // Same player intent, with a flag marking package playback.
        intent.putExtra("prod_play_package", true);
        return intent;
    }

    public static Intent gotoPackageContentFromPackageItem(Context context, String packageId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("package_id", packageId);
        intent.setClass(context.getApplicationContext(), PackageContentActivity.class);
        return intent;
    }

	private static Dialog openProductRedeemMessage(Context context, ProductV3 product, final View.OnClickListener okEventHandler) {
		Dialog dialog = UserUtils.openSignMessageIfNeed(context);
		if (dialog == null) {
            // new Handler() binds to the calling thread's Looper, so this must run on such a
            // thread; the handler then runs after this method has returned, with a null view.
            new Handler().post(new Runnable() {
				@Override
				public void run() {
					okEventHandler.onClick(null);
				}
			});
		}
		return dialog;
	}
	
    private static Dialog openProductPurchaseMessage(Context context, final ProductV3 product, final View.OnClickListener okEventHandler) {
    	Dialog dialog = UserUtils.openSignMessageIfNeed(context);
    	if (dialog == null) {
            // Unlike the redeem path, okEventHandler is called synchronously, before the method
            // returns, with a null view.
            okEventHandler.onClick(null);
    	}
    	return dialog;
    }

    /**
     * Returns null when stored credits cover the cost, e.g. 120 credits for cost 100; otherwise
     * shows and returns an insufficient-credit dialog, which also happens when no pref is
     * available.
     */
    public static Dialog canRedeemProductByCredit(Context context, int cost) {
        SharedPrefManager pref = SharedPrefManager.shared();
        if (pref == null && context != null) {
            SharedPrefManager.init(context.getApplicationContext());
            pref = SharedPrefManager.shared();
        }

        if (pref != null && pref.getUserCredits() >= cost) {
            return null;
        }
        return AlertDialogUtils.showSimpleMessageDialog(
                context,
                context.getString(R.string.global_dialog_message_credit_insufficient),
                context.getString(R.string.global_button_confirm),
                null,
                true
        );
	}
    
	public static final Uri getDemoFileUri(Context context, String productId) {
	    return null;
	}

	public static final Dialog downloadProduct(Context context, final ProductV3 product) {
		final ProductManager manager = ProductManager.shared();
        // Offline inside an activity: shows a toast and reports the product as changed through
        // notifyProductsChange without downloading.
        if (!AppUtils.isNetworkAvailable(context) && context instanceof Activity) {
            Activity activity = (Activity) context;
            GartetorUtils.showNoNetworkToast(activity);
            List<ProductV3> list = new ArrayList<ProductV3>();
            list.add(product);
            manager.notifyProductsChange(list);
            return null;
        }
        SharedPrefManager pref = SharedPrefManager.shared();
		// On mobile data with the notice enabled, returns the bandwidth dialog whose download
		// button starts the download; otherwise the download starts at once and null is returned.
		if (AppUtils.isMobileWorking(context) && pref.isMobileNetworkNotice()) {
			return openExtraBandwidthMessage(context, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProductManager.shared().downloadProduct(product);
				}
			});
		} else {
			manager.downloadProduct(product);
		}
		return null;
	}
	
	/**
	 * Same network gating as downloadProduct but without a change notification when offline; only
	 * products with status PRODUCT_STATUS_IN_HISTORY are downloaded, others are skipped.
	 */
	public static final Dialog downloadAllProducts(final Context context, final List<ProductV3> productList) {
        if (!AppUtils.isNetworkAvailable(context) && context instanceof Activity) {
            Activity activity = (Activity) context;
            GartetorUtils.showNoNetworkToast(activity);
            return null;
        }
        SharedPrefManager pref = SharedPrefManager.shared();
		if (AppUtils.isMobileWorking(context) && pref.isMobileNetworkNotice()) {
			return openExtraBandwidthMessage(context, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    ProductManager productManager = ProductManager.shared();
                    for (ProductV3 product : productList) {
                        if (product.getStatus() == ProductV3.PRODUCT_STATUS_IN_HISTORY) {
                            productManager.downloadProduct(product);
                        }
                    }
				}
			});
		} else {
            ProductManager productManager = ProductManager.shared();
            for (ProductV3 product : productList) {
                if (product.getStatus() == ProductV3.PRODUCT_STATUS_IN_HISTORY) {
                    productManager.downloadProduct(product);
                }
            }
		}
		return null;
	}
	
	/**
	 * Always shows the dialog; the caller decides whether it is needed.
	 */
	public static final Dialog openExtraBandwidthMessage(final Context context, final View.OnClickListener action) {
		return AlertDialogUtils.showDialog(
				context,
				R.drawable.ic_popup_lock,
				R.drawable.bg_dialog_solid,
				context.getString(R.string.dialog_title_network),
				context.getString(R.string.dialog_message_network),
				null, 
				context.getString(R.string.dialog_button_network_download),
				action, 
				context.getString(R.string.dialog_button_network_setting),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (context instanceof Activity) {
							// Wi-Fi settings open only when the context is an Activity.
							context.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
						}
					}
				}, 
				context.getString(R.string.global_dialog_button_ask_again),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Turns the mobile-data notice off and then runs the same download action,
						// so later downloads skip this dialog.
						SharedPrefManager.shared().setMobileNetworkNotice(false);
						action.onClick(v);
					}
				},
				true
		);
	}

    /**
     * Returns null for a null or empty URL. With a listener the player is prepared asynchronously
     * and the listener gets buffering, prepared, completion and error callbacks; without one the
     * player is returned reset, with no data source.
     */
    public static final MediaPlayer obtainTrialMusicPlayer(String oriUrl, SimpleMediaPlayerListener listener) {
        if (!TextUtils.isEmpty(oriUrl)) {
            MediaPlayer mp = new MediaPlayer();
            URL url = GartetorUtils.getEncodedURL(oriUrl);
            mp.reset();
            if (listener != null) {
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    mp.setDataSource(url.toString());
                    mp.setOnBufferingUpdateListener(listener);
                    mp.setOnPreparedListener(listener);
                    mp.setOnCompletionListener(listener);
                    mp.setOnErrorListener(listener);
                    mp.prepareAsync();
                } catch (IOException e) {
                    // An IOException from setDataSource is printed and the unprepared player is
                    // still returned.
                    e.printStackTrace();
                }
            }
            return mp;
        }
        return null;
    }

}
