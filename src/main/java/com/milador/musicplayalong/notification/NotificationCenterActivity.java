/*
 * Builds a two-tab pager, starts one server fetch on create, and broadcasts a change to the
 * registered tab fragments when the fetch answers. The fragments report their lists back through
 * updateBadgeNumber, which recounts the unread messages, stores the total for the badge and
 * refreshes the tab titles. All server calls share one CompositeSubscription, which onDestroy
 * unsubscribes together with clearing the observers.
 */
package com.milador.musicplayalong.notification;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;

import com.milador.lib.ui.ActivityViewPagerHelper;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorNotification;
import com.milador.musicplayalong.common.appmodel.entity3.PackedNotifications;
import com.milador.musicplayalong.common.appwidget.GartetorPagerFragmentActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.RxUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * The notification centre (opened from the home action bar): system and friend messages in two
 * tabs. It fetches the messages from the server, then tells the tab fragments to reload them;
 * opening a message marks it read on the server and follows its link.
 */
public class NotificationCenterActivity extends GartetorPagerFragmentActivity {

    /** Message groups, as the fragments pass them to updateBadgeNumber. */
    public static final int GROUP_FRIEND = 1;
    public static final int GROUP_SYSTEM = 2;

    /**
     * Implemented by the tab fragments, which register to be told when fresh server data has
     * arrived.
     */
    public interface OnNotificationDataChangedListener {
        void onNotificationDataChanged();
    }

    /**
     * Guarded by its own monitor, because registration and notification may come from different
     * call paths.
     */
    private final List<OnNotificationDataChangedListener> observers = new ArrayList<>();
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Last counts reported through updateBadgeNumber; getPageTitle reads them and their sum
     * becomes the stored badge count.
     */
    private int systemUnread;
    private int friendUnread;
    private MessagePagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate runs, so the base setup already sees the sliding-tab
        // feature.
        viewPagerHelper.requestViewPagerFeature(ActivityViewPagerHelper.SLIDING_TAB);
        super.onCreate(savedInstanceState);

        ActionBarHelper.getGartetorActionBar(this, activityHelper,
                getString(R.string.notification_actionbar_title), true, null);

        adapter = new MessagePagerAdapter(getSupportFragmentManager());
        viewPagerHelper.setViewPagerAdapter(adapter);

        // The fetch runs once per activity instance; the tabs show whatever they hold locally
        // until it answers.
        fetchNotifications();
    }

    @Override
    protected void onDestroy() {
        // Cancels any fetch or read still pending, so no response reaches a destroyed activity;
        // any subscription added later is unsubscribed at once.
        subscriptions.unsubscribe();
        synchronized (observers) {
            // Dropping the observers releases the fragments that registered.
            observers.clear();
        }
        super.onDestroy();
    }

    /**
     * Loads every message group from the server into the local store, then lets the tabs reload.
     */
    private void fetchNotifications() {
        Subscription subscription = AppModelManager.shared().asyncFetchGartetorNotifications()
                .subscribe(new RxUtils.ResponseSubscriber<PackedNotifications>(this) {
                    @Override
                    public void onResponseNext(PackedNotifications response) {
                        // The response itself is not used here; each observer reloads its own
                        // data.
                        notifyNotificationDataChanged();
                    }
                });
        subscriptions.add(subscription);
    }

    public void registerNotificationObserver(OnNotificationDataChangedListener listener) {
        synchronized (observers) {
            // Null and duplicate registrations are ignored, so a fragment that registers twice is
            // still called only once.
            if (listener != null && !observers.contains(listener)) {
                observers.add(listener);
            }
        }
    }

    public void unregisterNotificationObserver(OnNotificationDataChangedListener listener) {
        synchronized (observers) {
            observers.remove(listener);
        }
    }

    private void notifyNotificationDataChanged() {
        List<OnNotificationDataChangedListener> copy;
        synchronized (observers) {
            // The callbacks run on a copy outside the lock, so a listener may unregister itself
            // during the callback without a ConcurrentModificationException.
            copy = new ArrayList<>(observers);
        }
        for (OnNotificationDataChangedListener listener : copy) {
            listener.onNotificationDataChanged();
        }
    }

    /**
     * Marks the message read on the server and opens the screen its link names.
     */
    public void readGartetorMessage(GartetorNotification notification) {
        if (notification == null) {
            return;
        }
        // The read request is not awaited: the link below opens at once, whether or not the server
        // call succeeds.
        Subscription subscription = AppModelManager.shared().readGartetorNotifications(notification)
                .subscribe(new RxUtils.ResponseSubscriber<PackedNotifications>(this) {
                    @Override
                    public void onResponseNext(PackedNotifications response) {
                    }
                });
        subscriptions.add(subscription);

        String link = notification.getActionData();
        if (!TextUtils.isEmpty(link)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // Limits the view intent to this app's own activities; a link none of them handles
            // throws ActivityNotFoundException, which is caught below.
            intent.setPackage(getPackageName());
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A link to a screen this version doesn't have: the message stays read.
            }
        }
    }

    /**
     * Counts the unread messages of a group for its tab title and the home badge.
     */
    public void updateBadgeNumber(int group, List<GartetorNotification> notifications) {
        // A null list counts as zero unread.
        int unread = 0;
        if (notifications != null) {
            for (GartetorNotification notification : notifications) {
                if (!notification.isRead()) {
                    unread++;
                }
            }
        }
        // Any other group value changes neither count, but the total is still stored and the
        // titles refreshed; for example, system 3 and friend 2 store 5.
        if (group == GROUP_FRIEND) {
            friendUnread = unread;
        } else if (group == GROUP_SYSTEM) {
            systemUnread = unread;
        }
        SharedPrefManager prefs = SharedPrefManager.shared(this);
        prefs.setUnreadMessageCount(systemUnread + friendUnread);
        // Makes the pager ask getPageTitle again; the tab indicator draws its own copy of the
        // titles and is refreshed separately when present.
        adapter.notifyDataSetChanged();
        if (viewPagerHelper.getTabPageIndicator() != null) {
            viewPagerHelper.getTabPageIndicator().notifyDataSetChanged();
        }
    }

    /**
     * Position 0 is the system tab and position 1 the friends tab; getItem and getPageTitle must
     * keep that same order.
     */
    private class MessagePagerAdapter extends FragmentPagerAdapter {

        MessagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? new SystemMessageFragment() : new FriendMessageFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = getString(position == 0 ? R.string.notification_tab_system : R.string.notification_tab_friends);
            int unread = position == 0 ? systemUnread : friendUnread;
            // Three unread messages give the title followed by " (3)"; with none, the plain title
            // is shown.
            return unread > 0 ? title + " (" + unread + ")" : title;
        }
    }
}
