/*
 * Static helpers for playlist screens: they open confirm, create and share dialogs, and they build
 * intents for playlist, product and friend-list activities. Navigation goes either through
 * GartetorHomeActivity, a local broadcast or FragmentEventsManager. Several sharing entry points
 * first ask UserUtils.openSignMessageIfNeed for a dialog; if one comes back, they show it and
 * stop, returning null instead of an intent. Share flows build text from the current user's
 * nickname and a SharedPlaylistLink and hand it to a ShareChooser. A chosen WeChat target is then
 * routed through an in-app option list to WeChatSigner, and any other target is started directly.
 */
package com.milador.musicplayalong.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.PackedSharePlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylistLink;
import com.milador.musicplayalong.common.widget.ShareChooser;
import com.milador.musicplayalong.home.FragmentEventsManager;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.sign.WeChatSigner;
import com.milador.musicplayalong.user.GartetorFriendsActivityV3;
import com.milador.musicplayalong.user.MyProdListContentActivity;
import com.milador.musicplayalong.user.SelectProductActivity;
import com.milador.musicplayalong.user.SharedPlaylistProductActivityV3;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class PlaylistUtils {
    public static final int REQUEST_CODE_PICK = 1000;
    public interface OnNameConformedListener {
        void onNameConformed(String name);
    }
    private PlaylistUtils() {};
    public static interface OnUpdateListener{
        void onCreated(Playlist playlist, int index);
        void onUpdated(Playlist playlist, int index);
        void onDeleted(Playlist playlist, int index);
    }

    /**
     * Shows the delete-confirmation dialog with the caller's listener on the confirm button and
     * none on cancel, so the deletion itself is left to the caller.
     */
    public static Dialog confirmToDeletePlaylist(Context context, final String playlistId, View.OnClickListener listener){
        return AlertDialogUtils.showDialog(context,
                R.drawable.ic_popup_delete,
                R.drawable.bg_dialog_solid,
                context.getString(R.string.playlist_dialog_delete_title),
                context.getString(R.string.playlist_dialog_delete_message),
                null,
                context.getString(R.string.global_button_cancel),
                null,
                context.getString(R.string.playlist_dialog_button_confirm_delete),
                listener,
                false);
    }
    /**
     * Same dialog as the overload above, but here the confirm button itself deletes the playlist
     * through ProductManager, so the caller does not need to act on the click.
     */
    public static Dialog confirmToDeletePlaylist(Context context, final String playlistId){
        return AlertDialogUtils.showDialog(context,
                R.drawable.ic_popup_delete,
                R.drawable.bg_dialog_solid,
                context.getString(R.string.playlist_dialog_delete_title),
                context.getString(R.string.playlist_dialog_delete_message),
                null,
                context.getString(R.string.global_button_cancel),
                null,
                context.getString(R.string.playlist_dialog_button_confirm_delete),
                new View.OnClickListener(){

                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        ProductManager.shared().deletePlaylist(playlistId);
                    }
                },
                false);
    }

    /**
     * 跳转到store页面
     * @param context
     */
    public static void gotoStore(Activity context) {
        // Inside GartetorHomeActivity the store tab is reached directly by an event. Elsewhere a
        // local broadcast carries the same two tags, so only a receiver registered with
        // LocalBroadcastManager in this process can act on it.
        if(context instanceof GartetorHomeActivity) {
            GartetorHomeActivity home = (GartetorHomeActivity) context;
            Bundle args = new Bundle();
            // The target is the second home tab tag (index 1) and the first store tab title (index
            // 0), and the args bundle is sent empty.
            home.sendEventToFragment(
                    home.getResources().getStringArray(R.array.home_tab_tags)[1],
                    home.getResources().getStringArray(R.array.store_tab_titles)[0],
                    args);
        }else {
            // The extras hold the same tags as the direct path: extra_parent_tag is
            // home_tab_tags[1] and extra_parent_child is store_tab_titles[0].
            Intent intent = new Intent("com.milador.musicplayalong.action.GOTO_HOME_PAGE");
            intent.putExtra("extra_parent_tag", context.getResources().getStringArray(R.array.home_tab_tags)[1]);
            intent.putExtra("extra_parent_child", context.getResources().getStringArray(R.array.store_tab_titles)[0]);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Builds, but does not start, an intent for SelectProductActivity that carries the playlist's
     * id, its name and its product list as a parcelable array list; the caller decides how to
     * launch it.
     */
    public static Intent gotoSelectProductFromPlaylist(Context context ,Playlist playlist){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, SelectProductActivity.class);
        intent.putExtra("extra_id", playlist.getId());
        intent.putExtra("extra_title", playlist.getName());
        intent.putParcelableArrayListExtra("extra_product_list", playlist.getList());
        return intent;
    }

    /**
     * 跳转到列表内容页
     * @param context
     * @param listId 列表Id
     * @param listName 列表名称
     */
    public static void gotoPlaylistContent(Context context, String listId, String listName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The target class is resolved against the application context, while the start below uses
        // the given context.
        intent.setClass(context.getApplicationContext(),
                MyProdListContentActivity.class);

        // list_type is fixed to 1 here, and list_name may be null, as gotoPlaylist passes it.
        intent.putExtra("list_type", 1);
        intent.putExtra("list_name", listName);
        intent.putExtra("extra_id", listId);

        context.startActivity(intent);
    }

    /**
     * Back on the playlists page of MyProductsFragmentV3 (my_tab_titles index 0), into that
     * playlist's content.
     */
    public static void gotoPlaylist(FragmentActivity activity, String playlistId) {
        FragmentEventsManager feMgr = FragmentEventsManager.getManager();
        if (feMgr != null) {
            // Notifies the page registered under my_tab_titles[0] first. When no
            // FragmentEventsManager exists, the content screen still opens, only without the tab
            // switch, and in both cases it gets a null list name.
            feMgr.doNotify(activity.getResources().getStringArray(R.array.my_tab_titles)[0], null);
        }
        gotoPlaylistContent(activity, playlistId, null);
    }

    /**
     * To the all-products page of MyProductsFragmentV3 (my_tab_titles index 1).
     */
    public static void gotoMyProducts(Fragment fragment) {
        FragmentEventsManager feMgr = FragmentEventsManager.getManager();
        if (feMgr != null) {
            // Nothing happens when no FragmentEventsManager is available. The tab title is read
            // through the fragment's resources, so the fragment must be attached.
            feMgr.doNotify(fragment.getResources().getStringArray(R.array.my_tab_titles)[1], null);
        }
    }

    /**
     * Returns an unstarted intent for SharedPlaylistProductActivityV3. id goes in extra_id and
     * playlistId in playlist_id, so the two ids must not be swapped.
     */
    public static Intent gotoSharedPlaylistProducts(Context context, String id, String playlistId, String title){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context.getApplicationContext(), SharedPlaylistProductActivityV3.class);
        intent.putExtra("extra_id", id);
        intent.putExtra("extra_title", title);
        intent.putExtra("playlist_id", playlistId);
        return intent;
    }

    public static final Dialog removeSharedPlaylist(Context context, final Playlist playlist, final RxUtils.ResponseSubscriber<List<PackedSharePlaylist>> subscriber){
        // When UserUtils.openSignMessageIfNeed returns a dialog, that dialog is shown through
        // VdsAgent.showDialog and returned instead of the confirmation, and nothing is removed.
        Dialog dialog = UserUtils.openSignMessageIfNeed(context);
        if(dialog!=null){
            if (!(dialog instanceof Dialog)) {
                dialog.show();
            } else {
                VdsAgent.showDialog(dialog);
            }
            return dialog;
        }
        return AlertDialogUtils.showDialog(context,
                R.drawable.ic_popup_delete,
                R.drawable.bg_dialog_solid,
                context.getString(R.string.playlist_dialog_delete_title),
                context.getString(R.string.playlist_dialog_delete_message),
                null,
                context.getString(R.string.global_button_cancel),
                null,
                context.getString(R.string.playlist_dialog_button_confirm_delete),
                new View.OnClickListener(){

                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Removal is by the playlist's shared id, not its own id, and the caller's
                        // subscriber receives the resulting list of PackedSharePlaylist items.
                        AppModelManager.shared().removeSharedPlaylist(playlist.getSharedId()).subscribe(subscriber);
                    }
                },
                false);
    }
    /**
     * Returns an intent that opens GartetorFriendsActivityV3 with the SHARE_PLAYLIST action, or
     * null after showing the dialog from UserUtils, so callers must check for null before starting
     * it.
     */
    public static final Intent sharePlaylist(Context context, final Playlist playlist){
        Dialog dialog = UserUtils.openSignMessageIfNeed(context);
        if(dialog!=null){
            if (!(dialog instanceof Dialog)) {
                dialog.show();
            } else {
                VdsAgent.showDialog(dialog);
            }
            return null;
        }
        // The friend-list URI comes from the scheme_friend_list format with two empty arguments
        // and the playlist id as the third; a null playlist passes null there.
        Uri friendListUri = Uri.parse(context.getString(R.string.scheme_friend_list, "", "", playlist != null ? playlist.getId() : null));
        Intent intent = new Intent("com.milador.musicplayalong.action.SHARE_PLAYLIST");
        intent.setClass(context.getApplicationContext(), GartetorFriendsActivityV3.class);
        intent.setData(friendListUri);
        return intent;
    }

    /**
     * Builds the share text from the current user's nickname (empty when there is no user) and
     * from the link's title and URL, then lets ShareChooser produce the intent. link and playlist
     * must be non-null, since both are read without checks.
     */
    public static final Intent createPlaylistShareIntent(Context context, Playlist playlist, SharedPlaylistLink link) {
        GartetorUser user = AppModelHelper.appModelHelper(context.getApplicationContext()).getUser();
        String userName = user != null ? user.getNickName(): "";
        String link_url = link.getLink();
        String subject = context.getString(R.string.global_share_product_title,
                userName,
                link.getTitle());
        // The body is the formatted content followed by a newline and the link URL, so the URL
        // sits on its own line.
        String text = context.getString(R.string.global_share_product_content,
                userName,
                link.getTitle()) + "\n" + link_url;
        // The description is formatted with the product count; for example, a playlist of 5
        // products passes 5 to store_hot_title_single.
        String playlistDescription = context.getString(R.string.store_hot_title_single,
                playlist.getList().size());
        ShareChooser.Builder builder = new ShareChooser.Builder(context);
        builder.setMimeType("text/plain")
                .setSubject(subject)
                .setText(text)
                .setData(link_url)
                .setProductId(link.getSharedId())
                .setProductShareUrl(link_url)
                .setProductDescription(playlistDescription);
        ShareChooser chooser = builder.build();
        Intent resultIntent = null;
        // destory is called right after startCreating hands back its intent, and a null chooser
        // from build yields a null result.
        if (chooser != null) {
            resultIntent = chooser.startCreating();
            chooser.destory();
        }
        return resultIntent;
    }

    /**
     * Routes a chosen share target. For the WeChat package the intent is not started; it is
     * handled through an in-app option dialog and WeChatSigner. For any other package the fragment
     * starts it as is. The intent must name an explicit component, because its package name is
     * read.
     */
    public static final void onSharedActivitySelected(final Fragment fragment, final Context context, final Intent intent) {
        final ComponentName selectedApp = intent.getComponent();
        if (TextUtils.equals(selectedApp.getPackageName(), "com.tencent.mm")) {
            ListView listView = new ListView(context);
            listView.setDivider(null);
            final Dialog dialog = AlertDialogUtils.showDialog(context,
                    R.drawable.ic_popup_info,
                    R.drawable.bg_dialog_solid,
                    context.getString(R.string.global_share_chooser_dialog_title),
                    null,
                    listView,
                    null,
                    null,
                    context.getString(R.string.global_button_cancel),
                    null,
                    false);
            // The ListView is handed to the dialog first and filled afterwards from
            // wechat_share_list, and each row acts only through its own click listener.
            String[] array = context.getResources().getStringArray(R.array.wechat_share_list);
            listView.setAdapter(new ArrayAdapter<String>(
                    context,
                    R.layout.simple_list_item,
                    array){
                @NonNull
                @Override
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    // Rows can be recycled through convertView, so the tag is reset to the current
                    // position on every call, and the click handler reads the position from the
                    // view rather than from a captured value.
                    view.setTag(position);
                    view.setOnClickListener(new View.OnClickListener(){
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            int position = (int) v.getTag();
                            // Row position maps to the flag passed to WeChatSigner: 1 gives 1, 2
                            // gives 2, and 0 or any further row gives 0.
                            int flag = 0;
                            switch (position) {
                                case 1:
                                    flag = 1;
                                    break;
                                case 2:
                                    flag = 2;
                                    break;
                            }
                            WeChatSigner signer = WeChatSigner.getInstance(context);
                            String productId = intent.getStringExtra("extra_product_id");
                            // An empty or missing extra_product_id selects shareGartetor,
                            // otherwise shareProduct, and either way the dialog closes after the
                            // call.
                            if (TextUtils.isEmpty(productId))
                                signer.shareGartetor(context, intent, flag);
                            else
                                signer.shareProduct(context, intent, flag);

                            dialog.dismiss();
                        }
                    });
                    return view;
                }
            });
        } else {
            fragment.startActivity(intent);
        }
    }

    public static final ShareChooser createToolsChooserForPlaylistShare(Context context, Playlist playlist, SharedPlaylistLink link, String image_uri, ShareChooser.OnShareChooserCreatedDelegate delegate) {
        // With no context, the delegate is told at once with a null chooser and null is returned;
        // this early exit only applies when a delegate is given.
        if (context == null && delegate != null) {
            delegate.onShareChooserCreated(context, null);
            return null;
        }

        GartetorUser user = AppModelHelper.appModelHelper(context.getApplicationContext()).getUser();
        String userName = user != null ? user.getNickName(): "";
        String link_url = link.getLink();
        String subject = context.getString(R.string.global_share_product_title,
                userName,
                link.getTitle());
        String text = context.getString(R.string.global_share_product_content,
                userName,
                link.getTitle()) + "\n" + link_url;
        String playlistDescription = context.getString(R.string.store_hot_title_single,
                playlist.getList().size());
        ShareChooser.Builder builder = new ShareChooser.Builder(context);
        // Unlike createPlaylistShareIntent, the delegate is attached and the chooser is returned
        // still alive after startCreating, so the caller owns it; the intent that startCreating
        // returns is not kept here.
        builder.setMimeType("text/plain")
                .setSubject(subject)
                .setText(text)
                .setDelegater(delegate)
                .setData(link_url)
                .setProductId(link.getSharedId())
                .setProductShareUrl(link_url)
                .setProductDescription(playlistDescription);
        // An image is attached only for a non-empty image_uri.
        if (!TextUtils.isEmpty(image_uri)) {
            builder.setImageUriString(image_uri);
        }
        ShareChooser chooser = builder.build();
        if (chooser != null) {
            chooser.startCreating();
        }
        return chooser;
    }
    public static final Intent shareSharedPlaylist(Context context, final Playlist playlist){
        Dialog dialog = UserUtils.openSignMessageIfNeed(context);
        if(dialog!=null){
            if (!(dialog instanceof Dialog)) {
                dialog.show();
            } else {
                VdsAgent.showDialog(dialog);
            }
            return null;
        }
        // Same as sharePlaylist, but the URI carries the playlist's shared id and the intent uses
        // the SHARED_PLAYLIST action.
        Uri friendListUri = Uri.parse(context.getString(R.string.scheme_friend_list, "", "", playlist != null ? playlist.getSharedId() : null));
        Intent intent = new Intent("com.milador.musicplayalong.action.SHARED_PLAYLIST");
        intent.setClass(context.getApplicationContext(), GartetorFriendsActivityV3.class);
        intent.setData(friendListUri);
        return intent;
    }

    public static final Dialog openPlaylistCreator(final Context ctx, final OnNameConformedListener listener) {
        // Returns null without showing anything when there is no context or no layout inflater
        // service.
        if (ctx == null || ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) == null) {
            return null;
        }

        // The inflated playlist_edittext view becomes the dialog body, and its edit_text field
        // holds the name.
        final View editView = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.playlist_edittext, null, false);
        final EditText editText = (EditText)editView.findViewById(R.id.edit_text);
        final Dialog dialog = AlertDialogUtils.showDialog(ctx,
                R.drawable.ic_popup_add_list,
                R.drawable.bg_dialog_solid,
                ctx.getString(R.string.playlist_dialog_create_title),
                null,
                editView,
                null,
                null,
                ctx.getString(R.string.global_button_confirm),
                new View.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        EditText editText = (EditText)editView.findViewById(R.id.edit_text);
                        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The soft keyboard is hidden before validation, so it closes even when an
                        // empty name makes the click do nothing.
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        String name = editText.getText().toString();
                        if (TextUtils.isEmpty(name)) {
                            return;
                        }
                        // Only a non-empty name reaches the listener, and whitespace-only text
                        // counts as non-empty.
                        listener.onNameConformed(editText.getText().toString());
                    }

                },
                true);
        // The watcher keeps android.R.id.button2 disabled while the field is empty and enables it
        // as soon as any text is typed.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(s.toString())) {
                    dialog.findViewById(android.R.id.button2).setEnabled(false);
                }
                else {
                    dialog.findViewById(android.R.id.button2).setEnabled(true);
                }
            }
        });
        // The field starts empty, so button2 starts disabled. This runs after showDialog returns,
        // so the dialog's views must already exist for findViewById to find the button.
        dialog.findViewById(android.R.id.button2).setEnabled(false);
        return dialog;
    }
}
