/*
 * Robolectric tests of the friends features: the friend list and search, a member's home with its
 * invite button, the member's photos, choosing a friend to receive credits, the invite code, and a
 * gift chooser closed early. The server's friend table keys on member numbers and holds a status
 * string. As these tests assert, "2" is a pending invitation, "1" is accepted, and a missing entry
 * means no relation. Screens load asynchronously, so each step waits on visible text or on server
 * state before acting. The helpers openMeTab, next, click, tapText and clickDialogButton come from
 * AccountTestBase.
 */
package com.milador.musicplayalong.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.milador.musicplayalong.AccountTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.credit.CreditPurchaseActivity;
import com.milador.musicplayalong.home.GartetorHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 5: friends: list, search, invite, accept, cancel; a member's home, photos; choosing a friend. */
public class FriendsTest extends AccountTestBase {

    @Test
    public void acceptRemoveAndInviteFromAMembersHome() {
        // Ben has invited Amy
        server.state().setFriend("100002", "100001", "2");
        GartetorHomeActivity home = openMeTab();
        MyFriendListActivity friends = fromMeTab(home, R.id.item_friend, MyFriendListActivity.class);
        waitFor(() -> findText(friends, "Ben") != null && findText(friends, "Cleo") != null);
        // A pending invitation adds a waiting label to the list.
        assertNotNull(findText(friends, friends.getString(R.string.my_friend_label_waiting)));

        tapText(friends, "Ben");
        UserHomeActivityV3 ben = next(friends, UserHomeActivityV3.class);
        Button invite = ben.findViewById(R.id.invite_button);
        // While the invitation is pending, the invite button reads as confirming a friend.
        waitFor(() -> ben.getString(R.string.user_home_button_confirming_friend).equals(invite.getText().toString()));

        click(ben, R.id.invite_button);
        // On this dialog the negative button (button2) accepts the invitation.
        clickDialogButton(android.R.id.button2); // accept
        waitFor(() -> ben.getString(R.string.user_home_button_remove_friend).equals(invite.getText().toString()));
        // Accepting turns the relation into "1".
        assertEquals("1", server.state().friends("100001").get("100002"));

        click(ben, R.id.invite_button);
        clickDialogButton(android.R.id.button1); // remove
        waitFor(() -> ben.getString(R.string.user_home_button_add_friend).equals(invite.getText().toString()));
        // Removing deletes the relation entry, so the lookup returns null.
        assertNull(server.state().friends("100001").get("100002"));

        // A third tap sends a new invitation with no dialog, so the relation goes back to pending
        // "2".
        click(ben, R.id.invite_button);
        waitFor(() -> "2".equals(server.state().friends("100001").get("100002")));
        waitFor(() -> ben.getString(R.string.user_home_button_confirming_friend).equals(invite.getText().toString()));
    }

    @Test
    public void rejectingAnInvitationEndsIt() {
        // Ben has invited Amy
        server.state().setFriend("100002", "100001", "2");
        openMeTab();
        // nothing in the app opens this friends screen: it starts as the manifest declares it
        MyFriendsActivityV3 friends = launch(MyFriendsActivityV3.class);
        String confirm = friends.getString(R.string.global_button_confirm);
        waitFor(() -> findText(friends, "Ben") != null && findText(friends, confirm) != null);

        tapText(friends, confirm);
        // Here the positive button (button1) rejects.
        clickDialogButton(android.R.id.button1); // reject
        // Rejecting removes the confirm button but keeps the member in the list.
        waitFor(() -> findText(friends, confirm) == null && findText(friends, "Ben") != null);
        assertNull(server.state().friends("100001").get("100002"));
    }

    @Test
    public void searchedMembersPhotoOpensWithoutEditing() {
        // Adds one avatar row owned by member 100003, so that member's photo list has exactly one
        // item.
        JsonObject photo = new JsonObject();
        photo.addProperty("ID", "IMGC1");
        photo.addProperty("Url", server.url() + "files/img/cleo-1.png");
        photo.addProperty("MemberNo", "100003");
        server.state().table("avatars").put("IMGC1", photo);
        GartetorHomeActivity home = openMeTab();
        MyFriendListActivity friends = fromMeTab(home, R.id.item_friend, MyFriendListActivity.class);
        waitFor(() -> findText(friends, "Cleo") != null);

        EditText search = (EditText) findById(friends, R.id.search_edit);
        search.setText("cleo@");
        // The search runs on the IME search action, not on text change.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search narrows the list to the matching member.
        waitFor(() -> findText(friends, "Ben") == null && findText(friends, "Cleo") != null);

        tapText(friends, "Cleo");
        UserHomeActivityV3 cleo = next(friends, UserHomeActivityV3.class);
        waitFor(() -> findText(cleo, "Cleo") != null);
        click(cleo, R.id.label_icon);
        UserLibraryActivity photos = next(cleo, UserLibraryActivity.class);
        android.support.v7.widget.RecyclerView list = photos.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Lays out the activity so the RecyclerView binds its rows. Without that the view holder
        // lookup below returns null.
        layout(photos);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        PhotoViewerActivity viewer = next(photos, PhotoViewerActivity.class);

        // The editing buttons stay hidden when the photo belongs to another member.
        assertEquals(View.GONE, viewer.findViewById(R.id.button_area).getVisibility());
    }

