/*
 * Shows one photo whose address comes from the url query parameter of the launching Uri, and lets
 * the user set it as their avatar or delete it when the Uri carries no user_id. onCreate reads the
 * parameters, starts the image load behind a progress dialog and decides whether the buttons are
 * shown. A button click sends the img_id value to AppModelManager. A delivered response ends the
 * screen with RESULT_OK.
 */
package com.milador.musicplayalong.user;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorImage;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class PhotoViewerActivity extends GartetorActivity implements View.OnClickListener {
    /**
     * Query parameter names read from the data Uri of the launching Intent.
     */
    private static final String KEY_URL = "url";
    private static final String KEY_AVATAR_ID = "img_id";
    private static final String KEY_USER_ID = "user_id";

    private ImageView imageView;
    private String url;
    private String avatarId;
    /**
     * True only when a data Uri is present and its user_id parameter is missing or empty; this
     * decides whether the set and delete buttons are visible.
     */
    private boolean editable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no data Uri, url and avatarId stay null and editable stays false, so the photo is
        // not loaded and the button area is hidden.
        Uri uri = getIntent().getData();
        if (null != uri) {
            url = uri.getQueryParameter(KEY_URL);
            avatarId = uri.getQueryParameter(KEY_AVATAR_ID);
            String userId = uri.getQueryParameter(KEY_USER_ID);
            // For example, a Uri carrying url and img_id but no user_id makes the photo editable,
            // while any non-empty user_id makes it read-only.
            if (TextUtils.isEmpty(userId)) {
                editable = true;
            } else {
                editable = false;
            }
        }

        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.photo_viewer_actionbar_title), true, null);
        setContentView(R.layout.photo_viewer_layout_v3);
        findViewById(R.id.delete_button).setOnClickListener(this);
        findViewById(R.id.set_head_shot_button).setOnClickListener(this);
        imageView = (ImageView) findViewById(R.id.image_view);

        imageView.setImageResource(R.drawable.img_default_loading);
        // The dialog is opened before displayImage so that every path below (bitmap set,
        // completion, failure) can close it.
        handleProgress((MusicPlayAlongTask) null, GartetorUtils.showProgressDialog(PhotoViewerActivity.this, R.layout.progressbar, null));
        ImageLoaderManager.getInstance(this).displayImage(url, new ImageViewAware(imageView) {
            @Override
            protected void setImageBitmapInto(Bitmap bitmap, View view) {
                super.setImageBitmapInto(bitmap, view);
                // The progress dialog stays up until a bitmap is delivered into the view, or the
                // load ends without one (below).
                closeProgress();
            }
        }, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A missing url completes at once, with no bitmap.
                closeProgress();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                closeProgress();
            }
        });

        // Runs after the load is started; the buttons depend only on the Uri, not on whether the
        // image loads.
        findViewById(R.id.button_area).setVisibility(isEditable() ? View.VISIBLE : View.GONE);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.delete_button:
                toDeleteAvatar(avatarId);
                break;

            case R.id.set_head_shot_button:
                toSetAvatar(avatarId);
                break;
        }
    }

    private boolean isEditable() {
        return editable;
    }

    /**
     * A null or empty id sends no request and leaves the screen open; only a response delivered to
     * onResponseNext closes it.
     */
    private void toSetAvatar(String id) {
        if (!TextUtils.isEmpty(id)) {
            subscribe(AppModelManager.shared().setUserAvatar(id), new RxUtils.ResponseSubscriber<List<GartetorImage>>(this) {
                @Override
                public void onResponseNext(List<GartetorImage> response) {
                    onAccessingSuccess();
                }
            });
        }
    }

    /**
     * Same flow as toSetAvatar but calls deleteUserAvatar; the returned image list is not used.
     */
    private void toDeleteAvatar(String id) {
        if (!TextUtils.isEmpty(id)) {
            subscribe(AppModelManager.shared().deleteUserAvatar(id), new RxUtils.ResponseSubscriber<List<GartetorImage>>(this) {
                @Override
                public void onResponseNext(List<GartetorImage> response) {
                    onAccessingSuccess();
                }
            });
        }
    }

    private void onAccessingSuccess() {
        // Both set and delete end with RESULT_OK, so the caller cannot tell from the result
        // code which action ran.
        setResult(RESULT_OK);
        finish();
    }
}
