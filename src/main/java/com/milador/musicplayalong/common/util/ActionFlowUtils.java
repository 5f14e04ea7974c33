/*
 * User-facing flows built on AppModelManager and AppModelHelper: a one-time first-login reward
 * dialog, a reward dialog whose look depends on the reward type, product bookmarking, a share
 * chooser for a product, and opening the playlist adder or a rename dialog. Every method is static
 * and keeps no state of its own. Server calls go through AppModelManager, which is created on
 * demand when shared() returns null, and their results arrive through RxUtils.ResponseSubscriber
 * callbacks.
 */
package com.milador.musicplayalong.common.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.FavorResult;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.Reward;
import com.milador.musicplayalong.common.widget.ShareChooser;
import com.milador.musicplayalong.common.widget.ShareChooser.Builder;
import com.milador.musicplayalong.common.widget.ShareChooser.OnShareChooserCreatedDelegate;
import com.milador.musicplayalong.manager.MySongDataManager;
import com.milador.musicplayalong.product.PlaylistAddActivityV3;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class ActionFlowUtils {
    
    private ActionFlowUtils(){
        
    }
    
    
    /**
     * Returns true only when a user is stored, is flagged as a first login and has a bonus. In
     * that case it shows the reward dialog with a single confirm button that runs
     * editProfileListener, calls checkReward with the bonus id, and saves the user locally with
     * the flag set to "0", so later calls return false.
     */
    public static boolean checkFirstTimeLoginReward(Context ctx, OnClickListener editProfileListener){
    	final AppModelHelper appModelHelper = AppModelHelper.appModelHelper(ctx.getApplicationContext());
        GartetorUser user = appModelHelper.getUser();
        if(user != null && user.isFirstLogIn() && user.getBonus() != null){
        	showRewardDialog(ctx, user.getBonus(), ctx.getString(R.string.sign_up_validation_dialog_reward_title), null, null, ctx.getString(R.string.global_button_confirm), editProfileListener);
        	final AppModelManager appModelManager = AppModelManager.shared();
        	appModelManager.checkReward(user.getBonusId(), null);
        	user.setFirstLogIn("0");
        	appModelManager.updateUserDataWithoutSync(user, null);
        	return true;
        }else{
        	return false;
        }
    }
    
    public static void showRewardDialog(Context ctx, Reward reward, String title, String firstButtonText, OnClickListener firstButtonOcl, String secondButtonText, OnClickListener secondButtonOcl){
		View customView = null;
		int backgroundResId = R.drawable.bg_popup_shiny;
		int iconResId = R.drawable.ic_popup_gift;    		
		// Three looks: a dealer-link reward drops the icon (-1) and uses its content as the title;
		// a product reward keeps the gift icon on a solid background; any other reward keeps the
		// shiny background and adds a coins image as the custom view.
		if(reward.isDealarLinkType()){
			iconResId = -1;
			title = reward.getContent();
		}else if(reward.isProductType()){
			backgroundResId = R.drawable.bg_dialog_solid;
		}else{
    		ImageView imageView = new ImageView(ctx);
    		imageView.setImageResource(R.drawable.img_popup_got_coins);
    		imageView.setScaleType(ScaleType.CENTER_INSIDE);
    		customView = imageView;
		}
		
		// The display message is parsed as HTML before it is shown.
		AlertDialogUtils.showDialog(ctx, iconResId, backgroundResId, title, Html.fromHtml(reward.getDisplayMessage()), customView, firstButtonText, firstButtonOcl, secondButtonText, secondButtonOcl, false);
    }
    
	public static final void bookmarkProduct(final Context ctx, final ProductV3 product){
		if(product != null){
            AppModelManager appModelManager = AppModelManager.shared();
            if(appModelManager == null){
            	AppModelManager.initManager(ctx.getApplicationContext());
            	appModelManager = AppModelManager.shared();
            }
            appModelManager.bookmarkProduct(product).subscribe(new RxUtils.ResponseSubscriber<FavorResult>(ctx){           	
				@Override
				public void onResponseNext(FavorResult response) {
					// The message is chosen from the product's favorited flag as it reads when the
					// response arrives: not favorited gives the collection title, favorited gives
					// the remove-collection title.
					String msg = !product.isFavorited() ? ctx.getString(R.string.dialog_title_collection) : ctx.getString(R.string.dialog_title_remove_collection);
					Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
					if(toast instanceof Toast) {
						VdsAgent.showToast(toast);
					} else {
						toast.show();
					}
				}            	
            });            
        }
	}
	
	/**
	 * Sets the flag to true before sending, and returns the flag read right after subscribing, not
	 * after the response; a null product returns false.
	 */
	public static boolean bookmarkProduct(final Context context, final ProductV3 product, boolean forceBookmark){
		if(product != null){
			product.setFavorited(true);
            AppModelManager appModelManager = AppModelManager.shared();
            if(appModelManager == null){
            	AppModelManager.initManager(context.getApplicationContext());
            	appModelManager = AppModelManager.shared();
            }
            appModelManager.bookmarkProduct(product).subscribe(new RxUtils.ResponseSubscriber<FavorResult>(context){
				@Override
				public void onResponseNext(FavorResult response) {
				}
            });
            return product.isFavorited();
        }
		return false;
	}
	
	public static final ShareChooser createToolsChooserForProductShare(
			Context context, ProductV3 product, String textContent,
			OnShareChooserCreatedDelegate shareChooserCreatedDelegate) {
		// With a null context and a delegate, the delegate is told with a null chooser and nothing
		// is built.
		if(context == null && shareChooserCreatedDelegate != null){
			shareChooserCreatedDelegate.onShareChooserCreated(context, null);	
			return null;			
		}

		AppModelHelper appModelHelper = AppModelHelper.appModelHelper(context.getApplicationContext());
		GartetorUser currentUser = appModelHelper.getUser();
		// Stays empty when no user is stored, so the share strings are formatted with an empty
		// nickname.
		String nickName = "";
		if(currentUser != null) {
			nickName = currentUser.getNickName();
		}
		
		// The path uses "product" for single products and "package" otherwise, followed by the
		// product id.
		String itemLink = "http://www.musicstore.example/"+ GartetorUtils.getLanguage()+"/app/store/"+(product.isSingle() ? "product" : "package")+"/"+product.getProductId();
		
		String subject = "";
		String text = "";
		
		// With no custom text, subject and body come from formatted resources with nickname and
		// title; with custom text, that text is the subject and the body start. The item link
		// always ends the body, after a newline.
		if(TextUtils.isEmpty(textContent)) {
			subject = context.getString(R.string.global_share_product_title, nickName, product.getTitle());
			text = context.getString(R.string.global_share_product_content, nickName,product.getTitle());
			text = text + "\n" + itemLink;
		} else {
			subject = textContent;
			text = textContent + "\n" + itemLink;
		}
		
		String data = product.getShareUrl();
		
		ShareChooser shareChooser = null;
			
		Builder builder = new ShareChooser.Builder(context);
		builder.setMimeType("text/plain")
				.setSubject(subject)
				.setText(text)
				.setImageUriString(product.getCover())
				.setDelegater(shareChooserCreatedDelegate)
				.setData(data)
				.setProductId(product.getProductId())
				.setProductDescription(product.getDescription())
				.setProductShareUrl(itemLink);
		
		shareChooser = builder.build();
		if(shareChooser != null) {
			// Creation only starts once build returns a chooser; the chooser is returned either
			// way.
			shareChooser.startCreating();
		}
		
		return shareChooser;
	}
	
	/**
	 * The playlist adder for several products at once: their ids go comma separated in the
	 * playlist editor link, as PlaylistAddFragmentV3 reads them.
	 */
	public static final void openPlaylistAdderForListItem(Context ctx, List<String> productIds) {
		// An explicit activity class plus the editor scheme as data; for example, ids ["a","b"]
		// are joined as "a,b" into that scheme.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setClass(ctx.getApplicationContext(), PlaylistAddActivityV3.class);
		i.setData(Uri.parse(ctx.getString(R.string.scheme_playlist_editor, TextUtils.join(",", productIds))));
		ctx.startActivity(i);
	}

	/**
	 * Shows an edit dialog prefilled with the current name. On confirm it hides the keyboard,
	 * stores the new name through MySongDataManager, then calls ocl, which must not be null. The
	 * created dialog is returned.
	 */
	public static final Dialog openPlaylistEditor(final Context ctx, final String playlistId, String playlistName, final OnClickListener ocl){
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View editView = inflater.inflate(R.layout.playlist_edittext, null, false);
        
        final EditText text = (EditText)editView.findViewById(R.id.edit_text);
        text.setHint(R.string.playlist_dialog_edit_hint);
        text.setText(playlistName);
        return AlertDialogUtils.showDialog(ctx, R.drawable.ic_popup_edit, R.drawable.bg_dialog_solid, ctx.getString(R.string.playlist_dialog_edit_title), null, editView, null, null, ctx.getString(R.string.global_button_confirm), new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Looks up the same EditText again from the captured layout, so the text read is
				// whatever the user typed at confirm time.
				final EditText text = (EditText)editView.findViewById(R.id.edit_text);
				InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE); //强制隐藏键盘 
				imm.hideSoftInputFromWindow(text.getWindowToken(), 0);     
				MySongDataManager.Holder.getInstance().updatePlayListName(playlistId, text.getText().toString());
				ocl.onClick(v);
			}	        		
        }, true);
	}
    
}