    @Test
    public void creditsAreGivenToTheChosenFriend() {
        openMeTab();
        MyCreditActivityV3 credits = openLink(RuntimeEnvironment.getApplication().getString(R.string.scheme_my_credits), MyCreditActivityV3.class);
        click(credits, R.id.present_button);
        // Peeking leaves the request in place and keeps its intent for the receiveResult call
        // below.
        ShadowActivity.IntentForResult request = shadowOf(credits).peekNextStartedActivityForResult();
        GartetorFriendsActivityV3 chooser = next(credits, GartetorFriendsActivityV3.class);
        waitFor(() -> findText(chooser, "Cleo") != null);

        tapText(chooser, "Cleo");
        // Tapping a name checks that friend's box. Confirm is pressed only after that.
        waitFor(() -> ((CheckBox) findById(chooser, R.id.check_button)).isChecked());
        click(chooser, R.id.confirm_button);

        // After confirm the chooser is expected to finish itself.
        waitFor(chooser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Robolectric does not deliver results between activities, so the chooser's result intent
        // is handed to the credits screen by hand.
        shadowOf(credits).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        CreditPurchaseActivity purchase = next(credits, CreditPurchaseActivity.class);
        // The chosen member's number reaches the purchase screen as extra_id.
        assertEquals("100003", purchase.getIntent().getStringExtra("extra_id"));
    }

    @Test
    public void withoutFriendsTheChooserInvitesFriends() {
        // Clears the 100001–100003 relation so the chooser has nobody to list.
        server.state().setFriend("100001", "100003", null);
        openMeTab();
        MyCreditActivityV3 credits = openLink(RuntimeEnvironment.getApplication().getString(R.string.scheme_my_credits), MyCreditActivityV3.class);
        click(credits, R.id.present_button);
        GartetorFriendsActivityV3 chooser = next(credits, GartetorFriendsActivityV3.class);
        settle();

        // With an empty list, confirm opens the invite screen instead of returning a friend.
        click(chooser, R.id.confirm_button);
        FriendInviteActivityV3 invite = next(chooser, FriendInviteActivityV3.class);
        click(invite, R.id.code_button);

        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        // The invite code is expected as the first item of the primary clip.
        assertEquals("AMY2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aGiftChooserClosedBeforeItsFriendsArriveShowsNoError() {
        openMeTab();
        Context app = RuntimeEnvironment.getApplication();
        // a product's gift chooser, opened as ProductCardUtils.presentProduct opens it
        Intent gift = new Intent("com.milador.musicplayalong.action.GIVE_PRODUCT",
                Uri.parse(app.getString(R.string.scheme_friend_list, "103", "", "")));
        // Resolving through the package manager checks that this action and URI reach the chooser.
        ResolveInfo target = app.getPackageManager().resolveActivity(gift, 0);
        assertEquals(GartetorFriendsActivityV3.class.getName(), target.activityInfo.name);
        // Clears earlier toasts, so lastToast reports only one raised by this sequence.
        ShadowToast.reset();

        // the server answers the friend list only once Amy has closed the chooser
        synchronized (server.state()) {
            ActivityController<GartetorFriendsActivityV3> chooser =
                    Robolectric.buildActivity(GartetorFriendsActivityV3.class, gift).setup();
            chooser.get().finish();
            chooser.pause().stop().destroy();
        }
        // Lets the late friend-list reply be delivered to the destroyed chooser.
        settle();

        // the late friend list went nowhere: no "Network error" over the screen Amy went back to
        assertNull(lastToast());
    }

    private static View findById(Activity activity, int id) {
        // Lays out before the lookup so views are bound and measured when returned.
        layout(activity);
        return activity.findViewById(id);
    }
}
