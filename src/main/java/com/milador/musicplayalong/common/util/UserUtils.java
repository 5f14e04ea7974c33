/*
 * Builds intents that open user screens with data URIs formatted from string-resource schemes,
 * shows the sign-in, re-login, save-profile and picture-source dialogs or popup menus, and reads
 * or wipes the signed-in user's local data. The picture menus pass camera and gallery intents from
 * GartetorUtils to startActivityForResult with request code 10003 for the camera and 10002 for the
 * library, so the calling screen has to match those codes when it handles the result. getUser and
 * logout are both static synchronized methods, so they lock on the class, and both work through
 * the GartetorDBHelper DAOs. The re-login dialog calls logout before it opens the sign-in menu.
 * SharedPrefManager holds the user id and sign-in state that these methods read and that logout
 * clears.
 */
package com.milador.musicplayalong.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.musicplayalong.ActivityStartupHelper;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorImage;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.FavoriteProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ListProductCacheTable;
import com.milador.musicplayalong.common.appmodel.entity3.MusicMp3V3;
import com.milador.musicplayalong.common.appmodel.entity3.MusicScore;
import com.milador.musicplayalong.common.appmodel.entity3.MusicScoreMappingV3;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.ReceiveProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialBanner;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialSection;
import com.milador.musicplayalong.common.file.FileDeleteHelper;
import com.milador.musicplayalong.user.GartetorFriendsActivityV3;
import com.milador.musicplayalong.user.PhotoViewerActivity;
import com.milador.musicplayalong.user.UserHomeActivityV3;
import com.milador.musicplayalong.user.UserLibraryActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Holds static helpers only; the private constructor keeps the class from being instantiated.
 */
public class UserUtils {

	private UserUtils() {
	}

	/**
	 * Builds an ACTION_VIEW intent for UserHomeActivityV3 whose data URI is the scheme_user_home
	 * string formatted with uid. The class is set against the application context, so the caller's
	 * own context is used only to look up the resource.
	 */
	public final static Intent gotoUserHome(Context context, String uid) {
		Intent userHome = new Intent(Intent.ACTION_VIEW);
		userHome.setClass(context.getApplicationContext(),
				UserHomeActivityV3.class);
		userHome.setData(Uri.parse(context.getString(R.string.scheme_user_home,
				uid)));
		return userHome;
	}

	/**
	 * The intent names GartetorFriendsActivityV3 directly, so the GIVE_CREDIT action is carried
	 * along for that activity to read rather than used to pick a target. The friend-list scheme is
	 * formatted with three empty arguments.
	 */
	public final static Intent openFriendList(Context context) {
		Intent friendList = new Intent();
		friendList.setAction("com.milador.musicplayalong.action.GIVE_CREDIT");
		friendList.setData(Uri.parse(context.getString(
				R.string.scheme_friend_list, "", "", "")));
		friendList.setClass(context.getApplicationContext(),
				GartetorFriendsActivityV3.class);
		return friendList;
	}

	/**
	 * If the user has not sign in, open the sign message.
	 * 
	 * @param context
	 */
	public static Dialog openSignMessageIfNeed(final Context context) {
		// Stays null when no sign-in is needed, so callers must null-check the returned dialog.
		Dialog dialog = null;
		SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
		// shared() can return null before init has run, so the manager is initialized here from
		// the application context before needSignIn is read.
		if (sharedPrefManager == null) {
			SharedPrefManager.init(context.getApplicationContext());
			sharedPrefManager = SharedPrefManager.shared();
		}
		// A dialog is built only when needSignIn reports true, and only the login button is given
		// a click listener.
		if (sharedPrefManager.needSignIn()) {
			dialog = AlertDialogUtils
					.showDialog(
							context,
							R.drawable.ic_popup_lock,
							R.drawable.bg_dialog_solid,
							context.getString(R.string.sign_dialog_title),
							context.getString(R.string.sign_dialog_message),
							null,
							context.getString(R.string.global_dialog_button_back),
							null, context
									.getString(R.string.login_button),
							new View.OnClickListener() {

								@Override
								@Instrumented
								public void onClick(View v) {
									// The click is reported to VdsAgent first. startSingMenu takes
									// an Activity, so for any other kind of context the click is
									// recorded and nothing opens.
									VdsAgent.onClick(this, v);
									if (context instanceof Activity) {
										ActivityStartupHelper
												.startSingMenu((Activity) context);
									}
								}
							}, true);

		}
		return dialog;
	}

