/*
 * Exercises the profile screen against the test server. Each test opens the screen, mostly from
 * the me tab's icon, drives its fields or dialogs, then polls the server's state until the change
 * lands. Name and instrument edits are saved on leaving. An avatar goes up through a simulated
 * gallery result and is removed from the photo viewer. A photo whose file answers 404 must not
 * leave the viewer's progress dialog showing. The password dialog changes the stored password, and
 * account deletion is refused for another member's number before it succeeds with the member's
 * own.
 */
package com.milador.musicplayalong.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.milador.musicplayalong.AccountTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.widget.GartetorEditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Job 4: the profile: edits, avatar, password and account deletion reach the server. */
public class MyProfileActivityV3Test extends AccountTestBase {

    @Test
    public void editedNameAndInstrumentAreSaved() {
        MyProfileActivityV3 profile = fromMeTab(openMeTab(), R.id.label_icon, MyProfileActivityV3.class);
        EditText name = profile.findViewById(R.id.item_nick_name_edit);
        waitFor(() -> "Amy".equals(name.getText().toString()));

        name.setText("Amy Lee");
        click(profile, R.id.item_instrument);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog stores = ShadowAlertDialog.getLatestAlertDialog();
        int guitar = 0;
        // The instrument is found by its label, not a fixed index, so the list order does not
        // matter. The list must contain a Guitar entry.
        while (!"Guitar".equals(String.valueOf(stores.getListView().getAdapter().getItem(guitar)))) {
            guitar++;
        }
        // The item is checked and the positive button pressed, as a single-choice pick. The label
        // is then polled until it shows Guitar.
        stores.getListView().setItemChecked(guitar, true);
        stores.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView instrument = profile.findViewById(R.id.item_instrument_text);
        waitFor(() -> "Guitar".equals(instrument.getText().toString()));
        // Leaving with unsaved edits brings up a dialog whose button2 is clicked. Only after that
        // does the profile finish with the new values on the server.
        profile.onBackPressed();
        clickDialogButton(android.R.id.button2);

        waitFor(profile::isFinishing);
        assertEquals("Amy Lee", server.state().members.get("100001").get("Name").getAsString());
        // The server keeps the instrument as a code, and the Guitar choice is expected to arrive
        // as "2".
        assertEquals("2", server.state().members.get("100001").get("InsForMember").getAsString());
    }

    @Test
    public void uploadedAvatarCanBeDeleted() throws Exception {
        MyProfileActivityV3 profile = fromMeTab(openMeTab(), R.id.label_icon, MyProfileActivityV3.class);
        click(profile, R.id.head_shot_icon);
        UserLibraryActivity library = next(profile, UserLibraryActivity.class);
        RecyclerView photos = library.findViewById(R.id.list_view);

        // the gallery hands back a picture
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A real 64 by 64 PNG is written to the cache, so the picked file can be read and uploaded
        // as an image.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the library the result a gallery pick would give, with the file's URI as the
        // result data.
        shadowOf(library).callOnActivityResult(10002, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> server.state().table("avatars").size() == 1);
        // Two items are expected once the upload shows, and the new photo is the one at position
        // 1.
        waitFor(() -> photos.getAdapter().getItemCount() == 2);

        // The list is measured and laid out by hand so view holders exist. Without this,
        // findViewHolderForAdapterPosition has no holder to return for position 1.
        photos.measure(0, 0);
        photos.layout(0, 0, 1000, 1000);
        photos.findViewHolderForAdapterPosition(1).itemView.performClick();
        PhotoViewerActivity viewer = next(library, PhotoViewerActivity.class);
        click(viewer, R.id.delete_button);

        waitFor(() -> server.state().table("avatars").isEmpty());
    }

    @Test
    public void photoThatFailsToLoadDoesNotLeaveTheProgressUp() {
        // a photo in her library whose file is gone from the server (it answers 404)
        JsonObject photo = new JsonObject();
        photo.addProperty("ID", "IMGGONE");
        photo.addProperty("Url", server.url() + "files/upload/IMGGONE.png");
        photo.addProperty("MemberNo", "100001");
        // The record goes straight into the avatars table for member 100001. Its URL points at a
        // file the test server does not have.
        server.state().table("avatars").put("IMGGONE", photo);
        MyProfileActivityV3 profile = fromMeTab(openMeTab(), R.id.label_icon, MyProfileActivityV3.class);
        click(profile, R.id.head_shot_icon);
        UserLibraryActivity library = next(profile, UserLibraryActivity.class);
        RecyclerView photos = library.findViewById(R.id.list_view);
        waitFor(() -> photos.getAdapter().getItemCount() == 2);

        layout(library);
        photos.findViewHolderForAdapterPosition(1).itemView.performClick();
        next(library, PhotoViewerActivity.class);
        // The viewer shows a progress dialog while loading the photo. The test takes it at once,
        // then waits for it to close even though the load fails.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void passwordIsChanged() {
        // the app takes 6 to 20 letters and digits
        server.state().members.get("100001").addProperty("_password", "amypass1");
        signIn("amy@example.com", "amypass1");
        MyProfileActivityV3 profile = launch(MyProfileActivityV3.class);
        waitFor(() -> "Amy".equals(((EditText) profile.findViewById(R.id.item_nick_name_edit)).getText().toString()));
        click(profile, R.id.item_account);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((GartetorEditText) dialog.findViewById(R.id.current_password)).setEditableText("amypass1");
        ((GartetorEditText) dialog.findViewById(R.id.new_password)).setEditableText("amypass22");
        ((GartetorEditText) dialog.findViewById(R.id.confirm_password)).setEditableText("amypass22");
        // The confirm button is only enabled once all three fields pass the dialog's checks. Here
        // "amypass22" is nine letters and digits, and both new entries agree.
        assertTrue(dialog.findViewById(android.R.id.button2).isEnabled());

        clickDialogButton(android.R.id.button2);

        // The server state checks the stored password itself, so the wait ends only when the new
        // one is in place.
        waitFor(() -> server.state().passwordMatches(server.state().members.get("100001"), "amypass22"));
    }


    @Test
    public void deleteAccountNeedsTheMembersOwnNumber() {
        MyProfileActivityV3 profile = fromMeTab(openMeTab(), R.id.label_icon, MyProfileActivityV3.class);
        // Earlier toasts are cleared, so lastToast reflects only this deletion attempt.
        ShadowToast.reset();
        click(profile, R.id.delete_button);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittext)).setText("100002");
        // button2 is clicked twice, once for each confirmation in the deletion sequence.
        clickDialogButton(android.R.id.button2);
        clickDialogButton(android.R.id.button2);
        waitFor(() -> lastToast() != null);
        // 100002 is another member's number. The app reports it as not existing, that member stays
        // on the server, and the profile stays open.
        assertEquals(profile.getString(R.string.my_profile_dialog_delete_account_not_exist), lastToast());
        assertTrue(server.state().members.containsKey("100002"));
        assertFalse(profile.isFinishing());

        // the dialog shows again: now with her own number
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edittext)).setText("100001");
        clickDialogButton(android.R.id.button2);
        clickDialogButton(android.R.id.button2);

        // With the member's own number, the record is removed from the server, the profile
        // finishes, and no local user remains.
        waitFor(profile::isFinishing);
        assertFalse(server.state().members.containsKey("100001"));
        assertNull(UserUtils.getUser(profile));
    }
}
