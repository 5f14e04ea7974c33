package com.milador.musicplayalong.user;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.google.gson.JsonObject;
import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.home.GartetorHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.robolectric.Shadows.shadowOf;

import static com.milador.musicplayalong.user.MyProductListFragmentTest.libraryList;

/**
 * Job 4: playlists made in the library, filled from the member's products, kept on the server.
 */
public class PlaylistTest extends LibraryTestBase {

    /** The playlists the server keeps for Amy, as the JSON text the app uploaded. */
    static String serverPlaylists() {
        synchronized (server.state()) {
            JsonObject record = server.state().table("playlists").get(AMY);
            return record == null ? "" : record.get("Json").getAsString();
        }
    }

    /** Picks an item of the row's action menu. */
    private static void menu(View row, int item) {
        row.findViewById(R.id.action_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * Makes a playlist in the library with the member's one song, Moonlight Sonata; returns the
     * library's list, which shows it.
     */
    static RecyclerView createPlaylist(GartetorHomeActivity home, String title) {
        RecyclerView list = libraryList(home);
        waitFor(() -> rows(list).toString().contains("[Playlists"));
        row(list, "Playlists").findViewById(R.id.action_button).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.edit_text)).setText(title);
        name.findViewById(android.R.id.button2).performClick();
        SelectProductActivity select = next(home, SelectProductActivity.class);
        select.findViewById(R.id.type_single).performClick();
        RecyclerView products = (RecyclerView) select.findViewById(R.id.list_view);
        waitFor(() -> products.getChildCount() == 1);
        products.getChildAt(0).performClick();
        select.findViewById(R.id.confirm_button).performClick();
        waitFor(() -> rows(list).toString().contains("[" + title + ", 1 songs]"));
        return list;
    }

    @Test
    public void aPlaylistIsCreatedFilledAndUploaded() {
        GartetorHomeActivity home = signInAndOpenHome();
        RecyclerView list = createPlaylist(home, "Practice");
        waitFor(() -> serverPlaylists().contains("\"product_id\":\"101\""));

        // once the playlist sync has brought it into the database, its link is shared
        MiladorDataSyncHelper.getInstance().forceStartingSyncTask(RuntimeEnvironment.getApplication(), 10);
        runDataSync();
        menu(row(list, "Practice"), R.id.share);
        waitFor(() -> server.state().table("shares").toString().contains("Practice"));

        // it opens with its song
        row(list, "Practice").performClick();
        MyProdListContentActivity content = next(home, MyProdListContentActivity.class);
        waitFor(() -> content.findViewById(R.id.list_view) != null
                && rows((RecyclerView) content.findViewById(R.id.list_view)).toString().contains("Moonlight Sonata"));

        // and is deleted
        menu(row(list, "Practice"), R.id.delete);
        waitFor(() -> !rows(list).toString().contains("Practice") && !serverPlaylists().contains("Practice"));
    }

    @Test
    public void playlistsLeftToUploadGoUpWhenHomeStarts() {
        Intent homeIntent = signIn();
        // an upload that did not get through: the playlist is kept and marked for upload
        SharedPrefManager prefs = SharedPrefManager.shared();
        prefs.setUserPlayList("{\"modify_datetime\":1700000000,\"playlist\":[{\"playlist_id\":\"p-1\",\"name\":\"Offline\","
                + "\"products\":[{\"product_id\":\"101\",\"order\":0}]}]}");
        prefs.setIsNeedUploadPlayList(true);

        Robolectric.buildActivity(GartetorHomeActivity.class, homeIntent).setup();
        waitFor(() -> serverPlaylists().contains("Offline") && !prefs.getIsNeedUploadPlayList());
    }

    @Test
    public void aPlaylistSyncThatCannotFetchEndsAndTheNextOneRuns() {
        signIn();
        UsrProductSyncManager sync = UsrProductSyncManager.shared();
        waitFor(() -> !sync.userPlaylistSyncTaskIsRunning());
        synchronized (server.state()) {
            server.state().tokens.clear(); // the server has ended the sign-in: the fetch fails
        }
        sync.startUserPlaylistSyncTask();
        waitFor(() -> !sync.userPlaylistSyncTaskIsRunning());

        // signed in again, with a playlist made on another device: the next sync brings it
        SharedPrefManager.shared().setTokenId(server.token(AMY));
        post("api/PlayList/Upload", "{\"JosnList\":{\"modify_datetime\":" + System.currentTimeMillis() / 1000
                + ",\"playlist\":[{\"playlist_id\":\"p-2\",\"name\":\"Travel\",\"products\":[]}]}}");
        sync.startUserPlaylistSyncTask();
        waitFor(() -> GartetorDBHelper.getDatabaseHelper(RuntimeEnvironment.getApplication()).getPlaylistDao().queryForAll()
                .stream().anyMatch(p -> "Travel".equals(p.getName())));
    }
}
