/*
 * Builds the state the player tests start from and drives the app while they run.
 * downloadedProducts signs a member in, runs DownloadService per product, waits for both its
 * finish broadcast and the stored product, then registers a constant PCM level per track with
 * ShadowPcmMediaExtractor; openPlayer then waits until the activity's controller is ready. Every
 * wait goes through waitUntil, which moves the main looper on by real elapsed time so timed
 * callbacks keep pace with the paced audio writes. release must run after each test to drop the
 * static state these helpers fill.
 */
package com.milador.musicplayalong.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import com.milador.musicplayalong.StartTestSupport;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MusicMp3V3;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.filedownload.DownloadService;
import com.milador.musicplayalong.player.Midi.MidiDeviceManager;
import com.milador.musicplayalong.player.model.MidiNote;
import com.milador.musicplayalong.sign.LoginActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;


/**
 * What the player's tests share (with LibraryTestBase): Amy signed in, products downloaded by
 * the app's DownloadService and the decoded audio of their tracks given to the media extractor
 * (ShadowPcmMediaExtractor); with ShadowPacedAudioTrack the playback runs through the score as
 * on a device.
 */
public final class PlayerFixture {
    /** Output format of the test tracks: 8 kHz stereo, 16-bit. */
    static final int SAMPLE_RATE = 8000;
    /** Sample value of each track (left and right), so the mix tells which tracks it holds. */
    static final short[] TRACK_LEVELS = {1000, 2000, 4000};

    private PlayerFixture() {
    }

