/*
 * Shows the list of system messages inside NotificationCenterActivity and keeps it in step with
 * that activity. Messages are fetched from AppModelManager the first time the fragment resumes.
 * They are fetched again whenever the activity reports a change through the listener the fragment
 * registers while its view exists. Each result replaces the data list that the inner adapter
 * reads, and an empty-state view shows whenever that list is empty. Tapping a row marks it
 * locally, hands it to the activity to open, and asks the activity to refresh the system group's
 * badge from the whole list.
 */
package com.milador.musicplayalong.notification;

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

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.lib.utility.AppUtils;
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
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageFragment extends MiladorBaseFragment implements NotificationCenterActivity.OnNotificationDataChangedListener {

    /**
     * The adapter reads this field directly. Each load replaces the list instead of changing it,
     * so a notifyDataSetChanged must follow every replacement.
     */
    private List<GartetorNotification> data = new ArrayList<>();
    private ListViewAdapter adapter;
    private TextView emptyBackground;
    /**
     * Set only when results are delivered to onLoadedNotifications. An error or a pending request
     * leaves it false, so the next onResume tries again.
     */
    private boolean dataLoaded;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.message_layout_v3, container, false);
        RecyclerView listView = root.findViewById(R.id.list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(container.getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new NotificationItemDecoration(getContext()));
        adapter = new ListViewAdapter();
        listView.setAdapter(adapter);
        AppUtils.isDebuggable(getContext());
        emptyBackground = root.findViewById(R.id.empty_background_image);
        // The list is still empty at this point, so the empty-state view starts out visible until
        // results arrive.
        updateViews();
        return root;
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
        // Only the first load happens on resume; later refreshes come through
        // onNotificationDataChanged.
        if (!dataLoaded) {
            loadNotifications();
        }
    }


    @Override
    public void onDestroyView() {
        // Registration in onViewCreated and unregistration here tie the listener to the view's
        // lifetime, so change callbacks stop once the views they update are destroyed.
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

    private void loadNotifications() {
        handleProgress(AppModelManager.shared().getSystemMessages(new GetNotificationHandler()),
                GartetorUtils.showProgressDialog(getActivity(), R.layout.progressbar, null));
    }

    private void onLoadedNotifications(List<GartetorNotification> notifications) {
        dataLoaded = true;
        // A null result becomes an empty list, so the adapter and updateViews see zero items
        // instead of null.
        data = notifications == null ? new ArrayList<GartetorNotification>() : notifications;
        adapter.notifyDataSetChanged();
        updateViews();
    }


    @Override
    public void onNotificationDataChanged() {
        loadNotifications();
    }

    private class ListViewAdapter extends RecyclerView.Adapter<ListViewAdapter.MyViewHolder>
    implements View.OnClickListener
    {

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView subtitle;
            TextView date;
            ImageView itemIcon;
            View unreadIcon;

            public MyViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                subtitle = itemView.findViewById(R.id.subtitle);
                date = itemView.findViewById(R.id.date);
                itemIcon = itemView.findViewById(R.id.icon);
                unreadIcon = itemView.findViewById(R.id.unread_icon);
            }
        }

        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            Object tag = view.getTag();
            // The tag is the message bound in onBindViewHolder, so it tells which row's message
            // was tapped.
            if (tag != null && tag instanceof GartetorNotification) {
                GartetorNotification notification = (GartetorNotification) tag;
                // 系统消息本地设置为已读
                notification.setReceived("1");
                // The row is bound again so its unread marker shows the local change. The index
                // comes from searching data by equality.
                notifyItemChanged(data.indexOf(notification));

                onItemClicked((GartetorNotification) tag);

                // The badge is recomputed from the whole list, which now includes the local
                // change.
                if (getActivity() instanceof NotificationCenterActivity) {
                    ((NotificationCenterActivity) getActivity()).updateBadgeNumber(NotificationCenterActivity.GROUP_SYSTEM, data);
                }
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View childView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_system_item, parent, false);
            // The adapter itself is the single listener for all rows; onClick tells rows apart by
            // their tag.
            childView.setOnClickListener(this);
            return new MyViewHolder(childView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            GartetorNotification notification = data.get(position);
            holder.title.setText(notification.getTitle());
            // Rows without a subtitle hide that view entirely instead of showing a blank line.
            if (notification.getSubTitle() != null && !notification.getSubTitle().isEmpty()) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(notification.getSubTitle());
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }
            // Messages without an avatar URL get a fixed gift icon. Setting that icon also
            // replaces any image left behind by a recycled row.
            if (!TextUtils.isEmpty(notification.getUserAvatar())) {
                ImageLoaderManager.getInstance(getContext()).displayImage(notification.getUserAvatar(), new ImageViewAware(holder.itemIcon));
            } else {
                holder.itemIcon.setImageResource(R.drawable.ic_gift_open);
            }
            holder.date.setText(notification.getNotifyDate());
            // 设置是否已读
            holder.unreadIcon.setVisibility(notification.isRead() ? View.GONE : View.VISIBLE);

            // The view is tagged again on every bind, so a recycled view points at the message it
            // now shows.
            holder.itemView.setTag(notification);

        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * 点击打开对应的Activity
     */
    private void onItemClicked(GartetorNotification notification) {
        // Opening the message is left to the activity, and nothing happens when the fragment is in
        // a different host.
        if (getActivity() instanceof NotificationCenterActivity) {
            ((NotificationCenterActivity) getActivity()).readGartetorMessage(notification);
        }
    }


    /**
     * 获取系统消息
     */
    private class GetNotificationHandler extends GartetorAPIResultHandlerV3<List<GartetorNotification>> {

        /**
         * The results are applied before the progress dialog closes, and a null list is turned
         * into an empty one by onLoadedNotifications.
         */
        @Override
        protected void postResult(String resultMessage, List<GartetorNotification> data) {
            onLoadedNotifications(data);
            closeProgress();
        }

        @Override
        public void postException(int errorCode, String exceptionMessage) {
            // The dialog is closed before the base handler deals with the error, and dataLoaded
            // stays unchanged.
            closeProgress();
            super.postException(errorCode, exceptionMessage);
        }

        @Override
        public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager manager) {

        }

        @Override
        public void postUnavailableTokenId(MusicPlayAlongTask task) {
            // An unusable token closes the dialog and asks the user to log in again; no list is
            // loaded.
            closeProgress();
            UserUtils.showReLoginDialog(getContext());
        }
    }

}
