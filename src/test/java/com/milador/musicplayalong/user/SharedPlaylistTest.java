package com.milador.musicplayalong.user;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.home.GartetorHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.milador.musicplayalong.user.PlaylistTest.createPlaylist;
import static com.milador.musicplayalong.user.PlaylistTest.serverPlaylists;


/**
 * Job 4: a playlist another member shares is among the recommended playlists, opens with its
 * songs, and is added to the member's own playlists beside the ones made in the library.
 */
public class SharedPlaylistTest extends LibraryTestBase {

    @Test
    public void aPlaylistSharedByAFriendIsRecommendedAndAdded() {
        // Amy has made a playlist of her own in the library, and it is on the server
        GartetorHomeActivity home = signInAndOpenHome();
        RecyclerView library = createPlaylist(home, "Morning Warmup");
        waitFor(() -> serverPlaylists().contains("Morning Warmup"));
        // Cleo shares her playlist with Amy from her own device
        post(server.token("100003"), "api/PlayList/Share", "{\"Title\":\"Cleo's picks\",\"MemberList\":\"100001\",\"JosnContent\":"
                + "\"{\\\"modify_datetime\\\":1700000000,\\\"playlist\\\":[{\\\"playlist_id\\\":\\\"cleo-1\\\",\\\"name\\\":\\\"Cleo's picks\\\","
                + "\\\"products\\\":[{\\\"playlist_id\\\":\\\"cleo-1\\\",\\\"product_id\\\":\\\"104\\\",\\\"order\\\":0},"
                + "{\\\"playlist_id\\\":\\\"cleo-1\\\",\\\"product_id\\\":\\\"102\\\",\\\"order\\\":1}]}]}\"}");

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.scheme_my_recommend)));
        RecommendPlaylistActivityV3 recommended = Robolectric.buildActivity(RecommendPlaylistActivityV3.class, link).setup().get();
        RecyclerView list = (RecyclerView) recommended.findViewById(R.id.list_view);
        waitFor(() -> rows(list).toString().contains("[Cleo's picks, 2 songs, from Cleo"));

        list.getChildAt(0).performClick();
        SharedPlaylistProductActivityV3 shared = next(recommended, SharedPlaylistProductActivityV3.class);
        RecyclerView songs = (RecyclerView) shared.findViewById(R.id.list_view);
        waitFor(() -> rows(songs).toString().contains("River Flows") && rows(songs).toString().contains("Canon in D"));
        shared.findViewById(R.id.add_to_playlist_button).performClick();
        waitFor(() -> shared.getString(R.string.playlist_list_added_message, "Cleo's picks").equals(ShadowToast.getTextOfLatestToast()));

        // the library lists it with its songs, and the server keeps it beside Amy's own
        waitFor(() -> rows(library).toString().contains("[Cleo's picks, 2 songs]"));
        waitFor(() -> serverPlaylists().contains("Cleo's picks") && serverPlaylists().contains("\"product_id\":\"104\"")
                && serverPlaylists().contains("\"product_id\":\"102\"") && serverPlaylists().contains("Morning Warmup"));
    }

    @Test
    public void aRecreatedSharedPlaylistScreenKeepsItsTitleAndBack() {
        ActivityController<SharedPlaylistProductActivityV3> controller = openCleosSharedPlaylist();

        // the screen is made again, as after a rotation
        controller.recreate();
        SharedPlaylistProductActivityV3 shared = controller.get();
        View bar = shared.getActionBar().getCustomView();
        assertNotNull("the recreated screen has no title bar", bar);
        TextView title = (TextView) ((ViewGroup) bar.findViewById(R.id.gartetor_actbar_centeral)).getChildAt(0);
        assertEquals(shared.getString(R.string.playlist_content_title), title.getText().toString());
        ((ViewGroup) bar.findViewById(R.id.gartetor_actbar_home)).getChildAt(0).performClick();
        assertTrue(shared.isFinishing());
    }

    @Test
    public void anAddThatEndsAfterTheSharedPlaylistScreenIsLeftStillAddsThePlaylist() {
        ActivityController<SharedPlaylistProductActivityV3> controller = openCleosSharedPlaylist();
        SharedPlaylistProductActivityV3 shared = controller.get();
        RecyclerView songs = (RecyclerView) shared.findViewById(R.id.list_view);
        waitFor(() -> rows(songs).toString().contains("River Flows"));

        // Amy taps add and leaves the screen before the add's answer reaches it
        shared.findViewById(R.id.add_to_playlist_button).performClick();
        controller.pause().stop().destroy();

        // the answer comes to the left screen without a crash, and the playlist is added all the same
        waitFor(() -> serverPlaylists().contains("Cleo's picks") && serverPlaylists().contains("\"product_id\":\"104\""));
        settle();
    }

    /**
     * Amy signs in; Cleo shares her playlist with Amy, who opens it from the recommended playlists.
     */
    private ActivityController<SharedPlaylistProductActivityV3> openCleosSharedPlaylist() {
        signInAndOpenHome();
        post(server.token("100003"), "api/PlayList/Share", "{\"Title\":\"Cleo's picks\",\"MemberList\":\"100001\",\"JosnContent\":"
                + "\"{\\\"modify_datetime\\\":1700000000,\\\"playlist\\\":[{\\\"playlist_id\\\":\\\"cleo-1\\\",\\\"name\\\":\\\"Cleo's picks\\\","
                + "\\\"products\\\":[{\\\"playlist_id\\\":\\\"cleo-1\\\",\\\"product_id\\\":\\\"104\\\",\\\"order\\\":0}]}]}\"}");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.scheme_my_recommend)));
        RecommendPlaylistActivityV3 recommended = Robolectric.buildActivity(RecommendPlaylistActivityV3.class, link).setup().get();
        RecyclerView list = (RecyclerView) recommended.findViewById(R.id.list_view);
        waitFor(() -> rows(list).toString().contains("Cleo's picks"));
        list.getChildAt(0).performClick();
        waitFor(() -> shadowOf(recommended).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(SharedPlaylistProductActivityV3.class, shadowOf(recommended).getNextStartedActivity()).setup();
    }
}
