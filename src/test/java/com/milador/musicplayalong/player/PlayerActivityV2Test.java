package com.milador.musicplayalong.player;

import static com.milador.musicplayalong.player.PlayerFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.common.util.ProductCardUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import server.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = GartetorApplication.class, shadows = ShadowPcmMediaExtractor.class)
public class PlayerActivityV2Test {
    private static ApiStandIn server;
    private ActivityController<PlayerActivityV2> activity;

    @BeforeClass
    public static void startServer() {
        server = ApiStandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshState() {
        server.reset();
    }

    @After
    public void tearDown() {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        PlayerFixture.release();
    }

    private PlayerActivityV2 openPlayer(String... productIds) {
        Intent intent = ProductCardUtils.getPlayerIntent(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(productIds)), 0);
        activity = Robolectric.buildActivity(PlayerActivityV2.class, intent).setup();
        final PlayerActivityV2 player = activity.get();
        waitUntil(() -> controller(player) != null && controller(player).isReady(), 15000);
        return player;
    }

    static PlayerController controller(PlayerActivityV2 player) {
        try {
            Field field = PlayerActivityV2.class.getDeclaredField("playerController");
            field.setAccessible(true);
            return (PlayerController) field.get(player);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void playsAlongWithTheScoreAndThePlaylist() {
        PlayerFixture.downloadedProducts(server, "101", "104");
        PlayerActivityV2 player = openPlayer("101", "104");
        PlayerController controller = controller(player);
        SheetRecyclerView sheets = player.findViewById(R.id.sheet_view_pager);
        TextView preCount = player.findViewById(R.id.pre_count_text);

        // the music pages of the score are shown, from its first beat on
        waitUntil(() -> sheets.getChildCount() > 0 && sheets.isBeatVisible(0, controller.getPlayingBeat()), 5000);
        assertEquals(4000, controller.getDuration());

        // playing: the count-in counts the first bar, then the cursor follows onto the next page
        player.findViewById(R.id.player_play_button).performClick();
        waitUntil(() -> preCount.getVisibility() == View.VISIBLE && "2".contentEquals(preCount.getText()), 5000);
        waitUntil(() -> controller.getPlayingBeat().getSn() >= 6, 5000);
        assertEquals(View.GONE, preCount.getVisibility());
        assertTrue(sheets.isBeatVisible(0, controller.getPlayingBeat()));

        // pausing holds the position
        player.findViewById(R.id.player_play_button).performClick();
        waitUntil(() -> !controller.isPlaying(), 2000);
        int pausedAt = controller.getPlayingBeat().getSn();
        PlayerFixture.runFor(300);
        assertEquals(pausedAt, controller.getPlayingBeat().getSn());

        // the next song of the playlist, from the playlist strip
        player.findViewById(R.id.playlist_tab).performClick();
        RecyclerView playlist = player.findViewById(R.id.playlist_list);
        waitUntil(() -> playlist.getChildCount() == 2, 3000);
        playlist.getChildAt(1).performClick();
        activity.newIntent(shadowOf(player).getNextStartedActivity());
        waitUntil(() -> controller.isReady() && controller.getProductIndex() == 1, 5000);

        // leaving keeps the session, and the home screen opens the player on it again
        activity.pause().stop().destroy();
        activity = null;
        Robolectric.buildActivity(GartetorHomeActivity.class).setup();
        Intent reopened;
        do {
            reopened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!PlayerActivityV2.class.getName().equals(reopened.getComponent().getClassName()));
        assertEquals(Arrays.asList("101", "104"), reopened.getStringArrayListExtra(PlayerActivityV2.KEY_PRODUCT_LIST));
        assertEquals(1, reopened.getIntExtra(PlayerActivityV2.KEY_PRODUCT_LIST_INDEX, -1));
    }
}
