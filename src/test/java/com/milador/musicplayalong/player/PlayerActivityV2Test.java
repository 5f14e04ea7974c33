/*
 * These Robolectric tests open PlayerActivityV2 on products that PlayerFixture marks as
 * downloaded, with the media extractor and audio track shadowed, and drive it the way a user
 * would. They use its buttons, dialogs, mixer, volume panel, taps on the sheet and the note panel.
 * Results are read from the PlayerController, from private fields reached through
 * PlayerFixture.field, from samples recorded off the audio output, and from listeners put on the
 * count-in text and the MIDI notes. The activity field holds the open player so that closePlayer
 * can tear it down and release the fixture after each test. A test that destroys the player itself
 * sets the field to null first. Checks that depend on time go through waitUntil with a 30000
 * limit.
 */
package com.milador.musicplayalong.player;

import static com.milador.musicplayalong.player.PlayerFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.robolectric.RuntimeEnvironment;

import com.milador.musicplayalong.LibraryTestBase;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.player.model.MidiNote;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import server.ProductZip;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


@RunWith(DeviceBuffersRunner.class)
@Config(shadows = {ShadowPcmMediaExtractor.class, ShadowPacedAudioTrack.class})
public class PlayerActivityV2Test extends LibraryTestBase {
    // Set by openPlayer and read by closePlayer and by tests that drive the lifecycle or hand in a
    // new intent.
    private ActivityController<PlayerActivityV2> activity;

    @After
    public void closePlayer() {
        // Null when no player was opened or the test already destroyed it; skipping then avoids a
        // second destroy.
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        // Runs whether or not a player was opened.
        PlayerFixture.release();
    }

    // Keeps the controller in the field, so closePlayer can close the player even when the test
    // fails.
    private PlayerActivityV2 openPlayer(String... productIds) {
        activity = PlayerFixture.openPlayer(productIds);
        return activity.get();
    }

    private static PlayerController controller(PlayerActivityV2 player) {
        return PlayerFixture.controller(player);
    }

