/*
 * Collects share settings through a Builder, turns them into an ACTION_SEND intent, and hands that
 * intent to a ShareChooserCreator running on the chooser's own single-thread executor. That
 * creator later shows a chooser dialog through the delegate on the main thread. startCreating
 * returns the intent at once, while the background task may still be adding extras to it. The
 * chooser keeps strong references to the context, handler and delegate until destory clears them;
 * the creator holds only weak ones.
 */
package com.milador.musicplayalong.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareChooser {

    private String mimeType, text, imageUriString, subject, idUriString, productId, productDescription, productShareUrl;
    private String[] receiverEmails,ccEmails, bccEmails;
    private boolean excludedGartetor;
    /**
     * One thread per chooser. The creator shuts it down when its run ends, so a chooser supports a
     * single startCreating call; a second execute would be rejected by the executor.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private OnShareChooserCreatedDelegate delegater;
    private Context context;
    /**
     * Bound to the main looper so the creator can build views and the dialog on the UI thread.
     */
    private Handler uiHandler= new Handler(Looper.getMainLooper());

    /**
     * Instances come only from Builder.build.
     */
    private ShareChooser() {
    }

    /**
     * Each extra is added only when its value is non-empty (strings) or non-null (arrays), so
     * unset fields leave no key in the intent.
     */
    public Intent startCreating(){
        final Intent intent = new Intent(Intent.ACTION_SEND);

        // With no MIME type the intent matches any type, which widens the set of activities the
        // creator will list.
        if(TextUtils.isEmpty(mimeType)) intent.setType("*/*");
        else intent.setType(mimeType);

        if(!TextUtils.isEmpty(subject))
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        if(!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // The same text goes in a second time under a custom key, for receivers that read that
            // key.
            intent.putExtra("Kdescription", text);
        }

        if(receiverEmails != null)
            intent.putExtra(Intent.EXTRA_EMAIL, receiverEmails);

        if(ccEmails != null)
            intent.putExtra(Intent.EXTRA_CC, ccEmails);

        if(bccEmails != null)
            intent.putExtra(Intent.EXTRA_BCC, bccEmails);

        if(!TextUtils.isEmpty(imageUriString))
            intent.putExtra("img_uri_string",imageUriString);

        if(!TextUtils.isEmpty(idUriString))
            intent.putExtra("extra_id",idUriString);

        if(!TextUtils.isEmpty(productId))
            intent.putExtra("extra_product_id", productId); // set the product id.

        if(!TextUtils.isEmpty(productDescription))// set the product description
            intent.putExtra("product_description", productDescription);

        if(!TextUtils.isEmpty(productShareUrl)){//set the product share url
            intent.putExtra("product_share_url", productShareUrl);
        }

        // The creator gets this intent itself, not a copy, and keeps it only weakly. The caller
        // must keep the returned intent reachable, or the task may find it gone and skip building
        // the chooser.
        ShareChooserCreator creator = new ShareChooserCreator(context, executor,intent, uiHandler, delegater);
        creator.setExcludeGartetor(excludedGartetor);
        executor.execute(creator);

        return intent;
    }

    /**
     * Dropping these strong references lets the creator's weak references clear, so a task that
     * has not yet read them finds nothing to work with. shutdownNow also attempts to interrupt a
     * running task.
     */
    public void destory() {
        context = null;
        uiHandler = null;
        if(executor != null && !executor.isShutdown() && !executor.isTerminated())
            executor.shutdownNow();
        delegater = null;
    }

    /**
     * Called on the main thread with the dialog returned by the dialog helper, after its item
     * clicks are wired up.
     */
    public interface OnShareChooserCreatedDelegate{
        void onShareChooserCreated(Context context, Dialog dialog);
    }

    /**
     * build() moves values into the chooser and then clears most of its own fields. A Builder
     * reused afterwards starts from nulls, except excludedGartetor and productShareUrl, which keep
     * their values.
     */
    public static final class Builder{
        private String mimeType, text, imageUriString, subject, idUriString, productId, productDescription, productShareUrl;
        private String[] receiverEmails,ccEmails, bccEmails;
        private boolean excludedGartetor;
        private OnShareChooserCreatedDelegate delegater;
        private Context context;

        /**
         * The context can be replaced later through setContext; build passes whichever was set
         * last.
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMimeType(String mimeType){
            this.mimeType = mimeType;
            return this;
        }

        public Builder setExcludedGartetor(boolean excludedGartetor) {
            this.excludedGartetor = excludedGartetor;
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder setBccEmails(String[] bccEmails) {
            this.bccEmails = bccEmails;
            return this;
        }

        public Builder setCcEmails(String[] ccEmails) {
            this.ccEmails = ccEmails;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setDelegater(OnShareChooserCreatedDelegate delegater) {
            this.delegater = delegater;
            return this;
        }

        public Builder setImageUriString(String imageUriString) {
            this.imageUriString = imageUriString;
            return this;
        }

        public Builder setReceiverEmails(String[] receiverEmails) {
            this.receiverEmails = receiverEmails;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * Stores the string sent under the extra_id key; the intent's data URI is left unset.
         */
        public Builder setData(String idUriString) {
            this.idUriString = idUriString;
            return this;
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductDescription(String productDescription) {
            this.productDescription = productDescription;
            return this;
        }

        public Builder setProductShareUrl(String productShareUrl) {
            this.productShareUrl = productShareUrl;
            return this;
        }

        /**
         * Each call creates a separate chooser with its own executor.
         */
        public ShareChooser build(){
            ShareChooser chooser = new ShareChooser();

            chooser.context = context;
            chooser.delegater = delegater;
            chooser.text = text;
            chooser.imageUriString = imageUriString;
            chooser.receiverEmails = receiverEmails;
            chooser.ccEmails = ccEmails;
            chooser.bccEmails = bccEmails;
            chooser.subject = subject;
            chooser.idUriString = idUriString;
            chooser.excludedGartetor = excludedGartetor;
            chooser.mimeType = mimeType;
            chooser.productId = productId;
            chooser.productDescription = productDescription;
            chooser.productShareUrl = productShareUrl;

            context = null;
            delegater = null;
            text = null;
            imageUriString = null;
            receiverEmails = null;
            ccEmails = null;
            bccEmails = null;
            subject = null;
            idUriString = null;
            mimeType = null;
            productId = null;
            productDescription = null;

            return chooser;
        }
    }
}
