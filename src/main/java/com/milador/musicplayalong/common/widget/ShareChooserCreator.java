/*
 * Runs in the background to prepare a share intent, then builds the chooser UI on the main thread.
 * run first turns an image reference from the intent into a small local copy in the app cache and
 * attaches it. It then pairs each activity that can take the intent with its installed
 * application, building a list of icons. That list goes into a horizontal RecyclerView inside a
 * dialog, which is posted through the UI handler and handed to the delegate. Tapping an icon
 * either launches that activity with the same intent or, for one package, opens a second list
 * whose rows pass a share mode to the signer.
 */
package com.milador.musicplayalong.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.sign.WeChatSigner;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

class ShareChooserCreator implements Runnable{
    /**
     * All inputs are held weakly so the task does not keep the caller's objects alive. run reads
     * each one once and does its work only if the context and intent are still present.
     */
    private WeakReference<ShareChooser.OnShareChooserCreatedDelegate> delegater;
    private WeakReference<Context> ctx;
    private WeakReference<Intent> data;
    private WeakReference<ExecutorService> executor;
    private WeakReference<Handler> uiHandler;

    ShareChooserCreator(Context context, ExecutorService executor, Intent theIntent, Handler uiHandler, ShareChooser.OnShareChooserCreatedDelegate delegater) {
        if(context != null) ctx = new WeakReference<>(context);
        if(executor != null) this.executor = new WeakReference<>(executor);
        if(delegater != null) this.delegater = new WeakReference<>(delegater);
        if(theIntent != null) data = new WeakReference<>(theIntent);
        if(uiHandler != null) this.uiHandler = new WeakReference<>(uiHandler);
    }

    private boolean excludeGartetor;
    public void setExcludeGartetor(boolean exclude){
        this.excludeGartetor = exclude;
    }