    /**
     * Signs Amy in on the sign-in screen, downloads the products (101 is hers, 104 is free) and
     * makes their tracks playable.
     */
    public static void downloadedProducts(String... productIds) {
        Application app = RuntimeEnvironment.getApplication();
        // Normal permissions of the manifest, which the system grants at install.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN);
        StartTestSupport.signInAsAmy(new Intent(app, LoginActivity.class));

        for (final String productId : productIds) {
            Intent download = new Intent(app, DownloadService.class)
                    .setAction(DownloadService.ACTION_START)
                    .putExtra(DownloadService.EXTRO_DOWNLOAD_PRODUCT_ID, productId)
                    .putExtra(DownloadService.EXTRO_DOWNLOAD_PRODUCT_TYPE, "1");
            // The task marks the product downloaded before it stores the product's files, and
            // sends its finish broadcast last: that is what this waits for.
            final AtomicBoolean finished = new AtomicBoolean();
            // The receiver is registered before the service starts, so a finish broadcast sent
            // during startCommand is still caught; it counts only a broadcast whose
            // extra_product_id is this pass's product.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (productId.equals(intent.getStringExtra("extra_product_id"))) {
                        finished.set(true);
                    }
                }
            };
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                    new IntentFilter("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH"));
            Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
            // Both conditions are needed because the product is marked downloaded before its files
            // are stored; a product not stored with its MP3 list within 30 seconds fails the test
            // with "timed out".
            waitUntil(() -> {
                ProductV3 product = ProductHelper.obtain(app).getPlayerProduct(productId);
                return finished.get() && product != null && product.getStatus() == 4
                        && product.getMusicFiles() != null && product.getMusicFiles().getMusicMP3() != null;
            }, 30000);
            // Unregistering here keeps each pass's receiver from reacting to later products'
            // broadcasts.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
            // The product is read again after the wait, so the tracks registered are those of the
            // stored product.
            registerTracks(ProductHelper.obtain(app).getPlayerProduct(productId));
        }
    }

    /** Opens the player on the products as the library screens do, and waits until it is ready. */
    public static ActivityController<PlayerActivityV2> openPlayer(String... productIds) {
        Intent intent = ProductCardUtils.getPlayerIntent(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(productIds)), 0);
        // setup() takes the activity to the resumed, visible state; the wait then idles the main
        // looper until the controller field is set and isReady, for up to 30 seconds.
        ActivityController<PlayerActivityV2> activity = Robolectric.buildActivity(PlayerActivityV2.class, intent).setup();
        PlayerActivityV2 player = activity.get();
        waitUntil(() -> controller(player) != null && controller(player).isReady(), 30000);
        return activity;
    }

    /**
     * Reads the activity's private playerController field, which is null until the activity has
     * set it.
     */
    static PlayerController controller(PlayerActivityV2 player) {
        return (PlayerController) field(player, PlayerActivityV2.class, "playerController");
    }

    /** The notes a MIDI keyboard played to the tutor. */
    @SuppressWarnings("unchecked")
    public static List<MidiNote> tutorStudentNotes() {
        // Returns the tutor's own list read by reflection, so notes added later show up in it.
        return (List<MidiNote>) field(TutorManager.instance(), TutorManager.class, "studentMidiNoteList");
    }

    /**
     * Reads a field declared on type, which may be a superclass of the target's class, since
     * getDeclaredField sees only that class's own fields; any reflection failure becomes an
     * AssertionError that fails the test.
     */
    public static Object field(Object target, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The app's process-wide singletons outlive a test's application: they go as they would with
     * the process.
     */
    public static void release() {
        // Empties the registry so a later test's extractor cannot find this test's files.
        ShadowPcmMediaExtractor.clear();
        // The loader is destroyed only when initialised, so release also works after tests that
        // loaded no image.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        MidiDeviceManager.stopAndRelease();
    }

    /** Each track: its level for the score's length, in the file's place. */
    private static void registerTracks(ProductV3 product) {
        // Each track gets four seconds: frames = 8000 * 4 = 32000, so 32000 * 4 = 128000 bytes
        // holding 64000 16-bit samples; track t takes TRACK_LEVELS[t], so a product may have at
        // most three tracks here.
        List<MusicMp3V3> tracks = product.getMusicFiles().getMusicMP3();
        int frames = SAMPLE_RATE * 4;
        for (int t = 0; t < tracks.size(); t++) {
            byte[] pcm = new byte[frames * 4];
            for (int i = 0; i < frames * 2; i++) {
                // Little-endian: 1000 (0x03E8) is written as 0xE8 then 0x03; left and right get
                // the same value because every sample is written alike.
                pcm[i * 2] = (byte) (TRACK_LEVELS[t] & 0xff);
                pcm[i * 2 + 1] = (byte) (TRACK_LEVELS[t] >> 8);
            }
            // The audio is keyed by the decoded file path, so the extractor must be given that
            // decoded form to find it.
            ShadowPcmMediaExtractor.register(Uri.decode(tracks.get(t).getMp3File()), pcm, SAMPLE_RATE, 2);
        }
    }

    /**
     * Runs the main looper until the condition holds, moving the app's clock on with the real
     * one, so that the player's timed updates run while its audio thread plays.
     */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long start = System.currentTimeMillis();
        long last = start;
        while (!condition.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now - start > timeoutMillis) {
                throw new AssertionError("timed out");
            }
            // The looper is moved on by the real time since the previous pass, at least 1 ms so a
            // pass in which no time passed still runs due tasks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            try {
                // The sleep gives the player's other threads time between passes and keeps the
                // loop from spinning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the final state change posted, so callers see the main looper
        // drained once the condition holds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app for this long. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The timeout is 30 seconds beyond the run's own length, so only a stalled loop fails it.
        waitUntil(() -> System.currentTimeMillis() >= end, millis + 30000);
    }

    /** Left samples of everything the player wrote to the audio output from now on. */
    public static List<Short> recordOutput() {
        List<Short> samples = new ArrayList<>();
        // The listener runs on the writing thread; each 4-byte stereo frame yields its first two
        // bytes as a little-endian left sample and a trailing partial frame is skipped, so readers
        // must lock the returned list as the listener does.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (samples) {
                for (int i = 0; i + 3 < data.length; i += 4) {
                    samples.add((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
                }
            }
        });
        return samples;
    }
}
