/*
 * Checks that choosing a sheet background in the player's settings is saved to shared preferences
 * and reaches both the player's model and the sheet page it shows. background() reads private
 * fields through PlayerFixture.field: backgroundImage on the model, or sheetBackground on the
 * first SheetViewV2 child of the sheet pager. The test records the model's first image and clicks
 * the cream radio button. It then waits for the model's image to change, and afterwards for the
 * page to hold that same object.
 */
package com.milador.musicplayalong.settings;

import static com.milador.musicplayalong.player.PlayerFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.player.PlayerActivityV2;
import com.milador.musicplayalong.player.PlayerFixture;
import com.milador.musicplayalong.player.ShadowPacedAudioTrack;
import com.milador.musicplayalong.player.ShadowPcmMediaExtractor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@Config(shadows = {ShadowPcmMediaExtractor.class, ShadowPacedAudioTrack.class})
public class PlayerBackgroundsActivityTest extends LibraryTestBase {
    // This path is also the tag of the cream radio button, and it is the value saved to
    // preferences and to the model's backgroundImagePath.
    private static final String CREAM = "assets://backgrounds/bg_cream.png";

    private ActivityController<PlayerActivityV2> player;
    private ActivityController<PlayerBackgroundsActivity> settings;

    @After
    public void close() {
        if (settings != null) {
            settings.pause().stop().destroy();
        }
        if (player != null) {
            player.pause().stop().destroy();
        }
        PlayerFixture.release();
    }

    /** What the player's model and the page on screen draw the sheet on. */
    private static Object background(PlayerActivityV2 screen, String owner) {
        Object model = PlayerFixture.field(screen, PlayerActivityV2.class, "model");
        // Any owner other than "model" reads the page.
        if (owner.equals("model")) {
            return PlayerFixture.field(model, model.getClass(), "backgroundImage");
        }
        ViewGroup sheets = screen.findViewById(R.id.sheet_view_pager);
        // The pager may hold other children, so only the first whose simple class name is
        // SheetViewV2 counts. null is returned while none is attached, which the test's waits
        // allow for.
        for (int i = 0; i < sheets.getChildCount(); i++) {
            View page = sheets.getChildAt(i);
            if (page.getClass().getSimpleName().equals("SheetViewV2")) {
                return PlayerFixture.field(page, page.getClass(), "sheetBackground");
            }
        }
        return null;
    }

    @Test
    public void theChosenBackgroundIsKeptAndShownByThePlayer() {
        PlayerFixture.downloadedProducts("101");
        player = PlayerFixture.openPlayer("101");
        PlayerActivityV2 screen = player.get();
        // The wait ensures a sheet page has a background before the model's starting image is
        // captured.
        waitUntil(() -> background(screen, "page") != null, 30000);
        // The starting image is kept by reference, so a change can be detected with != without
        // knowing its contents.
        Object white = background(screen, "model");

        // the player's settings list the backgrounds; choosing one keeps it
        screen.findViewById(R.id.player_setting_button).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        settings = Robolectric.buildActivity(PlayerBackgroundsActivity.class, open).setup();
        RadioGroup backgrounds = settings.get().findViewById(R.id.sheet_background_group);
        // The three backgrounds may load after the screen opens, hence the wait.
        waitUntil(() -> backgrounds.getChildCount() == 3, 30000);
        RadioButton cream = backgrounds.findViewWithTag(CREAM);
        cream.performClick();
        // The click by itself must persist the choice, with no confirm step.
        assertEquals(CREAM, SharedPrefManager.shared().getPlayerBackground());

        // the player draws its pages on it
        waitUntil(() -> background(screen, "model") != white, 30000);
        assertEquals(CREAM, PlayerFixture.field(PlayerFixture.field(screen, PlayerActivityV2.class, "model"),
                PlayerFixture.field(screen, PlayerActivityV2.class, "model").getClass(), "backgroundImagePath"));
        // The page must share the model's object, not a copy, so both the wait and assertSame
        // compare identity.
        waitUntil(() -> background(screen, "page") == background(screen, "model"), 30000);
        assertSame(background(screen, "model"), background(screen, "page"));
    }
}
