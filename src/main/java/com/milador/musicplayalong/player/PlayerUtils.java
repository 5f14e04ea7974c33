/*
 * Static helpers for the player screen: a sheet-to-view matrix, dp to pixel conversion, dimming of
 * disabled views, and rules for which buttons are enabled. The rules combine
 * playerController.isReady, ModeController exam mode, TutorManager mode, and two product checks
 * taken from PlayerModelV2: whether the current music info is mode 3, treated as play-only, and
 * whether the product has an accompaniment item.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;

class PlayerUtils {
    static final int ANIMATION_DURATION = 200;

    /**
     * Older player: maps the 768x1024 sheet space into a view of this size, centred.
     */
    static Matrix calculateMatrix(int width, int height) {
        Matrix matrix = new Matrix();
        // CENTER keeps the aspect ratio; for a 1536x1024 view the scale is min(2, 1) = 1, and the
        // sheet is shifted right by (1536 - 768) / 2 = 384.
        matrix.setRectToRect(new RectF(0, 0, 768, 1024), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        return matrix;
    }

    static float convertDpToPixel(float dp, Context context) {
        // With density 2.0, 16 dp gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Dims each view to match its enabled state, so it must be called after setEnabled changes;
     * null entries are skipped.
     */
    static void updateViewEnable(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setAlpha(view.isEnabled() ? 1f : 0.3f);
            }
        }
    }


    /**
     * Enabled only when the player is ready, not in exam mode, tutor is off and the product is not
     * play-only.
     */
    static boolean isButtonEnabled(PlayerModelV2 model, PlayerController playerController, ModeController modeController, TutorManager tutorManager) {
        boolean isExamMode = modeController.isExamMode();
        boolean tutorEnable = tutorManager.getMode() != TutorManager.MODE_OFF;
        boolean isPlayOnlyMode = isPlayOnlyMode(model, playerController);
        return playerController.isReady() && !isExamMode && !tutorEnable && !isPlayOnlyMode;
    }

    /**
     * Unlike isButtonEnabled, tutor mode is not checked, and a default BPM of 0 disables the
     * button.
     */
    static boolean isBpmButtonEnabled(PlayerModelV2 model, PlayerController playerController, ModeController modeController) {
        boolean isExamMode = modeController.isExamMode();
        boolean isPlayOnlyMode = isPlayOnlyMode(model, playerController);
        boolean hasDefaultBpm = playerController.getDefaultBpm() != 0;
        return playerController.isReady() && !isExamMode && hasDefaultBpm && !isPlayOnlyMode;
    }

    /**
     * Exam mode itself is not checked; the product must have an accompaniment item.
     */
    static boolean isExamButtonEnabled(PlayerModelV2 model, PlayerController playerController, TutorManager tutorManager) {
        boolean hasAcc = hasAcc(model, playerController);
        boolean tutorEnable = tutorManager.getMode() != TutorManager.MODE_OFF;
        boolean isPlayOnlyMode = isPlayOnlyMode(model, playerController);
        return playerController.isReady() && hasAcc && !tutorEnable && !isPlayOnlyMode;
    }

    static boolean isTutorButtonEnabled(PlayerController playerController, ModeController modeController) {
        boolean isExamMode = modeController.isExamMode();
        return playerController.isReady() && !isExamMode;
    }

    static boolean isResetButtonEnabled(PlayerController playerController, ModeController modeController) {
        boolean isExamMode = modeController.isExamMode();
        return playerController.isReady() && !isExamMode;
    }

    static boolean isRepeatButtonEnabled(PlayerController playerController, ModeController modeController) {
        boolean isExamMode = modeController.isExamMode();
        return playerController.isReady() && !isExamMode;
    }

    static boolean isMoreButtonEnabled(PlayerController playerController, ModeController modeController, TutorManager tutorManager) {
        boolean isExamMode = modeController.isExamMode();
        boolean tutorEnable = tutorManager.getMode() != TutorManager.MODE_OFF;
        return playerController.isReady() && !isExamMode && !tutorEnable;
    }

    /**
     * Relies on the cache-only getMusicInfo, so this is false until music info has been loaded,
     * and false for a negative index.
     */
    private static boolean isPlayOnlyMode(PlayerModelV2 model, PlayerController playerController) {
        int productIndex = playerController.getProductIndex();
        MusicInfo musicInfo = productIndex >= 0 ? model.getMusicInfo(productIndex) : null;
        return (musicInfo != null && musicInfo.isMode3());
    }

    /**
     * getProduct may load the product on the caller's thread when it is not cached.
     */
    private static boolean hasAcc(PlayerModelV2 model, PlayerController playerController) {
        int productIndex = playerController.getProductIndex();
        ProductV3 product = productIndex >= 0 ? model.getProduct(productIndex) : null;
        return product != null && !TextUtils.isEmpty(product.getItemAcc());
    }
}
