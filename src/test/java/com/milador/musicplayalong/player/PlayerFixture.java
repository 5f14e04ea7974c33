package com.milador.musicplayalong.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.MusicMp3V3;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.filedownload.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import server.ApiStandIn;

/**
 * What the player's tests share: Amy signed in against the API stand-in, products downloaded by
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
     * Signs Amy in, downloads the products (101 is hers, 104 is free) and makes their tracks
     * playable.
     */
    public static void downloadedProducts(ApiStandIn server, String... productIds) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn(server, "100001");

        for (final String productId : productIds) {
            Intent download = new Intent(app, DownloadService.class)
                    .setAction(DownloadService.ACTION_START)
                    .putExtra(DownloadService.EXTRO_DOWNLOAD_PRODUCT_ID, productId)
                    .putExtra(DownloadService.EXTRO_DOWNLOAD_PRODUCT_TYPE, "1");
            Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
            waitUntil(() -> {
                ProductV3 product = ProductHelper.obtain(app).getPlayerProduct(productId);
                return product != null && product.getStatus() == 4;
            }, 20000);
            registerTracks(ProductHelper.obtain(app).getPlayerProduct(productId));
        }
    }

    static void release() {
        ShadowPcmMediaExtractor.clear();
    }

    /** As a returning user: the member's token and id stored, the profile fetched. */
    static void signIn(ApiStandIn server, String memberNo) {
        SharedPrefManager pref = SharedPrefManager.shared();
        pref.setTokenId(server.token(memberNo));
        pref.setUserId(memberNo);
        AtomicReference<PackedData<GartetorUser>> user = new AtomicReference<>();
        AppModelManager.shared().asyncFetchUser().subscribe(user::set, e -> {
            throw new AssertionError(e);
        });
        waitUntil(() -> user.get() != null, 10000);
    }

    /** Each track: its level for the score's length, in the file's place. */
    private static void registerTracks(ProductV3 product) {
        List<MusicMp3V3> tracks = product.getMusicFiles().getMusicMP3();
        int frames = SAMPLE_RATE * 4;
        for (int t = 0; t < tracks.size(); t++) {
            byte[] pcm = new byte[frames * 4];
            for (int i = 0; i < frames * 2; i++) {
                pcm[i * 2] = (byte) (TRACK_LEVELS[t] & 0xff);
                pcm[i * 2 + 1] = (byte) (TRACK_LEVELS[t] >> 8);
            }
            ShadowPcmMediaExtractor.register(Uri.decode(tracks.get(t).getMp3File()), pcm, SAMPLE_RATE, 2);
        }
    }

    /**
     * Runs the main looper until the condition holds, moving the app's clock on with the real
     * one, so that the player's timed updates run while its audio thread plays.
     */
    static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long start = System.currentTimeMillis();
        long last = start;
        while (!condition.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now - start > timeoutMillis) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app for this long. */
    static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() >= end, millis + 1000);
    }

    /** Left samples of everything the player wrote to the audio output from now on. */
    static List<Short> recordOutput() {
        List<Short> samples = new ArrayList<>();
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
