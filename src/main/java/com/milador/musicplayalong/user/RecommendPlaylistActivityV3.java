/*
 * Lists playlists that others have shared with the user and lets the user open, share or remove
 * each one. On the first resume without data, an asynchronous fetch starts and a progress dialog
 * shows. The result's packs are flattened into one playlist list, which replaces data, refreshes
 * the adapter and the title or empty image, and then closes the progress. ListAdapter binds each
 * playlist to a row, loads the sharer's avatar lazily and caches it on the playlist. The action
 * button opens a popup menu whose chosen item acts on the playlist remembered when the menu
 * opened, and a removal goes through the same flatten-and-reload path.
 */
package com.milador.musicplayalong.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.milador.lib.ui.MiladorActivity;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.PackedSharePlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.PlaylistUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.widget.MyProductItemDecoration;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class RecommendPlaylistActivityV3 extends MiladorActivity {

    private TextView title;
    private View emptyBackgroundImage;

    /**
     * Null until the first load returns; null triggers loading in onResume, while an empty list
     * shows the empty image.
     */
    private List<Playlist> data;
    private ListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper.getGartetorActionBar(this, this.activityHelper, getString(R.string.recommend_actionbar_title), true, null);
        this.setContentView(R.layout.recommend_playlist_layout_v3);

        this.title = (TextView) this.findViewById(R.id.title);
        this.emptyBackgroundImage = this.findViewById(R.id.empty_background_image);

        final RecyclerView listView = (RecyclerView) this.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listView.addItemDecoration(new MyProductItemDecoration(this));

        this.adapter = new ListAdapter();
        // Stable ids come from getItemId, which hashes each playlist's shared id.
        this.adapter.setHasStableIds(true);
        listView.setAdapter(this.adapter);

        AppUtils.isDebuggable(this.getApplicationContext());

        // Data is still null here, so the screen starts in its empty state until the load
        // finishes.
        this.updateViews();
    }

    @Override
    protected void onDestroy() {
        // Runs before super so the shared playlist products cached by the manager are dropped
        // along with this screen.
        AppModelManager.shared().clearSharedPlaylistProducts();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once any list, even an empty one, has been stored, coming back to this screen does not
        // fetch again.
        if (null == this.data) {
            this.loadData();
            // The dialog is handed to the activity so that onDataLoaded's closeProgress can
            // dismiss it.
            this.handleProgress(null, GartetorUtils.showProgressDialog(this, R.layout.progressbar, null));
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void updateViews() {
        if (this.data == null || this.data.size() == 0) {
            this.title.setVisibility(View.GONE);
            this.emptyBackgroundImage.setVisibility(View.VISIBLE);
            return;
        }
        this.title.setVisibility(View.VISIBLE);
        this.emptyBackgroundImage.setVisibility(View.GONE);
        this.title.setText(this.getString(R.string.recommend_title, this.data.size()));
    }

    private void loadData() {
        AppModelManager.shared().asyncFetchSharedPlaylists().subscribe(new RxUtils.ResponseSubscriber<List<PackedSharePlaylist>>(this) {
            @Override
            public void onResponseNext(List<PackedSharePlaylist> data) {
                // Two packs holding 2 and 3 playlists give 5 rows in pack order; null packs are
                // skipped, and a null or empty response gives an empty list, so the empty image
                // replaces the old rows.
                List<Playlist> playlists = new ArrayList<>();
                if (data != null && !data.isEmpty()) {
                    for (PackedSharePlaylist p : data) {
                        if (p != null) {
                            playlists.addAll(p.getPlaylists());
                        }
                    }
                }
                onDataLoaded(playlists);
            }
        });
    }

    /**
     * The adapter is notified before the title is updated, and the progress is closed last, after
     * the list already shows the new data.
     */
    private void onDataLoaded(List<Playlist> data) {
        this.data = data;
        this.adapter.notifyDataSetChanged();
        this.updateViews();
        this.closeProgress();
    }

    /**
     * Reads the activity's data list directly instead of keeping its own copy, so each assignment
     * to data must be followed by a notify call.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView headImage;
            public TextView title;
            public TextView message1;
            public TextView message2;
            public View actionButton;

            public MyViewHolder(View itemView, int listItemViewType) {
                super(itemView);
                this.headImage = (ImageView) itemView.findViewById(R.id.head_image);
                this.title = (TextView) itemView.findViewById(R.id.title);
                this.message1 = (TextView) itemView.findViewById(R.id.message1);
                this.message2 = (TextView) itemView.findViewById(R.id.message2);
                this.actionButton = itemView.findViewById(R.id.action_button);
            }
        }

        /**
         * The playlist whose popup was opened most recently; onMenuItemClick acts on it, and it
         * stays set after the menu closes.
         */
        private Playlist actionTarget;

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recommend_list_item, parent, false);
            // Row and action button share this adapter as listener; onClick tells them apart by
            // view id and takes the playlist from the tag set during binding.
            view.setOnClickListener(this);

            final MyViewHolder viewHolder = new MyViewHolder(view, viewType);
            viewHolder.actionButton.setOnClickListener(this);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Data is non-null here because getItemCount returns 0 while it is null, so no row is
            // bound before loading.
            final Playlist loadingPlaylist = RecommendPlaylistActivityV3.this.data.get(position);

            holder.title.setText(loadingPlaylist.getName());
            final List<PlaylistProductTable> playlistProducts = loadingPlaylist.getPlaylistProducts();
            // The product count falls back to 0 when the playlist has no product list.
            holder.message1.setText(RecommendPlaylistActivityV3.this.getString(R.string.recommend_item_message,
                    (playlistProducts != null ? playlistProducts.size() : 0), loadingPlaylist.getSharedByUserName()));
            holder.message2.setText(loadingPlaylist.getSharedDateTime());

            // Tags are reset on each bind, so a recycled view always points at the playlist it now
            // shows.
            holder.actionButton.setTag(loadingPlaylist);
            holder.itemView.setTag(loadingPlaylist);

            // Setting the cached bitmap, or null, also clears an avatar left over from the row
            // this holder showed before.
            holder.headImage.setImageBitmap(loadingPlaylist.getUserAvatarBitmap());
            if (loadingPlaylist.getUserAvatarBitmap() == null) {
                // The request is not tied to an ImageView, so a late result goes to the playlist
                // and never lands on a recycled view showing another row.
                ImageLoaderManager.getInstance(RecommendPlaylistActivityV3.this)
                        .displayImage(loadingPlaylist.getSharedByUserAvatar(), new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP) {
                            @Override
                            public boolean setImageBitmap(Bitmap bitmap) {
                                // Cache the cropped avatar on the playlist and redraw that row by
                                // its current position. The holder that requested the image may
                                // have been rebound by now. A cached avatar answers during the bind
                                // itself, when the list may not be changed, so the change is posted.
                                loadingPlaylist.setUserAvatarBitmap(BitmapUtils.getCroppedBitmapV3(bitmap, 0, 0));
                                holder.itemView.post(() -> ListAdapter.this.notifyItemChanged(RecommendPlaylistActivityV3.this.data.indexOf(loadingPlaylist)));
                                return true;
                            }
                        });
            }
        }

        @Override
        public int getItemCount() {
            return RecommendPlaylistActivityV3.this.data != null ? RecommendPlaylistActivityV3.this.data.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // The id follows the shared id, so a row keeps its id across reloads while its shared
            // id stays the same.
            return RecommendPlaylistActivityV3.this.data.get(position).getSharedId().hashCode();
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            final Playlist tag = (Playlist) v.getTag();
            switch (v.getId()) {
                case R.id.recommend_list_item:
                    final Intent intent = PlaylistUtils.gotoSharedPlaylistProducts(RecommendPlaylistActivityV3.this, tag.getSharedId(), tag.getId(), tag.getName());
                    RecommendPlaylistActivityV3.this.startActivity(intent);
                    break;
                case R.id.action_button:
                    final PopupMenu pop = new PopupMenu(RecommendPlaylistActivityV3.this, v);
                    // Samsung devices get their own menu resource; both paths route clicks through
                    // onMenuItemClick.
                    if(AppUtils.isSamsung()){
                        pop.getMenuInflater().inflate(R.menu.recommend_list_action_samsung_menu, pop.getMenu());
                    }else{
                        pop.getMenuInflater().inflate(R.menu.recommend_list_action_menu, pop.getMenu());
                    }
                    // Force the popup menu to show item icons via the hidden MenuPopupHelper API
                    try {
                        Field field = pop.getClass().getDeclaredField("mPopup");
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(pop);
                        Class<?> cl = Class.forName("com.android.internal.view.menu.MenuPopupHelper");
                        Method setForceIcons = cl.getDeclaredMethod("setForceShowIcon", boolean.class);
                        setForceIcons.setAccessible(true);
                        setForceIcons.invoke(menuPopupHelper, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pop.setOnMenuItemClickListener(this);
                    VdsAgent.showPopupMenu(pop);
                    // Set when the menu opens; item clicks can only come later, so the target is
                    // in place by then.
                    this.actionTarget = tag;
                    break;
            }
        }

        @Override
        @Instrumented
        public boolean onMenuItemClick(MenuItem item) {
            VdsAgent.onMenuItemClick(this, item);
            // Null only if no popup has been opened yet; the click is then reported as unhandled.
            if (this.actionTarget == null) {
                VdsAgent.handleClickResult(Boolean.valueOf(false));
                return false;
            }
            final int itemId = item.getItemId();
            switch (itemId) {
                case R.id.share:
                    final Intent intent = PlaylistUtils.shareSharedPlaylist(RecommendPlaylistActivityV3.this, this.actionTarget);
                    RecommendPlaylistActivityV3.this.startActivity(intent);
                    break;
                case R.id.delete:
                    // The list returned after removal goes through onDataLoaded, so rows, title
                    // and empty state all reflect the deletion.
                    PlaylistUtils.removeSharedPlaylist(RecommendPlaylistActivityV3.this, this.actionTarget,
                            new RxUtils.ResponseSubscriber<List<PackedSharePlaylist>>(RecommendPlaylistActivityV3.this) {
                        @Override
                        public void onResponseNext(List<PackedSharePlaylist> data) {
                            List<Playlist> playlists = new ArrayList<>();
                            if (data != null && !data.isEmpty()) {
                                for (PackedSharePlaylist p : data) {
                                    if (p != null) {
                                        playlists.addAll(p.getPlaylists());
                                    }
                                }
                            }
                            onDataLoaded(playlists);
                        }
                    });
                    break;
            }
            // Any item, including one matched by neither case, is reported as handled.
            VdsAgent.handleClickResult(Boolean.valueOf(true));
            return true;
        }
    }
}
