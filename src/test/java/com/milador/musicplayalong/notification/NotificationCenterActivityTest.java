/*
 * Tests notifications end to end for the signed-in user. A pushed message broadcast with the push
 * library's action must show a system notification whose last intent resolves to its target
 * screen. The notification centre must load the system and friend messages from the test server.
 * Opening a friend message must start that user's home and have the server mark the message read.
 * A friend's avatar must appear again when the centre is opened a second time. The listOf helper
 * polls the fragment manager until a tab's list shows its expected first title.
 */
package com.milador.musicplayalong.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.milador.musicplayalong.AppTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.StartTestSupport;
import com.milador.musicplayalong.product.ProductDetailActivityV3;
import com.milador.musicplayalong.sign.LoginActivity;
import com.milador.musicplayalong.user.UserHomeActivityV3;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3, notifications: a pushed message is shown and opens its target; the notification centre
 * lists the server's messages and marks an opened one read.
 */
public class NotificationCenterActivityTest extends AppTestBase {

    @Before
    public void signIn() {
        // Signs in before each test; the intent it returns is not needed here.
        StartTestSupport.signInAsAmy(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    @Test
    public void aPushedMessageIsShownAndOpensItsTarget() {
        Context app = RuntimeEnvironment.getApplication();
        // The custom_content payload the receiver reads: an id, a title, a message and an action.
        JsonObject message = new JsonObject();
        message.addProperty("NotificationID", 7001);
        message.addProperty("Title", "New song");
        message.addProperty("Message", "Song 101 is in the store");
        // ActionType "7" with Action "101" must lead to product 101, as the assertions below
        // check.
        message.addProperty("ActionType", "7");
        message.addProperty("Action", "101");
        Intent push = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE);
        // The broadcast is limited to this app's package, so only its own receiver gets it.
        push.setPackage(app.getPackageName());
        push.putExtra("custom_content", message.toString());
        app.sendBroadcast(push);
        // Running the main looper lets the receiver post the notification.
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the NotificationID from the payload.
        Notification shown = shadowOf(manager).getNotification(7001);
        assertEquals("New song", shadowOf(shown).getContentTitle().toString());
        // The content intent may hold a stack of intents or a single one; the last one in the
        // stack is the screen that opens on top.
        List<Intent> stack = shadowOf(shown.contentIntent).getSavedIntents() != null
                ? java.util.Arrays.asList(shadowOf(shown.contentIntent).getSavedIntents())
                : java.util.Collections.singletonList(shadowOf(shown.contentIntent).getSavedIntent());
        Intent target = stack.get(stack.size() - 1);
        assertEquals(app.getString(R.string.scheme_product_detail, "101"), target.getDataString());
        assertEquals(ProductDetailActivityV3.class.getName(),
                app.getPackageManager().resolveActivity(target.setPackage(app.getPackageName()), 0).activityInfo.name);
    }

    @Test
    public void theCentreListsTheServersMessagesAndMarksAnOpenedOneRead() {
        final NotificationCenterActivity centre = Robolectric.buildActivity(NotificationCenterActivity.class).setup().get();
        // Each tab's list is awaited until its first row shows the expected title.
        final RecyclerView systemList = listOf(centre, SystemMessageFragment.class, "Welcome");
        final RecyclerView friendList = listOf(centre, FriendMessageFragment.class, "Cleo is now your friend");

        // Clicking the first friend message must open the friend's home and report the message as
        // read.
        friendList.getChildAt(0).performClick();
        Intent opened = StartTestSupport.nextStarted(centre);
        assertEquals(centre.getString(R.string.scheme_user_home, "100003"), opened.getDataString());
        assertEquals(UserHomeActivityV3.class.getName(),
                centre.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
        // Polls the server until notification N2 of user 100001 is read, holding the state's lock
        // while it reads the list.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.state()) {
                    for (JsonObject n : server.state().notifications("100001")) {
                        if ("N2".equals(n.get("NotiID").getAsString())) {
                            return "1".equals(n.get("IsRead").getAsString());
                        }
                    }
                }
                return false;
            }
        });
        // The system tab still holds its one message.
        assertTrue(systemList.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aFriendsAvatarThatIsAlreadyLoadedShowsWhenTheCentreOpensAgain() {
        // Gives every notification of user 100001 the same avatar path, under the state's lock.
        synchronized (server.state()) {
            for (JsonObject n : server.state().notifications("100001")) {
                n.addProperty("Avatar", "files/img/avatar-cleo.png");
            }
        }
        // Opens the centre twice; the second pass covers the case in the test name, an avatar
        // already loaded by the first centre.
        for (int open = 0; open < 2; open++) {
            NotificationCenterActivity centre = Robolectric.buildActivity(NotificationCenterActivity.class).setup().get();
            RecyclerView friendList = listOf(centre, FriendMessageFragment.class, "Cleo is now your friend");
            waitFor(() -> ((ImageView) friendList.getChildAt(0).findViewById(R.id.icon)).getDrawable() != null);
            // Finishing the first centre before the second opens leaves only one centre on the
            // list of fragments.
            centre.finish();
        }
    }

    /** The message list of the tab whose fragment is of the given type, once it shows the title. */
    private static RecyclerView listOf(final NotificationCenterActivity centre, final Class<?> tab, final String firstTitle) {
        // The callable returns null while the tab has no rows yet or its first row shows another
        // title.
        return waitFor(new Callable<RecyclerView>() {
            @Override
            public RecyclerView call() {
                for (Fragment fragment : centre.getSupportFragmentManager().getFragments()) {
                    // A fragment's view is null until it has been created, so those fragments are
                    // skipped.
                    if (tab.isInstance(fragment) && fragment.getView() != null) {
                        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.list_view);
                        if (list.getChildCount() > 0) {
                            TextView title = (TextView) list.getChildAt(0).findViewById(R.id.title);
                            return firstTitle.equals(title.getText().toString()) ? list : null;
                        }
                    }
                }
                return null;
            }
        });
    }
}