    @Test
    public void playsAlongWithTheScoreAndThePlaylist() {
        // The products are made downloaded before the player opens, so it finds their files.
        PlayerFixture.downloadedProducts("101", "104");
        PlayerActivityV2 player = openPlayer("101", "104");
        PlayerController controller = controller(player);
        SheetRecyclerView sheets = player.findViewById(R.id.sheet_view_pager);
        TextView preCount = player.findViewById(R.id.pre_count_text);

        // the music pages of the score are shown, from its first beat on
        waitUntil(() -> sheets.getChildCount() > 0 && sheets.isBeatVisible(0, controller.getPlayingBeat()), 30000);
        assertEquals(4000, controller.getDuration());

        // playing: the count-in counts the first bar, then the cursor follows onto the next page
        List<String> counted = shown(preCount);
        List<MidiNote> sent = midiNotesSent(controller);
        player.findViewById(R.id.player_play_button).performClick();
        waitUntil(() -> counted.contains("2"), 30000);
        waitUntil(() -> controller.getPlayingBeat().getSn() >= 6, 30000);
        assertEquals(View.GONE, preCount.getVisibility());
        assertTrue(sheets.isBeatVisible(0, controller.getPlayingBeat()));
        // the song's notes (a middle C a beat) go to the tutor as they pass
        assertFalse("no note of the song was sent", sent.isEmpty());
        assertEquals(60, sent.get(0).getPitch());

        // pausing holds the position
        player.findViewById(R.id.player_play_button).performClick();
        waitUntil(() -> !controller.isPlaying(), 30000);
        // Time moves on 300 while paused; the beat number must stay the same.
        int pausedAt = controller.getPlayingBeat().getSn();
        PlayerFixture.runFor(300);
        assertEquals(pausedAt, controller.getPlayingBeat().getSn());
        // sharedLink presses share itself and returns what the copy item put on the clipboard.
        assertTrue(sharedLink(player).endsWith("/product/101"));

        // the next song of the playlist, from the playlist strip; the share is now of that song
        player.findViewById(R.id.playlist_tab).performClick();
        RecyclerView playlist = player.findViewById(R.id.playlist_list);
        waitUntil(() -> playlist.getChildCount() == 2, 30000);
        playlist.getChildAt(1).performClick();
        // The intent that the playlist row started is handed to the open activity, so the same
        // player switches song instead of a second one being built.
        activity.newIntent(shadowOf(player).getNextStartedActivity());
        waitUntil(() -> controller.isReady() && controller.getProductIndex() == 1, 30000);
        String link = sharedLink(player);
        assertTrue(link, link.endsWith("/product/104"));

        // leaving keeps the session, and the home screen opens the player on it again
        activity.pause().stop().destroy();
        // Already destroyed, so closePlayer must not destroy it again.
        activity = null;
        Robolectric.buildActivity(GartetorHomeActivity.class).setup();
        Intent reopened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The home screen may start other screens first; intents are skipped until one names
        // PlayerActivityV2, or none are left (null, which the next line catches).
        while (reopened != null && (reopened.getComponent() == null
                || !PlayerActivityV2.class.getName().equals(reopened.getComponent().getClassName()))) {
            reopened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(reopened);
        assertEquals(Arrays.asList("101", "104"), reopened.getStringArrayListExtra(PlayerActivityV2.KEY_PRODUCT_LIST));
        // Index 1 is 104, the song picked from the playlist.
        assertEquals(1, reopened.getIntExtra(PlayerActivityV2.KEY_PRODUCT_LIST_INDEX, -1));
    }

    /** The link the player's share board copies. */
    private static String sharedLink(PlayerActivityV2 player) {
        player.findViewById(R.id.player_share_button).performClick();
        ListView board = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < board.getCount(); i++) {
            // Scans the share board for the item whose text is the copy-link string and clicks it;
            // the link is then read back from the clipboard.
            if (player.getString(R.string.share_copy_link).equals(board.getItemAtPosition(i).toString())) {
                shadowOf(board).performItemClick(i);
            }
        }
        return ((ClipboardManager) player.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    @Test
    public void aScoreWithoutPageTurnsStillCountsIn() {
        // the score of 101 as the server makes it, less its page turns ("flip")
        synchronized (server.state()) {
            JsonObject product = server.state().products.get("101");
            String score = new String(ProductZip.entries(product).get("score.cdata"), StandardCharsets.UTF_8);
            JsonObject extra = new JsonObject();
            // (?s) lets . match line breaks. The lazy .*? stops at the first
            // "<key>precount</key>", and the lookahead keeps that key, so only the flip entry up
            // to it is removed.
            extra.addProperty("score.cdata", score.replaceFirst("(?s)<key>flip</key>.*?(?=<key>precount</key>)", ""));
            // The edited score goes into the product's Files under Extra before the product is
            // made downloaded.
            product.getAsJsonObject("Files").add("Extra", extra);
        }
        PlayerFixture.downloadedProducts("101");
        PlayerActivityV2 player = openPlayer("101");
        PlayerController controller = controller(player);

        // its first bar is still counted in
        List<String> counted = shown(player.findViewById(R.id.pre_count_text));
        player.findViewById(R.id.player_play_button).performClick();
        // The count-in text must have shown "2" by the time the cursor reaches beat 5.
        waitUntil(() -> controller.getPlayingBeat().getSn() >= 5, 30000);
        assertTrue(counted.toString(), counted.contains("2"));
    }

    @Test
    public void aMissingBackgroundStillOpensThePlayer() {
        PlayerFixture.downloadedProducts("101");
        // A background file that does not exist; the player must still reach ready.
        SharedPrefManager.shared().setPlayerBackground("file:///no/such/background.png");
        PlayerController controller = controller(openPlayer("101"));
        assertTrue(controller.isReady());
    }

    /** The tempo and pitch stage the mix goes through. */
    private static ZtxProcessor processor(PlayerController controller) {
        // Two private fields are read by name: soundManager, declared on PlayControllerV2, then
        // processor, declared on MixerPlayer. Renaming either field breaks this helper.
        Object mixer = PlayerFixture.field(controller, PlayControllerV2.class, "soundManager");
        return (ZtxProcessor) PlayerFixture.field(mixer, MixerPlayer.class, "processor");
    }

    // Returns the dialog, so presses on the same dialog can be chained, as for the two up presses.
    private static Dialog click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        return dialog;
    }

    @Test
    public void dialogsChangeTempoPitchAndCursor() {
        PlayerFixture.downloadedProducts("101");
        PlayerActivityV2 player = openPlayer("101");
        PlayerController controller = controller(player);
        ZtxProcessor processor = processor(controller);

        // tempo: 120 BPM +10 plays 130/120 as fast
        player.findViewById(R.id.player_bpm_button).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.increase_bpm_button);
        assertEquals(130, controller.getBpm());
        // 130 / 120 is about 1.0833, the rate the processor must play at.
        assertEquals(130 / 120f, processor.getTempo(), 1e-6);
        waitUntil(() -> "130".contentEquals(((TextView) player.findViewById(R.id.player_bpm_button)).getText()), 30000);

        // transpose two semitones up, then tune A4 to 441 Hz: both shift the pitch
        player.findViewById(R.id.player_transpose_button).performClick();
        // Both up presses go to the same transpose dialog; confirm is then pressed on the dialog
        // shown last.
        click(click(ShadowDialog.getLatestDialog(), R.id.up_button), R.id.up_button);
        click(ShadowDialog.getLatestDialog(), R.id.confirm_button);
        assertEquals(2, controller.getTranspose());
        assertEquals(2f, processor.getPitchSemi(), 1e-4);
        player.findViewById(R.id.player_tune_button).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.pitch_up_button);
        assertEquals(441, controller.getTune());
        // Transpose and tune add up: 12 * log2(441 / 440) is about 0.0393, so the expected shift
        // is about 2.0393 semitones.
        assertEquals(2 + 12 * Math.log(441 / 440.0) / Math.log(2), processor.getPitchSemi(), 1e-4);

