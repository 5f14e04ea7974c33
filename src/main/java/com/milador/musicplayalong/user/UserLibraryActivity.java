/*
 * Shows a grid of one user's photos and, for the viewer's own library, lets them add photos from
 * the camera or gallery. onCreate reads the user id from the last segment of the intent's URI; an
 * empty id or the "user_library" segment means the viewer's own library, which is editable. The
 * grid is fetched again on every resume and swapped into the adapter, which puts an add cell first
 * while the library is editable and holds fewer than 9 photos. Camera and gallery results reach
 * onActivityResult, which passes the image URI to onCapturedPhoto; that runs an upload task
 * through AsyncFileManager and, on success, reloads the grid on the main thread if the activity is
 * still resumed.
 */
package com.milador.musicplayalong.user;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.milador.lib.model.api.FileUploadListener;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorImage;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.file.AsyncFileManager;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserLibraryActivity extends GartetorActivity {
    /**
     * True between onResume and onPause; onPhotoUploaded checks it so that an upload finishing in
     * the background does not reload the grid.
     */
    private boolean resumed;

    /**
     * Set only when the intent carries a URI; with no URI it stays false, so the grid is read-only
     * and the add cell never shows.
     */
    private boolean editable;

    /**
     * Replaced as a whole by each fetch, and read directly by the adapter; it starts empty so item
     * counts work before the first load.
     */
    private List<GartetorImage> data = new ArrayList<>();

    private ListAdapter adapter;


    /**
     * The most recent upload task; the upload listener closes its progress on success or failure,
     * and each new capture overwrites it.
     */
    private ModelApi currentApi;

    /**
     * Null means the viewer's own library; it is passed as is to the avatar fetch and the photo
     * viewer.
     */
    private String userId;
    /**
     * Overwritten in onCreate by the column count from resources before the grid layout is built.
     */
    private int LIST_COLUMN_NUMBER = 1;

    /**
     * Both files sit in the app cache folder: the camera writes into the temporary file, and the
     * other path is the output handed to avatar processing.
     */
    private static final String PHOTO_FILE_NAME = "MY_IMAGE.jpg";
    private static final String TEMP_PHOTO_FILE_NAME = "MY_IMAGE_TMP.jpg";

    /**
     * Request codes for the picker, camera and permission flows; the photo viewer uses the literal
     * 1 instead.
     */
    private static final int REQUEST_CODE_GALLERY = 10002;
    private static final int REQUEST_CODE_CAMERA = 10003;
    private static final int PERMISSION_REQUEST_CAMERA = 10005;
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 10006;

    private String photoFilePath;
    private String photoTmpFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri routeUri = getIntent().getData();

        if (null != routeUri) {
            userId = routeUri.getLastPathSegment();
            // A URI ending in "user_library" clears the id, so it counts as the viewer's own
            // library; a URI ending in "abc" keeps "abc" and makes the grid read-only.
            if (null != userId && userId.equals("user_library")) {
                userId = null;
            }

            if (!TextUtils.isEmpty(userId)) {
                editable = false;
            } else {
                editable = true;
            }
        }

        // Runs before any camera intent is built, because the camera is handed a file path from
        // the cache folder.
        initPhotoError();

        File appCacheFolder = GartetorUtils.getAppCacheFolderFile(getApplicationContext());

        File tmp = new File(appCacheFolder.getAbsolutePath() + File.separator + TEMP_PHOTO_FILE_NAME);
        photoTmpFilePath = tmp.getAbsolutePath();

        File photoFile = new File(appCacheFolder.getAbsolutePath() + File.separator + PHOTO_FILE_NAME);
        photoFilePath = photoFile.getAbsolutePath();

        ActionBarHelper.getGartetorActionBar(UserLibraryActivity.this, activityHelper, getString(R.string.user_library_actionbar_title), true, null);
        setContentView(R.layout.user_library_layout_v3);

        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);


        // The column count comes from resources, so it can differ by screen configuration.
        LIST_COLUMN_NUMBER = getResources().getInteger(R.integer.category_list_column_count);
        GridLayoutManager layoutManager = new GridLayoutManager(this, LIST_COLUMN_NUMBER, GridLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        AppUtils.isDebuggable(getApplicationContext());


        // Must be found before onResume, because loadPhotoList ends in updateViews, which shows or
        // hides this view.
        emptyBackground = findViewById(R.id.empty_background_image);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Reloading on every resume makes the grid show changes made in the photo viewer or by an
        // upload.
        loadPhotoList();
    }

    private View emptyBackground;

    // Replaces the VM policy so file:// URIs can be handed to the camera app
    private void initPhotoError() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, including a cancelled camera or picker, goes straight to the
        // superclass.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_GALLERY:
                    if (data != null) {
                        Uri uri = data.getData();
                        onCapturedPhoto(uri);
                    }
                    break;
                case REQUEST_CODE_CAMERA:
                    // The camera returns no data URI, so the photo is read from the temporary path
                    // that was given to takeAPicture.
                    Uri uri = Uri.fromFile(new File(photoTmpFilePath));
                    onCapturedPhoto(uri);
                    break;
                // Result of the photo viewer started with code 1, passed on to whoever started
                // this activity.
                case 1:
                    setResult(resultCode, data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stays null when permission was denied or the code is not one of this activity's, and
        // then nothing is launched.
        Intent intent = null;
        int resultCode = 0;
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA: {
                // grantResults is empty when the request was interrupted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The camera writes into the temporary path, and its result comes back under
                    // REQUEST_CODE_CAMERA.
                    intent = GartetorUtils.takeAPicture(this, photoTmpFilePath);
                    resultCode = REQUEST_CODE_CAMERA;
                }
                break;
            }
            case PERMISSION_REQUEST_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    intent = GartetorUtils.pickAPicture();
                    resultCode = REQUEST_CODE_GALLERY;
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        if (intent != null) {
            startActivityForResult(intent, resultCode);
        }
    }

    private boolean isEditable() {
        return editable;
    }

    @Override
    public void onBackPressed() {
        // Marks the result as cancelled before the activity finishes.
        onStopPicking();
        super.onBackPressed();
    }

    private void loadPhotoList() {
        // Fetches the avatars for userId (null for the own library) and hands the list to
        // onLoadedPhotoList.
        subscribe(AppModelManager.shared().asyncFetchUserAvatars(userId),
                new RxUtils.ResponseSubscriber<List<GartetorImage>>(this) {
                    @Override
                    public void onResponseNext(List<GartetorImage> images) {
                        onLoadedPhotoList(images);
                    }
                });

    }

    private void onStopPicking() {
        setResult(RESULT_CANCELED);
    }

    private void onLoadedPhotoList(List<GartetorImage> list) {
        // The list reference is replaced, then the whole adapter is redrawn, and then the empty
        // background is updated from the new count.
        data = list;
        adapter.notifyDataSetChanged();
        updateViews();
    }

    private void updateViews() {
        // The count includes the add cell, so an editable library with 0 photos has count 1 and
        // keeps the background hidden; only a read-only library with no photos shows it.
        if (adapter.getItemCount() == 0) {
            emptyBackground.setVisibility(View.VISIBLE);
        } else {
            emptyBackground.setVisibility(View.GONE);
        }
    }


    private void onCapturedPhoto(Uri uri) {
        // A gallery result may carry no URI, and then nothing is uploaded.
        if (uri == null) {
            return;
        }
        ModelApi.ModelApiBuilder builder = modelApiBuilder();

        builder.setPostResultListener(new ModelApi.PostResultListener() {
            @Override
            public boolean postResult(ModelApi modelApi, String s, Object o) {
                return true;
            }
        });

        currentApi = builder.create();
        // A final copy, so the anonymous task below can read the URI.
        final Uri fileUri = uri;
        currentApi.start(new TaskRunner() {
            @Override
            public void run(ModelApi modelApi, TaskResultListener taskResultListener) {
                // Only success and failure act; each closes the progress of the current task.
                FileUploadListener<PackedData<GartetorImage>> processor = new FileUploadListener<PackedData<GartetorImage>>() {
                    @Override
                    public void beforeUpload(File file, String url) {
                    }

                    @Override
                    public void onStart(File file, long totalSize, int position) {
                    }

                    @Override
                    public void onTransfer(long currentSize, long totalSize) {
                    }

                    @Override
                    public void onSuccess(File file, long totalSize, PackedData<GartetorImage> data) {
                        if (null != currentApi) {
                            currentApi.closeProgress();
                        }
                        // The grid reloads only when the response holds an image.
                        if (data != null && data.getData() != null) {
                            onPhotoUploaded(data.getData());
                        }
                    }

                    @Override
                    public void onFail(File file, long totalSize, Throwable error) {
                        if (null != currentApi) {
                            currentApi.closeProgress();
                        }
                    }
                };

                // AsyncFileManager processes the image at fileUri into photoFilePath and uploads
                // it, reporting to processor; the value it returns goes to showProgress.
                modelApi.showProgress(AsyncFileManager.shared().onProcessCapturedAvatar(fileUri, photoFilePath, processor));
            }
        });
    }

    private void onPhotoUploaded(GartetorImage image) {
        // Posted to the main handler, so the reload and adapter updates run on the UI thread.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // While paused the reload is skipped, since onResume reloads anyway.
                if (!resumed) {
                    return;
                }
                loadPhotoList();
            }
        });

    }

    private void viewPhoto(GartetorImage image) {
        Intent intent = UserUtils.openPhotoViewer(this, image, userId);
        // Request code 1 makes onActivityResult pass the viewer's result on to the caller.
        startActivityForResult(intent, 1);
    }

    private void onLoadPhotoListFailure(int code, String error) {

    }

    /**
     * With the add cell present, adapter position 0 is the add cell and position p shows data[p -
     * 1]; without it, positions map to data directly.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder>
            implements View.OnClickListener {
        public static final int VIEW_TYPE_NORMAL = 0x02;
        public static final int VIEW_TYPE_HEADER = 0x01;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            int type;
            ImageView image;

            public MyViewHolder(View view, int type) {
                super(view);
                this.type = type;
                // Only photo cells have an image view; for the add cell the image stays null.
                if (type == VIEW_TYPE_NORMAL)
                    image = (ImageView) view.findViewById(R.id.image);
            }

        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Photo cells carry their GartetorImage as the tag set in onBindViewHolder, so only
            // they open the viewer.
            if (v.getTag() instanceof GartetorImage) {
                GartetorImage image = (GartetorImage) v.getTag();
                viewPhoto(image);
            }
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null for a view type other than the two below; getItemViewType never returns
            // another.
            MyViewHolder holder = null;
            // create a new view
            View v;
            LayoutInflater inflater= LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case VIEW_TYPE_NORMAL:
                    v = inflater.inflate(R.layout.user_library_item, parent, false);
                    v.setOnClickListener(this);
                    holder = new MyViewHolder(v, viewType);
                    break;
                case VIEW_TYPE_HEADER:
                    v = inflater.inflate(R.layout.user_library_add_item, parent, false);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View view) {
                               VdsAgent.onClick(this,view);
                            RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
                            // The add cell, always at position 0, is the anchor for the picture
                            // menu.
                            View headerView = listView.getLayoutManager().findViewByPosition(0);
                            UserUtils.showPictureMenu(UserLibraryActivity.this,photoTmpFilePath,headerView);
                        }
                    });
                    holder = new MyViewHolder(v, viewType);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            if (holder.type == VIEW_TYPE_NORMAL) {
                // With the add cell, position 1 maps to data index 0; without it, position 1 maps
                // to index 1.
                final int index = hasAddButton() ? position - 1 : position;
                final GartetorImage downloadingImage;
                downloadingImage = data.get(index);
                // The loaded bitmap is kept on the GartetorImage, so a rebind shows it without
                // loading again. A placeholder shows until then.
                if (downloadingImage.getBitmap() ==null){
                    holder.image.setImageResource(R.drawable.img_default_loading);
                    ImageLoaderManager.getInstance(UserLibraryActivity.this).loadImage(downloadingImage.getImageUrl(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            downloadingImage.setBitmap(loadedImage);
                            // The position is worked out again from the current list when loading
                            // ends, not taken from the bind, because the list may have been
                            // replaced meanwhile.
                            final int itemPosition = hasAddButton() ? data.indexOf(downloadingImage) + 1 : data.indexOf(downloadingImage);
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyItemChanged(itemPosition);
                                }
                            });

                        }
                    });
                }else {
                    holder.image.setImageBitmap(downloadingImage.getBitmap());
                }

                // Read back in onClick to open the viewer for this image.
                holder.itemView.setTag(downloadingImage);
            }
        }


        @Override
        public int getItemCount() {
            // One more than the photo count while the add cell shows, for example 8 photos give 9
            // items.
            return hasAddButton() ? data.size() + 1 : data.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (hasAddButton() && position == 0) {
                return VIEW_TYPE_HEADER;
            } else {
                return VIEW_TYPE_NORMAL;
            }
        }

        private boolean hasAddButton() {
            // With 9 or more photos, or a read-only library, the grid holds only photos.
            return isEditable() && data.size() < 9;
        }

    }
}
