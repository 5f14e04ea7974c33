/*
 * Shows one user's friends as a vertical list of rows with avatar, nickname, motto and view count.
 * The user id comes from the launching intent, and onResume keeps fetching until one fetch
 * succeeds. A success replaces the list and refreshes the views, while API errors record a code
 * that updateViews turns into an empty-state hint. Avatars load asynchronously and are cached as
 * cropped bitmaps on each GartetorUser. Tapping a row opens that friend's user home.
 */
package com.milador.musicplayalong.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appwidget.GartetorFragment;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.widget.SpaceItemDecoration;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class UserFriendsFragmentV3 extends GartetorFragment {
    private String userId;
    private List<GartetorUser> data = new ArrayList<>();
    private ListViewAdapter adapter;
    /**
     * Set only by a successful fetch; until then every onResume fetches again, including after an
     * error.
     */
    private boolean dataLoaded;

    /**
     * Last API error code, 0 after a success; updateViews reads it only when the list is empty.
     */
    private int errorCode;

    private TextView emptyBackground;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The user id is the last path segment of the intent's data URI; the intent must carry a
        // data URI.
        userId = getActivity().getIntent().getData().getLastPathSegment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.user_friends_layout_v3, container, false);

        RecyclerView recyclerView = root.findViewById(R.id.list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext(), LinearLayoutManager.VERTICAL, false));
        // Only the bottom edge is set, so the decoration adds spacing below each row and none on
        // other sides.
        Rect rect = new Rect(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.aja_friend_list_padding));
        recyclerView.addItemDecoration(new SpaceItemDecoration(rect));

        adapter = new ListViewAdapter();
        recyclerView.setAdapter(adapter);

        AppUtils.isDebuggable(getContext());

        emptyBackground = root.findViewById(R.id.empty_background_image);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (dataLoaded) {
            return;
        }

        loadUserFriends(userId);
    }

    private void loadUserFriends(String userId) {
        // A null or empty id means no request is made and the list stays empty.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        AppModelManager.shared().asyncFetchUserFriends(userId)
                .subscribe(new RxUtils.ResponseSubscriber<List<GartetorUser>>(getContext(), true) {
            @Override
            public void onResponseNext(List<GartetorUser> data) {
                onLoadedUserFriends(data);
            }
        });
    }

    /**
     * An empty result with code 0 leaves the hint's visibility as it was, since updateViews has no
     * case for 0.
     */
    private void onLoadedUserFriends(List<GartetorUser> friends) {
        dataLoaded = true;
        data = friends;
        errorCode = 0;
        adapter.notifyDataSetChanged();
        updateViews();
    }

    @Override
    protected void onModelApiException(ModelApi api, int errorCode, String exception) {
        // Both overloads do the same thing: record the code, then update the empty-state hint.
        this.errorCode = errorCode;
        updateViews();
    }

    @Override
    protected void onModelApiException(ModelApi api, int errorCode, String exception, List<PackedData.ExceptionPair> paired) {
        this.errorCode = errorCode;
        updateViews();
    }

    /**
     * Only the two listed codes show a hint when the list is empty; any other code leaves it as it
     * was, and a non-empty list hides it.
     */
    private void updateViews() {
        int count = adapter.getItemCount();
        if (count == 0) {
            switch (errorCode) {
                // not a friend of the user
                case 20000088:
                    emptyBackground.setVisibility(View.VISIBLE);
                    emptyBackground.setText(R.string.user_home_friend_not_friend_background_hint);
                    break;

                // no permission to view the user's friends
                case 20000089:
                    emptyBackground.setVisibility(View.VISIBLE);
                    emptyBackground.setText(R.string.user_home_friend_no_permission_background_hint);
                    break;
            }
        } else {
            emptyBackground.setVisibility(View.GONE);
        }
    }



    private class ListViewAdapter extends RecyclerView.Adapter<ListViewAdapter.MyViewHolder> implements View.OnClickListener {

        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView headImage;
            TextView title;
            TextView message1;
            TextView message2;

            public MyViewHolder(View itemView) {
                super(itemView);
                headImage = (ImageView) itemView.findViewById(R.id.head_image);
                title = (TextView) itemView.findViewById(R.id.title_text);
                message1 = (TextView) itemView.findViewById(R.id.message1);
                message2 = (TextView) itemView.findViewById(R.id.message2);
            }
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            Object o = v.getTag();
            // The tag is set in onBindViewHolder. Views without a GartetorUser tag are ignored.
            if (o != null && o instanceof GartetorUser) {
                GartetorUser user = (GartetorUser) o;
                onFriendItemClicked(user.getUserId());
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_friend_item, parent, false);
            // The adapter is the click listener for every row, and the tag set in onBindViewHolder
            // tells which user was tapped.
            convertView.setOnClickListener(this);
            return new MyViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            final GartetorUser item = data.get(position);
            holder.title.setText(item.getNickName());
            holder.message1.setText(item.getMotto());
            holder.message2.setText(getString(R.string.my_friend_view_count, item.getViews()));

            // The first bind shows a placeholder and starts a load; once the cropped bitmap is
            // cached on the item, later binds use it without the loader.
            if (item.getHeadShotBitmap() == null) {
                holder.headImage.setImageResource(R.drawable.ic_popup_user);

                ImageLoaderManager manager = ImageLoaderManager.getInstance(getContext());
                SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Cropped once here and kept on the user object, so scrolling back does
                        // not reload or recrop.
                        Bitmap bitmap = BitmapUtils.getCroppedBitmapV3(loadedImage, 0, 0);
                        item.setHeadShotBitmap(bitmap);
                        // Looks up the item's current index because the row may have moved by
                        // then. A cached image answers during the bind itself, when the list may
                        // not be changed, so the change is posted.
                        getMainHandler().post(() -> UserFriendsFragmentV3.ListViewAdapter.this.notifyItemChanged(data.indexOf(item)));
                    }
                };
                manager.loadImage(item.getHeadShot(), listener);
            } else {
                holder.headImage.setImageBitmap(item.getHeadShotBitmap());
            }

            // Set on every bind so a recycled row always carries its current user for onClick.
            holder.itemView.setTag(item);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Does nothing once detached, or when gotoUserHome returns no intent.
     */
    private void onFriendItemClicked(String userId) {
        if (getActivity() == null) {
            return;
        }
        Intent intent = UserUtils.gotoUserHome(getActivity(), userId);
        if (intent != null) {
            getActivity().startActivity(intent);
        }
    }
}