        // cursor delay: four steps of 50 ms, applied with the sound button, and kept
        player.findViewById(R.id.player_midi_button).performClick();
        Dialog delay = ShadowDialog.getLatestDialog();
        // Four presses of 50 each make the 200 that both the controller and the saved preference
        // must hold.
        for (int i = 0; i < 4; i++) {
            click(delay, R.id.pitch_up_button);
        }
        ((ToggleButton) delay.findViewById(R.id.play_sound_button)).setChecked(true);
        assertEquals(200, controller.getAudioDeviceDelay());
        assertEquals(200, SharedPrefManager.shared().getCursorDelayMsec());

        // the count-in still counts the bar at the new tempo
        List<String> counted = shown(player.findViewById(R.id.pre_count_text));
        player.findViewById(R.id.player_play_button).performClick();
        waitUntil(() -> counted.contains("3"), 30000);
    }

    /** The notes of the song the controller hands on (to the tutor) from now on. */
    private static List<MidiNote> midiNotesSent(PlayerController controller) {
        // The list is synchronized because the test reads it while the listener adds to it.
        List<MidiNote> notes = Collections.synchronizedList(new ArrayList<>());
        controller.addUpdateListener(new SimplePlayerControllerListener() {
            @Override
            public void onMidiNote(List<MidiNote> midiNotes) {
                notes.addAll(midiNotes);
            }
        });
        return notes;
    }

    /** Each text the view shows from now on (the count-in may pass several between two looks). */
    private static List<String> shown(TextView view) {
        List<String> texts = Collections.synchronizedList(new ArrayList<>());
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only texts set while the view is visible are kept, so a change made while the
                // count-in is hidden is not counted.
                if (view.getVisibility() == View.VISIBLE) {
                    texts.add(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return texts;
    }

    /** The last left sample written to the audio output. */
    private static short last(List<Short> output) {
        // Locks the list itself, so the empty check and the read of the last element see the same
        // state; an empty output reads as 0.
        synchronized (output) {
            return output.isEmpty() ? 0 : output.get(output.size() - 1);
        }
    }

    /** A tap in the middle of a beat of the page on screen. */
    private static void tap(SheetRecyclerView sheets, Beat beat) {
        for (int i = 0; i < sheets.getChildCount(); i++) {
            // Skips children that are not pages or are not visible, so the tap lands on the page
            // on screen.
            if (!(sheets.getChildAt(i) instanceof SheetViewV2) || sheets.getChildAt(i).getVisibility() != View.VISIBLE) {
                continue;
            }
            SheetViewV2 page = (SheetViewV2) sheets.getChildAt(i);
            // mapRect turns the beat's touch rect into the page view's coordinates; the tap goes
            // to its center.
            RectF rect = page.mapRect(beat.getTouchRect());
            long now = SystemClock.uptimeMillis();
            page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
            // Down and up at the same point, 50 apart, make a tap and not a drag.
            page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
            // a single tap is known once no second tap follows
            PlayerFixture.runFor(400);
            return;
        }
        throw new AssertionError("no page on screen");
    }

    @Test
    public void mixerAndRepeatShapeThePlayback() {
        PlayerFixture.downloadedProducts("101");
        PlayerActivityV2 player = openPlayer("101");
        PlayerController controller = controller(player);
        List<Short> output = PlayerFixture.recordOutput();

        // the song repeats, so it still sounds however long the mix changes take
        player.findViewById(R.id.player_repeat_button).performClick();
        // both hands sound, the click track starts muted: 1000 + 2000
        player.findViewById(R.id.player_play_button).performClick();
        waitUntil(() -> last(output) == 3000, 30000);

        // the mixer mutes the left hand
        MixerLayout mixer = player.findViewById(R.id.player_mixer);
        // Child 1 of the mixer is the left hand; with it muted, only the right hand's 1000 is
        // left.
        mixer.getChildAt(1).performClick();
        assertFalse(controller.isMusicOn(1));
        waitUntil(() -> last(output) == 1000, 30000);

        // the volume panel halves the right hand
        player.findViewById(R.id.volume_tab).performClick();
        ViewGroup volumes = player.findViewById(R.id.volume_list);
        SeekBar rightHand = volumes.getChildAt(0).findViewById(R.id.volume_seekbar);
        // The slider listener is called directly with fromUser true, as a drag would call it; 50
        // halves the right hand from 1000 to 500.
        shadowOf(rightHand).getOnSeekBarChangeListener().onProgressChanged(rightHand, 50, true);
        assertEquals(50, controller.getVolume(0));
        waitUntil(() -> last(output) == 500, 30000);

        // A-B repeat between beats 2 and 3, marked on the first page: the playback keeps going
        // back to A
        player.findViewById(R.id.player_play_button).performClick();
        waitUntil(() -> !controller.isPlaying(), 30000);
        // After the pause, reset brings the first page back to beat 0 before A and B are marked.
        player.findViewById(R.id.player_reset_button).performClick();
        SheetRecyclerView sheets = player.findViewById(R.id.sheet_view_pager);
        waitUntil(() -> sheetBeats(sheets).get(0).getSn() == 0, 30000);
        player.findViewById(R.id.player_replay_button).performClick();
        assertTrue(controller.isReplay());
        List<Beat> beats = sheetBeats(sheets);
        tap(sheets, beats.get(2));
        // The first tap sets A and the second sets B; the sn checks show that list index and beat
        // number match here.
        tap(sheets, beats.get(3));
        assertEquals(2, controller.getReplayABeat().getSn());
        assertEquals(3, controller.getReplayBBeat().getSn());
        assertTrue(controller.isPlaying());
        List<Integer> heard = new ArrayList<>();
        // Each change of the playing beat is logged once. The wait ends when beat 3 has been heard
        // and beat 2 is heard again after it; for example, [2, 3, 2] ends it.
        waitUntil(() -> {
            int sn = controller.getPlayingBeat().getSn();
            if (heard.isEmpty() || heard.get(heard.size() - 1) != sn) {
                heard.add(sn);
            }
            return heard.indexOf(3) >= 0 && heard.lastIndexOf(2) > heard.indexOf(3);
        }, 30000);
        // (the last buffer before the stop may reach just past B, into the next beat)
        assertTrue(heard.toString(), Collections.min(heard) == 2 && Collections.max(heard) <= 4);
    }

    @Test
    public void raisingAMutedTrackOnTheVolumePanelTurnsItOn() {
        PlayerFixture.downloadedProducts("101");
        PlayerActivityV2 player = openPlayer("101");
        PlayerController controller = controller(player);

        // the mixer mutes the left hand, whose slider then shows 0; raising it to 30 brings it back
        MixerLayout mixer = player.findViewById(R.id.player_mixer);
        // Waits until the mixer has a second child, the left hand's switch.
        waitUntil(() -> mixer.getChildCount() > 1, 30000);
        mixer.getChildAt(1).performClick();
        assertFalse(controller.isMusicOn(1));
        // Muting leaves the stored volume above 30, so the later 30 shows the slider's value was
        // applied.
        assertTrue(controller.getVolume(1) > 30);
        player.findViewById(R.id.volume_tab).performClick();
        ViewGroup volumes = player.findViewById(R.id.volume_list);
        waitUntil(() -> volumes.getChildCount() > 1, 30000);
        SeekBar leftHand = volumes.getChildAt(1).findViewById(R.id.volume_seekbar);
        shadowOf(leftHand).getOnSeekBarChangeListener().onProgressChanged(leftHand, 30, true);
        assertTrue(controller.isMusicOn(1));
        assertEquals(30, controller.getVolume(1));
    }

    /** The beats of the first music page, with the lead-in before them. */
    private static List<Beat> sheetBeats(SheetRecyclerView sheets) {
        for (int i = 0; i < sheets.getChildCount(); i++) {
            if (sheets.getChildAt(i) instanceof SheetViewV2 && sheets.getChildAt(i).getVisibility() == View.VISIBLE) {
                // Reads the private data field of the first visible page; its beatList includes
                // the lead-in.
                return ((SheetData) PlayerFixture.field(sheets.getChildAt(i), SheetViewV2.class, "data")).beatList;
            }
        }
        throw new AssertionError("no page on screen");
    }

    /** The page on screen, once its sheet is laid out. */
    private static SheetViewV2 pageOnScreen(SheetRecyclerView sheets) {
        for (int i = 0; i < sheets.getChildCount(); i++) {
            View child = sheets.getChildAt(i);
            if (child instanceof SheetViewV2 && child.getVisibility() == View.VISIBLE
                    && PlayerFixture.field(child, SheetViewV2.class, "invertedMatrix") != null) {
                return (SheetViewV2) child;
            }
        }
        return null;
    }

    /** The strokes drawn on the page since its notes were last saved. */
    @SuppressWarnings("unchecked")
    private static List<DrawRecord> strokes(SheetViewV2 page) {
        // Two reflective reads: the page's note field, then that note's drawRecordList.
        return (List<DrawRecord>) PlayerFixture.field(PlayerFixture.field(page, SheetViewV2.class, "note"), SheetNoteV2.class, "drawRecordList");
    }

    @Test
    public void aDotIsNotedWhereItIsTapped() {
        SheetViewV2 page = notesOnFirstPage();

        // a tap in the middle of the page marks the middle of its 768x1024 notes
        SketchBoardView board = findBoard(ShadowDialog.getLatestDialog().findViewById(android.R.id.content));
        int[] at = new int[2];
        page.getLocationOnScreen(at);
        float x = at[0] + page.getWidth() / 2f;
        float y = at[1] + page.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // A wait whose condition is already true, with a zero limit, lets pending work run before
        // the strokes are read.
        waitUntil(() -> true, 0);
        DrawRecord dot = strokes(page).get(0);
        assertTrue(dot.isDot());
        // The center of the page maps to half of 768 by 1024, that is (384, 512), within 1.
        assertEquals(384, dot.getOriginalX(), 1);
        assertEquals(512, dot.getOriginalY(), 1);
    }

    /** The first page of a downloaded song's player, with the note panel opened on it. */
    private SheetViewV2 notesOnFirstPage() {
        PlayerFixture.downloadedProducts("101");
        PlayerActivityV2 player = openPlayer("101");
        SheetRecyclerView sheets = player.findViewById(R.id.sheet_view_pager);
        // Waits until a page is laid out before the note panel is opened over it.
        waitUntil(() -> pageOnScreen(sheets) != null, 30000);
        SheetViewV2 page = pageOnScreen(sheets);
        player.findViewById(R.id.player_note_button).performClick();
        return page;
    }

    /** A stroke across the middle of the page, drawn on the note panel's sketch board. */
    private static void stroke(Dialog panel, SheetViewV2 page) {
        ViewGroup content = panel.findViewById(android.R.id.content);
        SketchBoardView board = findBoard(content);
        int[] at = new int[2];
        page.getLocationOnScreen(at);
        float y = at[1] + page.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The stroke runs at mid-height from 20 inside the left edge, through the middle, to 20
        // inside the right edge.
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 20, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, at[0] + page.getWidth() / 2f, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, at[0] + page.getWidth() - 20, y, 0));
        waitUntil(() -> true, 0);
    }

    private static SketchBoardView findBoard(View view) {
        if (view instanceof SketchBoardView) {
            return (SketchBoardView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SketchBoardView found = findBoard(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A PNG whose writing has ended: its last chunk, IEND, is there. */
    private static boolean written(File png) {
        try {
            byte[] bytes = Files.readAllBytes(png.toPath());
            // A PNG ends with the IEND chunk: a 4-byte length, the type "IEND" and a 4-byte CRC,
            // so the type sits at length - 8. The length check rules out files too short to hold
            // that chunk.
            return bytes.length > 12 && "IEND".equals(new String(bytes, bytes.length - 8, 4, StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            // An unreadable or missing file counts as not written yet, so waitUntil keeps polling.
            return false;
        }
    }

    @Test
    public void notesAreDrawnSavedAndShownAgain() {
        SheetViewV2 page = notesOnFirstPage();
        PlayerActivityV2 player = activity.get();

        // the pen in red
        Dialog panel = ShadowDialog.getLatestDialog();
        click(panel, R.id.note_pen_button);
        RadioGroup colours = ShadowDialog.getLatestDialog().findViewById(R.id.pen_color_group);
        // Child 1 of the colour group matches entry 1 of note_pen_color_list, the colour the first
        // stroke must carry.
        colours.check(colours.getChildAt(1).getId());
        int red = player.getResources().getIntArray(R.array.note_pen_color_list)[1];
        stroke(panel, page);
        assertEquals(1, strokes(page).size());
        assertEquals(red, strokes(page).get(0).getColor());
        assertFalse(strokes(page).get(0).isErase());

        // the eraser rubs out
        click(panel, R.id.note_eraser_button);
        stroke(panel, page);
        // The eraser stroke is added as a second record, after the red one.
        assertTrue(strokes(page).get(1).isErase());

        // leaving the panel saves the page's notes beside its sheet
        SheetData data = (SheetData) PlayerFixture.field(page, SheetViewV2.class, "data");
        // The notes file sits beside the page's sheet file, under the same name plus ".note".
        File saved = new File(data.filePath + ".note");
        click(panel, R.id.note_exit_button);
        // Waits until the file has its final chunk, not only until it exists, so a file still
        // being written is not taken as saved.
        waitUntil(() -> written(saved), 30000);

        // opened again, the page shows them
        activity.pause().stop().destroy();
        activity = null;
        player = openPlayer("101");
        SheetRecyclerView again = player.findViewById(R.id.sheet_view_pager);
        // Waits until the reopened page has loaded its note, which must hold the saved strokes.
        waitUntil(() -> pageOnScreen(again) != null && PlayerFixture.field(pageOnScreen(again), SheetViewV2.class, "note") != null, 30000);
        assertFalse(((SheetNoteV2) PlayerFixture.field(pageOnScreen(again), SheetViewV2.class, "note")).isEmpty());

        // save picture writes every page, marked, to the pictures
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        player.findViewById(R.id.player_save_pic_button).performClick();
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gartetor");
        // Files are named after the song title and page number. The test waits for page 5 and then
        // checks page 1.
        waitUntil(() -> new File(pictures, "Moonlight Sonata_5.png").exists(), 30000);
        assertTrue(new File(pictures, "Moonlight Sonata_1.png").exists());
    }
}