	/**
	 * Unlike openSignMessageIfNeed, this builds the dialog without checking needSignIn. It has
	 * only a title and a login button.
	 */
	public static Dialog showReLoginDialog(final Context context) {
		return AlertDialogUtils.showDialog(context,
				R.drawable.ic_popup_lock, R.drawable.bg_dialog_solid,
				context.getString(R.string.sign_dialog_relogin_title), null,
				null, null, null,
				context.getString(R.string.login_button),
				new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View view) {
						VdsAgent.onClick(this, view);
						// logout runs before the sign-in menu opens so that local data is wiped
						// first. A failure is only printed, so the sign-in menu still starts even
						// if part of the wipe did not finish.
						try {
							UserUtils.logout(context);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (context instanceof Activity) {
							ActivityStartupHelper
									.startSingMenu((Activity) context);
						}
						// The logout-message flag is cleared last; the null check skips this step
						// when SharedPrefManager was never initialized.
						SharedPrefManager sharedPrefManager = SharedPrefManager
								.shared();
						if (sharedPrefManager != null)
							sharedPrefManager.setLogoutMessageShowing(false);

					}
				}, false);

	}

	/**
	 * A null or empty name becomes an empty string in the library scheme, which keeps String
	 * formatting from inserting the text "null".
	 */
	public final static Intent openUserLibrary(Context context, String name) {
		Intent library = new Intent(Intent.ACTION_VIEW);
		library.setClass(context.getApplicationContext(),
				UserLibraryActivity.class);
		library.setData(Uri.parse(context.getString(
				R.string.scheme_user_library,
				(TextUtils.isEmpty(name) ? "" : name))));
		return library;
	}

	/**
	 * With a null image the intent carries no data URI, only its target class. Otherwise the URI
	 * embeds the image URL, the image id and the name, with an empty string used for a null or
	 * empty name.
	 */
	public final static Intent openPhotoViewer(Context context, GartetorImage image, String name) {
		Intent photoViewer = new Intent(Intent.ACTION_VIEW);
		photoViewer.setClass(context.getApplicationContext(),
				PhotoViewerActivity.class);
		if (image != null) {
			photoViewer.setData(Uri.parse(context.getString(
					R.string.scheme_photo_viewer, image.getImageUrl(),
					image.getImageId(),(TextUtils.isEmpty(name) ? "" : name))));
		}
		return photoViewer;
	}

	/**
	 * In this variant for a support Fragment, the chosen intent is started through the fragment,
	 * so the result is delivered to that fragment's onActivityResult.
	 */
	public final static void showPictureMenu(final Fragment fragment,
			final String takeFilePath, View anchor) {
		final PopupMenu popup = new PopupMenu(fragment.getContext(), anchor);
		popup.getMenuInflater().inflate(R.menu.picture_chooser_menu,
				popup.getMenu());
		// Reflection reaches the popup's private mPopup helper and calls setForceShowIcon(false)
		// on it. Any reflective failure is printed, and the menu is then shown without this call.
		try {
			Field mPopup;
			mPopup = popup.getClass().getDeclaredField("mPopup");
			mPopup.setAccessible(true);
			Object menuPopupHelper = mPopup.get(popup);
			Class<?> classPopupHelper = Class
					.forName("com.android.internal.view.menu.MenuPopupHelper");
			Method setForceShowIcon = classPopupHelper.getDeclaredMethod(
					"setForceShowIcon", boolean.class);
			setForceShowIcon.setAccessible(true);
			setForceShowIcon.invoke(menuPopupHelper, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			@Instrumented
			public boolean onMenuItemClick(MenuItem item) {
				VdsAgent.onMenuItemClick(this, item);
				Intent intent = null;
				int requestCode = 0;
				// The camera item maps to request code 10003 and the library item to 10002. Any
				// other item leaves intent null, so nothing starts. No permission check is made in
				// this variant.
				switch (item.getItemId()) {
				case R.id.camera:
					intent = GartetorUtils.takeAPicture(
							fragment.getContext(), takeFilePath);
					requestCode = 10003;
					break;
				case R.id.library:
					intent = GartetorUtils.pickAPicture();
					requestCode = 10002;
					break;
				default:
					intent = null;
				}
				if (intent != null) {
					fragment.startActivityForResult(intent, requestCode);
				}
				// The click result is handed to VdsAgent, and returning false reports the item
				// click as not consumed.
				VdsAgent.handleClickResult(new Boolean(false));
				return false;
			}
		});

		if (popup instanceof PopupMenu) {
			   VdsAgent.showPopupMenu(popup);
			}
		else
			popup.show();

	}

	/**
	 * In the Activity variant, the camera and library items first check camera or storage
	 * permission with codes 10005 and 10006. If a check returns false, intent stays null and
	 * nothing starts, so the user has to pick the item again once permission is granted.
	 */
	public final static void showPictureMenu(final Activity activity,
			final String takeFilePath, View anchor) {
		final PopupMenu popup = new PopupMenu(activity, anchor);
		popup.getMenuInflater().inflate(R.menu.picture_chooser_menu,
				popup.getMenu());
		try {
			Field mPopup;
			mPopup = popup.getClass().getDeclaredField("mPopup");
			mPopup.setAccessible(true);
			Object menuPopupHelper = mPopup.get(popup);
			Class<?> classPopupHelper = Class
					.forName("com.android.internal.view.menu.MenuPopupHelper");
			Method setForceShowIcon = classPopupHelper.getDeclaredMethod(
					"setForceShowIcon", boolean.class);
			setForceShowIcon.setAccessible(true);
			setForceShowIcon.invoke(menuPopupHelper, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			@Instrumented
			public boolean onMenuItemClick(MenuItem item) {
				VdsAgent.onMenuItemClick(this, item);
				Intent intent = null;
				int requestCode = 0;
				switch (item.getItemId()) {
				case R.id.camera:
					if (GartetorUtils.hasCameraPermission(activity, 10005)) {
						// you have permission go ahead
						intent = GartetorUtils.takeAPicture(
								activity, takeFilePath);
						requestCode = 10003;
					}
					break;
				case R.id.library:
					if (GartetorUtils.hasStoragePermission(activity, 10006)) {
						// you have permission go ahead
						intent = GartetorUtils.pickAPicture();
						requestCode = 10002;
					}
					break;
				default:
					intent = null;
				}
				if (intent != null) {
					// startActivityForResult can throw, for example an ActivityNotFoundException
					// when no app handles the intent. The request code then picks the toast to
					// show: 10003 gives the camera message and 10002 the album message.
					try {
						activity.startActivityForResult(intent, requestCode);
					} catch (Exception e) {
						e.printStackTrace();
						if(requestCode == 10003) {
							Toast toast =Toast.makeText(activity, R.string.user_library_not_authorised, Toast.LENGTH_SHORT);
							if (toast instanceof Toast) {
							    VdsAgent.showToast(toast);
							} else {
							    toast.show();
							}
						}
						if(requestCode == 10002) {
							Toast toast =Toast.makeText(activity, R.string.user_library_album_not_authorised, Toast.LENGTH_SHORT);
							if (toast instanceof Toast) {
							    VdsAgent.showToast(toast);
							} else {
							    toast.show();
							}
						}
					}
				}
				VdsAgent.handleClickResult(new Boolean(false));
				return false;
			}
		});

		if(popup instanceof PopupMenu){
			VdsAgent.showPopupMenu(popup);
		}
		else
			popup.show();


	}

	/**
	 * Index 0 is the camera (request 10003) and index 1 is the library (request 10002), in the
	 * same order as the two string ids in the array. Results return to the Activity.
	 */
	public final static Dialog showPictureMenu(final Activity context,
			final String takeFilePath) {
		return AlertDialogUtils
				.showContextMenu(context, new int[] {R.string.global_camera,
						R.string.global_library },
						new AlertDialogUtils.OnContextMenuItemClickListener() {
							@Override
							public void onContextMenuItemClick(Dialog dialog,
									View view, int which, String title) {
								Intent intent = null;
								switch (which) {
								case 0:
									intent = GartetorUtils.takeAPicture(context.getApplicationContext(), takeFilePath);
									context.startActivityForResult(intent, 10003);
									break;
								case 1:
									intent = GartetorUtils.pickAPicture();
									context.startActivityForResult(intent, 10002);
									break;
								}

								// Both an item click and a cancel end by dismissing and cancelling
								// the dialog, so the menu closes whatever the choice, including an
								// index outside 0 and 1.
								dialog.dismiss();
								dialog.cancel();

							}
						}, new AlertDialogUtils.OnConetxtMenuCancelListener() {
							@Override
							public void onContextMenuCancel(Dialog dialog) {
								dialog.dismiss();
								dialog.cancel();
							}
						});
	}

	/**
	 * This is the same menu for a framework android.app.Fragment. The fragment must be attached,
	 * because both the dialog and the camera intent use getActivity(). Results return to the
	 * fragment.
	 */
	public final static Dialog showPictureMenu(final android.app.Fragment fragment,
			final String takeFilePath) {
		return AlertDialogUtils
				.showContextMenu(fragment.getActivity(), new int[] {R.string.global_camera,
						R.string.global_library },
						new AlertDialogUtils.OnContextMenuItemClickListener() {
							@Override
							public void onContextMenuItemClick(Dialog dialog,
									View view, int which, String title) {
								Intent intent = null;
								switch (which) {
								case 0:
									intent = GartetorUtils.takeAPicture(fragment.getActivity().getApplicationContext(), takeFilePath);
									fragment.startActivityForResult(intent, 10003);
									break;
								case 1:
									intent = GartetorUtils.pickAPicture();
									fragment.startActivityForResult(intent, 10002);
									break;
								}

								dialog.dismiss();
								dialog.cancel();

							}
						}, new AlertDialogUtils.OnConetxtMenuCancelListener() {
							@Override
							public void onContextMenuCancel(Dialog dialog) {
								dialog.dismiss();
								dialog.cancel();
							}
						});
	}

	/**
	 * This is the support-library Fragment counterpart of the method above, with the same
	 * index-to-request-code mapping and the same need for an attached fragment.
	 */
	public final static Dialog showPictureMenu(final Fragment fragment,
			final String takeFilePath) {
		return AlertDialogUtils
				.showContextMenu(fragment.getActivity(), new int[] {R.string.global_camera,
						R.string.global_library },
						new AlertDialogUtils.OnContextMenuItemClickListener() {
							@Override
							public void onContextMenuItemClick(Dialog dialog,
									View view, int which, String title) {
								Intent intent = null;
								switch (which) {
								case 0:
									intent = GartetorUtils.takeAPicture(fragment.getActivity().getApplicationContext(), takeFilePath);
									fragment.startActivityForResult(intent, 10003);
									break;
								case 1:
									intent = GartetorUtils.pickAPicture();
									fragment.startActivityForResult(intent, 10002);
									break;
								}

								dialog.dismiss();
								dialog.cancel();

							}
						}, new AlertDialogUtils.OnConetxtMenuCancelListener() {
							@Override
							public void onContextMenuCancel(Dialog dialog) {
								dialog.dismiss();
								dialog.cancel();
							}
						});
	}

	/**
	 * Returns null without showing anything when user is null, when user is not marked updated, or
	 * when activity is null. Cancel passes the unchanged user to handler at once. Confirm first
	 * sends the user through asyncUpdateUserData, and handler is called only when the subscriber
	 * receives an item.
	 */
	public final static Dialog showToSaveUserDataMessage(
			final Activity activity, final GartetorUser user,
			final TaskResultListener<GartetorUser> handler) {
		if (user == null || !user.isUpdated()) {
			return null;
		}
		if (activity != null && user != null) {
			View.OnClickListener selectListener = new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					// The subscriber is bound to activity; onResponseNext passes the returned user
					// to handler with a null first argument.
					AppModelManager.shared().asyncUpdateUserData(user)
							.subscribe(new RxUtils.ResponseSubscriber<GartetorUser>(activity) {
								@Override
								public void onResponseNext(GartetorUser item) {
									handler.onCompleted(null, item);
								}
							});
				}
			};
			return AlertDialogUtils.showDialog(
					activity,
					R.drawable.ic_popup_info,
					R.drawable.bg_dialog_solid,
					activity.getString(R.string.my_profile_dialog_title_confirm_title),
					null,
					null,
					activity.getString(R.string.global_button_cancel),
					new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View view) {
							VdsAgent.onClick(this, view);
							handler.onCompleted(null, user);
						}
					},
					activity.getString(R.string.global_button_confirm),
					selectListener, false);
		}
		return null;
	}

	/**
	 * When SharedPrefManager holds a user id, the user is looked up by that id; otherwise the
	 * first row of the user table is used. The reward row for the bonus id is then attached.
	 * Returns null for a null context, a missing helper or no matching row. Because the method
	 * shares the class lock with logout, a lookup cannot interleave with the wipe.
	 */
	public final static synchronized GartetorUser getUser(Context context) {
		if (context != null) {
			GartetorUser user = null;
			GartetorDBHelper helper = GartetorDBHelper
					.getDatabaseHelper(context.getApplicationContext());
			String userId = SharedPrefManager.shared().getUserId();
			if (!TextUtils.isEmpty(userId) && helper != null) {
				RuntimeExceptionDao<GartetorUser, String> dao = helper
						.getUserDao();
				if (dao != null) {
					user = dao.queryForId(userId);
				}
			} else if (helper != null) {
				// With no stored id, the first element of queryForAll's list is used, so when
				// several users are stored the choice depends on the order of the query result.
				List<GartetorUser> list = helper.getUserDao().queryForAll();
				if (list != null && !list.isEmpty()) {
					user = list.get(0);
				}
			}
			if (user != null) {
				// setBonus replaces the user's bonus with the reward row for getBonusId();
				// ORMLite's queryForId gives null when no row matches.
				user.setBonus(helper.getRewardDao().queryForId(
						user.getBonusId()));
				return user;
			}
		}
		return null;
	}

	/**
	 * Wipes the local account in order: cached content and score tables, favourites, received and
	 * downloading products, user products, notifications, playlists, mission logs and product
	 * rows. It then disables sync tasks 6, 9, 11 and 12, cancels downloads, deletes the product
	 * and package directories, clears stored user data and the user row, and disables task 1. Any
	 * DAO or file exception propagates and skips the remaining steps.
	 */
	public final static synchronized void logout(Context context) throws Exception {
		GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(context);
		MiladorDataSyncHelper dataSyncHelper = MiladorDataSyncHelper.getInstance();
		// 1.更新 '歷史排程'  刪除所有 HomeBox & Banner & Products & MusicScore
		helper.getRuntimeExceptionDao(SpecialBanner.class).deleteBuilder().delete();
		helper.getRuntimeExceptionDao(SpecialSection.class).deleteBuilder().delete();
		helper.getRuntimeExceptionDao(ListProductCacheTable.class).deleteBuilder().delete();
		helper.getRuntimeExceptionDao(MusicScoreMappingV3.class).deleteBuilder().delete();
		helper.getRuntimeExceptionDao(MusicMp3V3.class).deleteBuilder().delete();
		// Only scores whose score_preview column is false are deleted, so preview scores are kept
		// after logout.
		DeleteBuilder<MusicScore,String> scoreDB=helper.getMusicScoreDao().deleteBuilder();
		scoreDB.where().eq("score_preview",false);
		scoreDB.delete();
		helper.getMusicFilesDao().deleteBuilder().delete();
		// 2.我的最愛  刪除 FavoriteProductTable
		helper.getRuntimeExceptionDao(FavoriteProductTable.class).deleteBuilder().delete();
		// 3.推薦給我  刪除所有 ReceiveProductTable
		helper.getRuntimeExceptionDao(ReceiveProductTable.class).deleteBuilder().delete();
		// 3.1 刪除所有 DownloadingProductTable
		helper.getDownloadingProductDao().deleteBuilder().delete();
		// 4. 下載
		helper.getUserProductDao().deleteBuilder().delete();	//刪除UserProduct
		// The update has no where clause, so every product row has prod_users set to "0" before
		// the product table is emptied further down.
		UpdateBuilder<ProductV3,String> productUpdate=helper.getProductDao().updateBuilder();
		productUpdate.updateColumnValue("prod_users","0");
		productUpdate.update();
		// 5. 刪除Notification
		helper.getNotificationDao().deleteBuilder().delete();
		// 6. 刪除 playlist
		helper.getPlaylistProductDao().deleteBuilder().delete();
		helper.getPlaylistDao().deleteBuilder().delete();	//刪除playlist
		helper.getRuntimeExceptionDao(SharedPlaylistProductTable.class).deleteBuilder().delete();
		// 7. 刪除 ProductMissionLog & ProductTable
		helper.getMissionLogDao().deleteBuilder().delete();
		helper.getProductDao().deleteBuilder().delete();
		// 停用同步排程
		dataSyncHelper
				.setTaskEnabled(context, 6, false);
		dataSyncHelper.setTaskEnabled(context,
				9, false);
		dataSyncHelper.setTaskEnabled(context,
				11, false);
		dataSyncHelper.setTaskEnabled(context,
				12, false);
		// Downloads are cancelled before the product and package directories are deleted, so
		// running transfers stop before their directories are removed.
		ProductManager.shared().cancelAllProductDownload();
		FileDeleteHelper fileWorker = FileDeleteHelper.obtain();
		File packageDir = new File(GartetorUtils.getPackageDir(context));
		fileWorker.deleteDirectory(new File(GartetorUtils.getProductDir(context)));
		fileWorker.deleteDirectory(packageDir);

		// The stored user data and the user row are removed near the end, so a later getUser call,
		// which waits on the same class lock, finds no user.
		SharedPrefManager.shared().clearUserData();
		helper.getUserDao().deleteBuilder().delete();
		dataSyncHelper.setTaskEnabled(context,
				1, false);
		
	}
}