    @Override
    public void run() {

        final Context context = (ctx == null ? null : ctx.get());
        ExecutorService executor = (this.executor == null ? null : this.executor.get());
        final ShareChooser.OnShareChooserCreatedDelegate delegater = (this.delegater == null ? null : this.delegater.get());
        final Intent intent = (data == null ? null : data.get());
        final Handler uiHandler = (this.uiHandler == null ? null : this.uiHandler.get());

        if(context != null && intent != null){
            File maybeScaledIamgeFile = null;
            String fileUriString = intent.getStringExtra("img_uri_string");
            if(fileUriString != null && fileUriString.startsWith("http://")){//need to download.
                File imagesCacheFolderFile = GartetorUtils.getAppCacheFolderFile(context);
                // A fixed file name means each share overwrites the previous download.
                File imageFile = new File(imagesCacheFolderFile.getAbsolutePath() + File.separator + "share_tmp_img.jpg");
                if(imageFile.exists()) imageFile.delete();
                File downloadedFile = null;
                try {
                    imageFile.createNewFile();
                    // Any failure while creating or downloading is printed and leaves
                    // downloadedFile null, so the share goes on without a local image.
                    downloadedFile = AppUtils.simpleDownloadImageFile(fileUriString, imageFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(downloadedFile != null && downloadedFile.exists())
                    maybeScaledIamgeFile = scaleImage(context, downloadedFile.getAbsolutePath());
            }else if(fileUriString != null && fileUriString.startsWith("file:")){
                maybeScaledIamgeFile = scaleImage(context, fileUriString);
            }

            // Attached as a file Uri under local_image_uri, on the same intent object the caller
            // got back.
            if(maybeScaledIamgeFile != null && maybeScaledIamgeFile.exists())
                intent.putExtra("local_image_uri",Uri.fromFile(maybeScaledIamgeFile));

            // Without a PackageManager nothing can be resolved, so the task ends here.
            if(context == null || context.getPackageManager() == null || intent == null) return;

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            final PackageManager pm = context.getPackageManager();
            // Installed applications are fetched once and searched for each matching activity to
            // get its icon and label.
            List<ApplicationInfo> applications = pm.getInstalledApplications(0);
            List<ResolveInfo> sharedActivityInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            final List<ChooserItem> chooserItems = new ArrayList<>();
            final String gartetorPackageName = context.getPackageName();
            // For each resolved activity, the first application with the same package name yields
            // one item and the inner loop stops. Items whose package starts with this app's
            // package name are inserted at index 0, so a resolution order own1, B, own2 gives the
            // list own2, own1, B. With excludeGartetor set, those items are skipped; the prefix
            // test also matches longer package names that begin with the same text.
            for (ResolveInfo resolveInfo: sharedActivityInfos) {
                for (ApplicationInfo applicationInfo: applications) {
                    if(TextUtils.equals(applicationInfo.packageName, resolveInfo.activityInfo.packageName)){
                        ChooserItem item = new ChooserItem();
                        item.icon = applicationInfo.loadIcon(pm);
                        item.appName = applicationInfo.loadLabel(pm);
                        item.packageName = resolveInfo.activityInfo.packageName;
                        item.activity = resolveInfo.activityInfo.name;
                        if(excludeGartetor && item.packageName.startsWith(gartetorPackageName)){
                            continue;
                        }
                        // the app's own activities go first
                        if(item.packageName.startsWith(gartetorPackageName))
                            chooserItems.add(0,item);
                        else chooserItems.add(item);
                        break;
                    }
                }
            }

            // Views must be created on the main thread. Without a handler or a delegate no dialog
            // is built at all.
            if(uiHandler != null) uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(delegater != null){
                        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                        final RecyclerView listView = new RecyclerView(context);
                        listView.setLayoutManager(layoutManager);
                        final ListAdapter adapter = new ListAdapter(chooserItems);
                        listView.setAdapter(adapter);
                        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
                            @Override
                            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                                // The gap is a twentieth of the item's current width on each side,
                                // rounded down. For example, a 96 px wide icon gets 4 px.
                                int space = view.getWidth()/ 20;
                                outRect.set(space,space,space,space);
                            }
                        });

                        AppUtils.isDebuggable(context);
                        final Dialog dialog = AlertDialogUtils.showDialog(context,
                                R.drawable.ic_popup_info,
                                R.drawable.bg_dialog_solid,
                                context.getString(R.string.global_share_chooser_dialog_title), null,
                                listView, null, null,
                                context.getString(R.string.global_button_cancel),null,false);

                        adapter.setItemClickListener(new ListAdapter.OnItemClickListener(){
                            @Override
                            boolean onItemClicked(View view) {
                                // The position comes from the tapped child view, because the
                                // adapter uses one click listener for all items.
                                int pos = listView.getChildAdapterPosition(view);
                                ChooserItem selectedItem = chooserItems.get(pos);
                                onSharedActivitySelected(context, intent, selectedItem);
                                dialog.dismiss();

                                return true;
                            }
                        });

                        // The delegate receives the dialog last, after click handling is in place.
                        delegater.onShareChooserCreated(context, dialog);
                    }
                }
            });
        }

        // Ends the chooser's thread once this single task is done. This line is also reached when
        // the context or intent was missing.
        if(executor != null && !executor.isTerminated() && !executor.isShutdown())
            executor.shutdown();
    }

    /**
     * Every package except one is launched directly as an explicit component, with the prepared
     * intent and all its extras. For that one package, a second dialog lists the entries of a
     * string array, and a tapped row is passed on as a share mode.
     */
    private void onSharedActivitySelected(final Context context, final Intent intent, ChooserItem item) {
        if(!TextUtils.isEmpty(item.packageName) && item.packageName.equals("com.tencent.mm")){
            final ListView listView = new ListView(context);
            listView.setDivider(null);
            final Dialog dialog = AlertDialogUtils.showDialog(context,
                    R.drawable.ic_popup_info,
                    R.drawable.bg_dialog_solid,
                    context.getString(R.string.global_share_chooser_dialog_title), null,
                    listView, null, null,
                    context.getString(R.string.global_button_cancel),null,false);
            Resources resources = context.getResources();
            final String[] wechatShareList = resources.getStringArray(R.array.wechat_share_list);
            listView.setAdapter(new ArrayAdapter<String>(context, R.layout.simple_list_item,wechatShareList){
                @Override
                @NonNull
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    // The tag is reset each time a row is fetched, so a recycled row always
                    // reports its current position.
                    row.setTag(position);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            int pos = (int) v.getTag();
                            // Positions 0 to 2 map to the same number; any other position falls
                            // back to 0, so a fourth row sends 0.
                            int which = 0;
                            switch (pos){
                                case 0:
                                    which = 0;
                                    break;
                                case 1:
                                    which = 1;
                                    break;
                                case 2:
                                    which = 2;
                                    break;
                            }
                            WeChatSigner signer = WeChatSigner.getInstance(context);
                            String productId = intent.getStringExtra("extra_product_id");
                            // Whether extra_product_id is non-empty chooses between the product
                            // share and the general share.
                            if(TextUtils.isEmpty(productId))
                                signer.shareGartetor(context, intent, which);
                            else signer.shareProduct(context, intent, which);

                            dialog.dismiss();
                        }
                    });
                    return row;
                }
            });
        }else {
            // setClassName makes the intent explicit, so only the selected activity receives it.
            intent.setClassName(item.packageName, item.activity);
            context.startActivity(intent);
        }
    }

    /**
     * Writes a scaled copy of the image to a fixed cache file, passing 128 by 128 to the bitmap
     * helper. It returns that file, or null when the helper returns an empty path or the file
     * cannot be created.
     */
    private File scaleImage(Context context, String original){
        File folderFile = GartetorUtils.getAppCacheFolderFile(context);
        File scaledFile =  new File(folderFile.getAbsolutePath() + File.separator + "share_tmp_scaled_img.jpg");
        if(scaledFile.exists())scaledFile.delete();
        try {
            scaledFile.createNewFile();
            String savePath = BitmapUtils.scaleAndSaveImageFile(original, scaledFile.getAbsolutePath(), 128, 128);
            if (!TextUtils.isEmpty(savePath)) {
                return new File(savePath);
            }else return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One icon of the chooser. Icon and label come from the application; package and activity name
     * come from the resolved activity.
     */
    static class ChooserItem {
        Drawable icon;
        CharSequence appName;
        String packageName;
        String activity;
    }


    /**
     * Shows each item as a bare ImageView holding its icon. The adapter itself is the click
     * listener of every view it creates.
     */
    static class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> implements View.OnClickListener{

        private List<ChooserItem> data;
        private OnItemClickListener clickListener;

        public ListAdapter(List<ChooserItem> data) {
            this.data = data;
        }

        class MyViewHolder extends RecyclerView.ViewHolder{
            public MyViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * The default implementation ignores the click and returns false; run overrides it.
         */
        static class OnItemClickListener {
            boolean onItemClicked(View view){
                // do nothing.
                return false;
            }
        }

        void setItemClickListener(OnItemClickListener listener){
            this.clickListener = listener;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Clicks that arrive before a listener is set are ignored.
            if (clickListener != null) clickListener.onItemClicked(v);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView view = new ImageView(parent.getContext());
            MyViewHolder holder = new MyViewHolder(view);
            view.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            ChooserItem item = data.get(position);

            ImageView imageView = (ImageView) holder.itemView;
            imageView.setImageDrawable(item.icon);
        }

        @Override
        public int getItemCount() {
            // Uses the list given at construction, which run fills completely before creating the
            // adapter.
            return data.size();
        }
    }
}
