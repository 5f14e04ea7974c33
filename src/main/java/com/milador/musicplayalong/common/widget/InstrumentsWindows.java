/*
 * A popup showing a grid of music stores that lets the user switch the current store. Each show
 * call routed through the overridden showAsDropDown or showAtLocation also requests the store list
 * from AppModelManager; GetAllMusicStoresHandler picks out the selected store and replaces the
 * shared data list, which ListAdapter then displays. Binding loads each store's icon from a local
 * file once and keeps the bitmap on the store. Tapping a store either just closes the popup,
 * closes it and reports the new store to the listener, or shows a coming-soon dialog.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class InstrumentsWindows extends PopupWindow {

    public interface OnMusicStoreChangedListener {
        void onMusicStoreChanged(MusicStore store);
    }

    private OnMusicStoreChangedListener storeChangedListener;

    private Context context;

    private RecyclerView listView;

    private List<MusicStore> data = new ArrayList<>();

    private String selectedId;

    private GridLayoutManager listLayoutManager;

    public InstrumentsWindows() {
        super();
    }

    public InstrumentsWindows(View contentView) {
        super(contentView);
    }

    public InstrumentsWindows(int width, int height) {
        super(width, height);
    }

    public InstrumentsWindows(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    public InstrumentsWindows(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    /**
     * Only this constructor builds the grid, with the column count from resources, and keeps the
     * context used for image loading; the other constructors leave listView unset.
     */
    public InstrumentsWindows(Context context) {
        super(context);

        this.context = context;

        listView = new RecyclerView(context);
        listView.setBackgroundColor(ContextCompat.getColor(context, R.color.g6));
        int span = context.getResources().getInteger(R.integer.instrument_list_column_count);
        listLayoutManager = new GridLayoutManager(context,span,GridLayoutManager.VERTICAL,false);
        listView.setLayoutManager(listLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());

        listView.setAdapter(new ListAdapter());
        int padding = context.getResources().getDimensionPixelSize(R.dimen.instrument_select_item_padding);
        listView.setPadding(padding,padding,padding,padding);
        setContentView(listView);
        setBackgroundDrawable(null);
    }

    /**
     * Sizes the popup to the parent and places it at the parent's position in its window, so it
     * covers the parent exactly. Example: a 1080 by 600 parent at window position (0, 200) gives a
     * 1080 by 600 popup at (0, 200).
     */
    public void showOnTop(View parent) {
        this.setWidth(parent.getWidth());
        this.setHeight(parent.getHeight());

        int[] xy = new int[2];
        parent.getLocationInWindow(xy);
        int x = xy[0];
        int y = xy[1];

        if (!(this instanceof PopupWindow)) {
            showAtLocation(parent,Gravity.NO_GRAVITY,x,y);
        } else {
            VdsAgent.showAtLocation(this, parent, Gravity.NO_GRAVITY, x, y);
        }
    }

    public void setOnMusicStoreChangedListener(OnMusicStoreChangedListener storeChangedListener) {
        this.storeChangedListener = storeChangedListener;
    }

    /**
     * Each show override loads the stores after the window is shown, so the grid fills in once the
     * handler gets a result.
     */
    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        loadAllSystemMusicStores(anchor.getContext().getApplicationContext());
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        loadAllSystemMusicStores(anchor.getContext().getApplicationContext());
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        loadAllSystemMusicStores(anchor.getContext().getApplicationContext());
    }

    @Override
    public void showAtLocation(View anchor, int gravity, int x, int y) {
        super.showAtLocation(anchor, gravity, x, y);
        loadAllSystemMusicStores(anchor.getContext().getApplicationContext());
    }

    private void loadAllSystemMusicStores(Context context) {
        AppModelManager.shared().getMusicStroes(
                new GetAllMusicStoresHandler()
        );
    }

    /**
     * Replaces the list reference itself, which the adapter reads on every call, then refreshes
     * all items.
     */
    private void onLoadedAllSystemMusicStore(List<MusicStore> stores, String selectedId) {
        data = stores;
        listView.getAdapter().notifyDataSetChanged();
        this.selectedId = selectedId;
    }

    private class GetAllMusicStoresHandler extends GartetorAPIResultHandlerV3<List<MusicStore>> {

        @Override
        protected void postResult(String msg, List<MusicStore> musicStores) {
            if (musicStores != null) {
                String selectedID = "";
                for (MusicStore store : musicStores) {
                    if (store != null && store.isSelected()) {
                        selectedID = store.getId();
                        break;
                    }
                }

                onLoadedAllSystemMusicStore(musicStores, selectedID);
            }
        }
    }

    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder>
            implements View.OnClickListener {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.square_item_view_dark, parent, false);
            MyViewHolder holder = new MyViewHolder(view, viewType);
            holder.button.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            // The holder remembers the store id; the button's tag set below carries the store
            // itself for onClick.
            holder.id = data.get(position).getId();
            holder.text.setText(data.get(position).getName());
            // With no bitmap cached on the store, its image is loaded from a local file, using the
            // selected-state file for the selected store; the loaded bitmap is kept on the store
            // and the item refreshed, so the next bind takes the else branch and shows it.
            if (data.get(position).getImageBitmap() == null) {
                final MusicStore store = data.get(position);
                String url;
                if (data.get(position).isSelected()) {
                    url = "file://" + data.get(position).getSelectedFileUrl();
                } else {
                    url = "file://" + data.get(position).getFileUrl();
                }
                ImageLoaderManager.getInstance(context).loadImage(url, new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        store.setImageBitmap(loadedImage);
                        // A cached image answers during the bind itself, when the list may not be
                        // changed, so the change is posted.
                        holder.itemView.post(() -> notifyItemChanged(data.indexOf(store)));
                    }
                });
            } else {
                holder.image.setImageBitmap(data.get(position).getImageBitmap());
            }
            holder.button.setTag(data.get(position));
            // The button's selected state is set from the store's flag on every bind, since
            // holders are reused across stores.
            if (data.get(position).isSelected()) {
                holder.button.setSelected(true);
            } else {
                holder.button.setSelected(false);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public int getItemViewType(int position) {
            // One layout serves all items, so the view type is constant.
            return 0;
        }

        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            // Only the item button gets this listener, so its id is the one case handled.
            switch (view.getId()) {
                case R.id.item_button:{
                    MusicStore store = (MusicStore) view.getTag();
                    // Tapping the current store only closes the popup; an enabled other store
                    // closes it and is passed to the listener, and a disabled one keeps the popup
                    // open and shows a coming-soon notice with a confirm button.
                    if (store.isSelected()) {
                        InstrumentsWindows.this.dismiss();
                        return;
                    }

                    if (store.isEnabled()) {
                        InstrumentsWindows.this.dismiss();
                        storeChangedListener.onMusicStoreChanged(store);
                    } else {
                        AlertDialogUtils.showDialog(view.getContext(),
                                R.drawable.ic_popup_info, R.drawable.bg_dialog_solid,
                                view.getContext().getString(R.string.store_coming_soon), null,
                                null, null, null,
                                view.getContext().getString(R.string.global_button_confirm),
                                null,
                                true);
                    }

                    break;
                }
            }
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public String id;

            public View button;
            public ImageView image;
            public TextView text;

            public MyViewHolder(View view, int viewType) {
                super(view);
                button = view.findViewById(R.id.item_button);
                image = (ImageView) view.findViewById(R.id.item_image);
                text = (TextView) view.findViewById(R.id.item_text);
            }
        }
    }
}
