package com.milador.musicplayalong.user;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.home.GartetorHomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.milador.musicplayalong.user.MyProductListFragmentTest.libraryList;
import static com.milador.musicplayalong.user.MyProductListFragmentTest.row;
import static com.milador.musicplayalong.user.MyProductListFragmentTest.rows;
import static com.milador.musicplayalong.user.MyProductListFragmentTest.texts;

/**
 * Job 4: playlists made in the library, filled from the member's products, kept on the server.
 */
public class PlaylistTest extends LibraryTestBase {

    @Test
    public void aPlaylistIsCreatedFilledAndUploaded() {
        GartetorHomeActivity home = signInAndOpenHome();
        RecyclerView list = libraryList(home);
        waitFor(() -> rows(list).toString().contains("[Playlists"));
        row(list, "Playlists").findViewById(R.id.action_button).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.edit_text)).setText("Practice");
        name.findViewById(android.R.id.button2).performClick();
        SelectProductActivity select = next(home, SelectProductActivity.class);
        select.findViewById(R.id.type_single).performClick();
        RecyclerView products = (RecyclerView) select.findViewById(R.id.list_view);
        waitFor(() -> products.getChildCount() == 1);
        System.out.println("DBG select " + texts(products.getChildAt(0)));
        products.getChildAt(0).performClick();
        select.findViewById(R.id.confirm_button).performClick();
        waitFor(() -> { System.out.println("DBG server " + server.state().table("playlists")); return server.state().table("playlists").toString().contains("Practice"); });
        settle(); settle(); settle();
        System.out.println("DBG local " + com.milador.musicplayalong.SharedPrefManager.shared().getUserPlayListJson());
        System.out.println("DBG server2 " + server.state().table("playlists"));
        System.out.println("DBG rows " + rows(list));
        waitFor(() -> rows(list).toString().contains("[Practice, 1 songs]"));
    }
}
