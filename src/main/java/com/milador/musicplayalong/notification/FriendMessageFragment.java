/*
 * Lists friend notifications in a RecyclerView and keeps an empty-state text in step with the
 * list. Notifications are fetched through AppModelManager behind a progress dialog, on the first
 * resume and again whenever NotificationCenterActivity reports changed data through the observer
 * registered in onViewCreated. The fetched list replaces the data field that the adapter reads.
 * Tapping a row marks it received, redraws it, and tells the activity to read the message and
 * refresh the friend badge. Avatars are loaded on demand, cropped, and cached on each notification
 * object.
 */
package com.milador.musicplayalong.notification;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorNotification;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.widget.NotificationItemDecoration;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;
import java.util.List;

public class FriendMessageFragment extends MiladorBaseFragment implements NotificationCenterActivity.OnNotificationDataChangedListener {
    private TextView emptyBackground;
    private ListViewAdapter adapter;
    /**
     * Shared with the adapter, which reads this field on each call, so replacing the reference in
     * onLoadedNotifications is enough for it to see the new list.
     */
    private List<GartetorNotification> data = new ArrayList<>();

    /**
     * Set by the first result, so onResume does not fetch again; onNotificationDataChanged reloads
     * regardless of it.
     */
    private boolean dataLoaded;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.message_layout_v3, container, false);
        RecyclerView listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(container.getContext(), LinearLayoutManager.VERTICAL, false));
        listView.addItemDecoration(new NotificationItemDecoration(getContext()));
        adapter = new ListViewAdapter();
        listView.setAdapter(adapter);
        AppUtils.isDebuggable(getContext());
        emptyBackground = (TextView) contentView.findViewById(R.id.empty_background_image);
        // The adapter holds only what data kept from an earlier view of this fragment, so the
        // empty text usually shows until the first load finishes.
        updateViews();
        return contentView;
    }

    private void updateViews() {
        if (adapter.getItemCount() == 0) {
            emptyBackground.setVisibility(View.VISIBLE);
        } else {
            emptyBackground.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!dataLoaded) {
            loadNotifications();
        }
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onViewCreated, so each view this fragment creates
        // registers once and is removed before the view is torn down.
        if (getActivity() instanceof NotificationCenterActivity) {
            ((NotificationCenterActivity) getActivity()).unregisterNotificationObserver(this);
        }
        super.onDestroyView();

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof NotificationCenterActivity) {
            ((NotificationCenterActivity) getActivity()).registerNotificationObserver(this);
        }
    }

    @Override
    public void onNotificationDataChanged() {
        loadNotifications();
    }

    private void loadNotifications() {
        // The dialog is handed to handleProgress; GetNotificationHandler closes it through
        // closeProgress on a result, an error or an invalid token.
        handleProgress(AppModelManager.shared().getFriendMessages(new GetNotificationHandler()), GartetorUtils.showProgressDialog(getActivity(), R.layout.progressbar, null));
    }

    private void onLoadedNotifications(List<GartetorNotification> gartetorNotifications) {
        dataLoaded = true;
        // A null result becomes an empty list, so getItemCount never reads null and the empty text
        // is shown.
        data = gartetorNotifications == null ? new ArrayList<GartetorNotification>() : gartetorNotifications;
        // The whole list may have been replaced, so every row is refreshed rather than single
        // items.
        adapter.notifyDataSetChanged();
        updateViews();
    }

    /**
     * Binds rows from the fragment's data field and acts as the click listener for every row.
     */
    private class ListViewAdapter extends RecyclerView.Adapter<ListViewAdapter.MyViewHolder> implements View.OnClickListener {

        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            Object tag = view.getTag();
            // The tag is the row's notification, set in onBindViewHolder; a tap on a view without
            // one does nothing.
            if (tag != null && tag instanceof GartetorNotification) {
                GartetorNotification notification = (GartetorNotification) tag;
                // Changes the object in place, so the row redrawn below and the badge update,
                // which is passed data, both see the same instance.
                notification.setReceived("1");
                notifyItemChanged(data.indexOf(notification));
                onItemClicked(notification);
                if (getActivity() instanceof NotificationCenterActivity) {
                    ((NotificationCenterActivity) getActivity()).updateBadgeNumber(NotificationCenterActivity.GROUP_FRIEND, data);
                }
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_friend_item, parent, false);
            // The adapter itself serves every row and finds the tapped notification through the
            // view tag rather than the position.
            view.setOnClickListener(this);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            final GartetorNotification notification = data.get(position);
            holder.title.setText(notification.getTitle());
            // A null or empty subtitle hides the view instead of showing empty text, and the
            // VISIBLE branch undoes this for recycled rows.
            if (notification.getSubTitle() == null || notification.getSubTitle().isEmpty()) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(notification.getSubTitle());
            }
            holder.date.setText(notification.getNotifyDate());
            holder.unreadIcon.setVisibility(notification.isRead() ? View.GONE : View.VISIBLE);
            holder.itemView.setTag(notification);
            // Set even when the cached bitmap is null, which clears a recycled row's old avatar
            // until the load below finishes.
            holder.headShot.setImageBitmap(notification.getUserAvatarBitmap());

            // Only notifications without a cached avatar start a load; once the callback stores
            // the cropped bitmap, later binds of this row skip the loader.
            if (notification.getUserAvatarBitmap() == null) {
                ImageSize size = new ImageSize(0, 0);
                // NonViewAware with ImageSize(0, 0) receives the decoded bitmap without a target
                // view, so the result is cached on the notification instead of being drawn
                // directly.
                NonViewAware aware = new NonViewAware(size, ViewScaleType.CROP) {
                    @Override
                    public boolean setImageBitmap(Bitmap bitmap) {
                        notification.setUserAvatarBitmap(BitmapUtils.getCroppedBitmapV3(bitmap, 0, 0));
                        // The position is looked up again, since the item's index may have changed
                        // while the image was loading. A cached avatar answers during the bind
                        // itself, when the list may not be changed, so the change is posted.
                        holder.itemView.post(() -> notifyItemChanged(data.indexOf(notification)));
                        return true;
                    }
                };
                ImageLoaderManager.getInstance(getContext()).displayImage(notification.getUserAvatar(), aware);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView subtitle;
            TextView date;
            View unreadIcon;
            ImageView headShot;

            public MyViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
                subtitle = (TextView) itemView.findViewById(R.id.subtitle);
                date = (TextView) itemView.findViewById(R.id.date);
                unreadIcon = itemView.findViewById(R.id.unread_icon);
                headShot = (ImageView) itemView.findViewById(R.id.icon);
            }
        }
    }

    private class GetNotificationHandler extends GartetorAPIResultHandlerV3<List<GartetorNotification>> {
        @Override
        protected void postResult(String tag, List<GartetorNotification> object) {
            // The list is applied before the dialog closes.
            onLoadedNotifications(object);
            FriendMessageFragment.this.closeProgress();
        }

        @Override
        public void postException(int errorCode, String errorMessage) {
            FriendMessageFragment.this.closeProgress();
            super.postException(errorCode, errorMessage);
        }

        @Override
        public void postUnavailableTokenId(MusicPlayAlongTask task) {
            FriendMessageFragment.this.closeProgress();

            UserUtils.showReLoginDialog(FriendMessageFragment.this.getContext());

        }

        @Override
        public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager manager) {

        }
    }

    /**
     * Forwarded only when the host is NotificationCenterActivity; under any other host a tap just
     * marks and redraws the row.
     */
    private void onItemClicked(GartetorNotification item) {
        if (getActivity() instanceof NotificationCenterActivity) {
            ((NotificationCenterActivity) getActivity()).readGartetorMessage(item);
        }
    }
}
