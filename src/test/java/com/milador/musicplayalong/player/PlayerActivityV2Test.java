package com.milador.musicplayalong.player;

import static com.milador.musicplayalong.player.PlayerFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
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
    public void playsAlongWithTheScore() {
        String productId = PlayerFixture.downloadedProduct(server);
        PlayerActivityV2 player = openPlayer(productId);
        PlayerController controller = controller(player);
        SheetRecyclerView sheets = player.findViewById(R.id.sheet_view_pager);
        TextView preCount = player.findViewById(R.id.pre_count_text);

        // the score's pages are shown, starting on the first
        waitUntil(() -> sheets.getChildCount() > 0, 5000);
        assertEquals(4000, controller.getDuration());

        player.findViewById(R.id.player_play_button).performClick();
        // the count-in counts the first bar's beats
        waitUntil(() -> preCount.getVisibility() == View.VISIBLE && "2".contentEquals(preCount.getText()), 5000);
        waitUntil(() -> controller.getPlayingBeat().getSn() >= 6, 5000);
        assertEquals(View.GONE, preCount.getVisibility());
        assertTrue(sheets.isBeatVisible(0, controller.getPlayingBeat()));

        player.findViewById(R.id.player_play_button).performClick();
        waitUntil(() -> !controller.isPlaying(), 2000);
        int pausedAt = controller.getPlayingBeat().getSn();
        waitUntil(() -> true, 0);
        assertEquals(pausedAt, controller.getPlayingBeat().getSn());
        assertFalse(controller.isPlaying());
    }
}
