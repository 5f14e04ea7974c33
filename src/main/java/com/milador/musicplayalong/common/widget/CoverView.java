/*
 * Draws a product cover bitmap scaled to fill the view and cropped at the centre. When the product
 * is a single with a trial MP3 URL, a play icon sits over the middle, and tapping it starts or
 * stops trial playback. Playback state is static and shared by every instance: one MediaPlayer,
 * the URL it was started with, the pie drawable that shows playing, and the idle icon. Callers
 * bind a product first (bindProduct or setProduct) and then a bitmap (bindCoverBitmap or
 * setBitmap). Each bitmap or size change recomputes the draw matrix and then the icon rectangle,
 * in that order, because the rectangle is mapped through the matrix.
 */
package com.milador.musicplayalong.common.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.milador.musicplayalong.AnalyticManager;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.SimpleMediaPlayerListener;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.manager.ImageLoaderManager;

public class CoverView extends View {
    private static final String TAG = "CoverView";

    /**
     * Fallback size, a 3:4 portrait shape, used by onMeasure and calculateMatrix while no cover
     * bitmap is bound.
     */
    protected static final int DEFAULT_WIDTH = 768;

    protected static final int DEFAULT_HEIGHT = 1024;

    // 播放器相关
    private static MediaPlayer sPlayer;

    /**
     * Trial URL last passed to playMP3; a view shows the shared playing drawable only when its
     * product's trial URL equals this value.
     */
    private static String sUrlString;

    /**
     * Shared playing indicator; playMP3 replaces it with a new instance, so a view still holding
     * the old one keeps a drawable that was set to not playing.
     */
    private static PlayerPieDrawable sPlayingDrawable;

    /**
     * Idle play icon, loaded once by the first instance constructed and then shared by all.
     */
    private static Drawable IC_PLAY;

    /**
     * Callbacks for the shared player: playback starts only once preparation finishes, and
     * completion or error turns the indicator back to not playing. Returning true from onError
     * tells MediaPlayer the error was handled, so it does not also call onCompletion.
     */
    private static SimpleMediaPlayerListener sListener = new SimpleMediaPlayerListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            sPlayer.start();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            sPlayingDrawable.setPlaying(false);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            sPlayingDrawable.setPlaying(false);
            return true;
        }
    };

    // 实例相关
    private Context context;

    /**
     * When true, showPlayIcon is false, which hides the icon and lets touches on it fall through
     * to the default View handling.
     */
    private boolean disablePlayIcon;

    private ProductV3 product;

    /**
     * Already shadowed for package products; null means only the placeholder background is
     * visible.
     */
    private Bitmap coverBitmap;

    private Matrix matrix;

    private Paint coverBitmapPaint;

    /**
     * Play icon bounds in view coordinates, used both for drawing and for touch hit testing; it
     * keeps its previous value when calculatePlayIconRect finds no icon to show.
     */
    private Rect playIconRect;

    private Drawable playDrawable;

    public CoverView(Context context) {
        super(context);
        this.init(context);
    }

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public CoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.playIconRect = new Rect();
        if (IC_PLAY == null) {
            IC_PLAY = ContextCompat.getDrawable(this.getContext(),
                    R.drawable.ic_sheet_play);
        }
        if (sPlayingDrawable == null) {
            sPlayingDrawable = new PlayerPieDrawable(this.getContext());
        }
        this.coverBitmapPaint = new Paint();
        this.coverBitmapPaint.setFilterBitmap(true);

        // The loading placeholder stays as background until a cover bitmap has faded in, after
        // which bindCoverBitmap clears it.
        this.setBackgroundResource(R.drawable.img_default_loading);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting playDrawable lets invalidations from that drawable, whose callback is set to
        // this view, trigger a redraw.
        return super.verifyDrawable(who) || who == playDrawable;
    }

    public boolean isDisablePlayIcon() {
        return disablePlayIcon;
    }

    public void setDisablePlayIcon(boolean disablePlayIcon) {
        this.disablePlayIcon = disablePlayIcon;
    }

    /**
     * Precondition: product is non-null. The placeholder and bitmap are reset only when a
     * different product id replaces an existing product, so rebinding the same product or binding
     * the first one keeps the current bitmap.
     */
    public void bindProduct(ProductV3 product) {
        // 更换产品
        if (this.product != null && !this.product.getProductId().equals(product.getProductId())) {
            this.setBackgroundResource(R.drawable.img_default_loading);
            this.coverBitmap = null;
        }
        this.product = product;
        this.updateTrialPlayer();
        this.invalidate();
    }

    public void bindCoverBitmap(Bitmap coverBitmap) {
        this.bindCoverBitmap(coverBitmap, false);
    }

    /**
     * Precondition: a product is already bound, since isPackage is read unconditionally. When
     * excludeShadow is true the plain bitmap is kept even for a package, overriding the shadowed
     * result.
     */
    public void bindCoverBitmap(Bitmap coverBitmap, boolean excludeShadow) {
        if (product.isPackage()) {
            this.coverBitmap = CoverView.addShadow(coverBitmap);
        } else {
            this.coverBitmap = coverBitmap;
        }

        if (excludeShadow) {
            this.coverBitmap = coverBitmap;
        }

        if (this.coverBitmap != null) {
            this.calculateMatrix();
            this.calculatePlayIconRect();

            // 慢慢显示出来的动画
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            // Fades the cover in from alpha 0 to 255 over 200 ms by changing the paint alpha on
            // each frame; the placeholder background is removed only when the fade ends.
            valueAnimator.setDuration(200);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedValue();
                    CoverView.this.coverBitmapPaint.setAlpha((int) (animatedValue * 255F));
                    CoverView.this.invalidate();
                }
            });
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    CoverView.this.setBackgroundResource(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            valueAnimator.start();
        } else {
            // With no bitmap the placeholder comes back and alpha is reset to full, so a later
            // setBitmap, which has no fade, draws opaque.
            this.setBackgroundResource(R.drawable.img_default_loading);
            this.coverBitmapPaint.setAlpha(255);
            this.invalidate();
        }
    }

    /**
     * Unlike bindProduct, this always resets to the placeholder and hands the view, wrapped in
     * CoverViewAware, to the image loader with the product's cover URL.
     */
    public void setProduct(ProductV3 product) {
        this.product = product;
        this.setBackgroundResource(R.drawable.img_default_loading);
        ImageLoaderManager.getInstance(context).displayImage(product.getCover(),
                new CoverViewAware(this));
        updateTrialPlayer();
    }

    /**
     * The icon needs all of these: not disabled, a bitmap to sit on, and a single product with a
     * non-empty trial URL.
     */
    private boolean showPlayIcon() {
        return !this.disablePlayIcon && this.coverBitmap != null && this.product != null &&
                this.product.isSingle() && !TextUtils.isEmpty(this.product.getTrialMP3Url());
    }

    /**
     * Chooses the icon by comparing the product's trial URL with the shared sUrlString. A match
     * means this product was the one last played, so the shared playing drawable is shown and its
     * callback pointed at this view.
     */
    private void updateTrialPlayer() {
        if (this.product == null || TextUtils.isEmpty(this.product.getTrialMP3Url()) ||
                !this.product.getTrialMP3Url().equals(CoverView.sUrlString)) {
            this.playDrawable = CoverView.IC_PLAY;
        } else {
            this.playDrawable = CoverView.sPlayingDrawable;
            this.playDrawable.setCallback(this);
        }
    }

    public Bitmap getBitmap() {
        return this.coverBitmap;
    }

    /**
     * Sets the bitmap without the fade animation and without touching the background; a package
     * product's bitmap is passed through addShadow here too.
     */
    public void setBitmap(Bitmap coverBitmap) {
        this.coverBitmap = coverBitmap;
        if (this.coverBitmap != null && this.product != null && this.product.isPackage()) {
            this.coverBitmap = CoverView.addShadow(this.coverBitmap);
        }

        this.calculateMatrix();
        this.calculatePlayIconRect();
        this.invalidate();
    }

    /**
     * Hands the URL to another app through an ACTION_VIEW intent with an audio MIME type, instead
     * of using the in-app player.
     */
    private void playMP3Url(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setDataAndType(uri, "audio/*");
        this.getContext().startActivity(intent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Returning true on ACTION_DOWN inside the icon claims the gesture, so the matching
        // ACTION_UP is delivered here; touches elsewhere go to the default View handling.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (this.showPlayIcon() && this.playIconRect.contains(x, y)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (this.showPlayIcon() && this.playIconRect.contains(x, y)) {
                    // The icon acts as a toggle. If this view shows the shared drawable and it
                    // reports playing, the shared player is stopped and released. Otherwise
                    // playMP3 starts this product's trial and this view adopts the new playing
                    // drawable.
                    if (this.playDrawable instanceof PlayerPieDrawable &&
                            ((PlayerPieDrawable) this.playDrawable).isPlaying()) {
                        // 停
                        try {
                            // stop throws IllegalStateException when the player is not in a
                            // stoppable state, for example still preparing; release is called
                            // either way.
                            CoverView.sPlayer.stop();
                        } catch (Exception ignored) {
                        }
                        CoverView.sPlayer.release();
                        CoverView.sPlayingDrawable.setPlaying(false);
                        this.invalidate();
                    } else {
                        // 播
                        CoverView.playMP3(this.getContext(), this.product.getTrialMP3Url());
                        this.playDrawable = CoverView.sPlayingDrawable;
                        this.playDrawable.setCallback(this);
                        this.invalidate();

                        // 播放引入流量
                        AnalyticManager analyticManager = AnalyticManager.shared();
                        // Records a trial-listening analytics event with the product's title and
                        // id; it is skipped when no AnalyticManager instance is available.
                        if (analyticManager != null)
                            analyticManager.sendGrowingioEvent("trialListening",
                                    Pair.create("cMusicTitle", product.getTitle4Trace()),
                                    Pair.create("cProductID", product.getProductId4Trace()));
                    }

                    return true;
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Stops and releases the shared player if one exists and marks the indicator as not playing;
     * sUrlString is left as it was.
     */
    public static void stopMP3(Context context) {
        if (CoverView.sPlayer != null) {
            try {
                CoverView.sPlayer.stop();
            } catch (Exception ignored) {
            }
            CoverView.sPlayer.release();
            CoverView.sPlayingDrawable.setPlaying(false);
        }
    }

    /**
     * Any current player is released first, so across all views at most one trial plays at a time.
     * The new player comes from ProductCardUtils with sListener, which starts it once prepared. A
     * fresh PlayerPieDrawable is marked playing at once, before preparation completes.
     */
    public static void playMP3(Context context, String mp3Url) {
        if (CoverView.sPlayer != null) {
            try {
                CoverView.sPlayer.stop();
            } catch (Exception ignored) {
            }
            CoverView.sPlayer.release();
            CoverView.sPlayingDrawable.setPlaying(false);
        }
        CoverView.sUrlString = mp3Url;
        CoverView.sPlayer = ProductCardUtils.obtainTrialMusicPlayer(mp3Url, CoverView.sListener);
        CoverView.sPlayingDrawable = new PlayerPieDrawable(context);
        CoverView.sPlayingDrawable.setPlaying(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size follows the bitmap's aspect ratio. Example: with a 600x800 bitmap,
        // width EXACTLY 300 and height UNSPECIFIED, mw = 300 and mh = 800 * 300 / 600 = 400; with
        // height AT_MOST 350, mh would be 350.
        int width = CoverView.DEFAULT_WIDTH;
        int height = CoverView.DEFAULT_HEIGHT;

        if (this.coverBitmap != null) {
            width = this.coverBitmap.getWidth();
            height = this.coverBitmap.getHeight();
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int mw = widthSize;
        int mh = heightSize;

        if (widthMode != MeasureSpec.EXACTLY) {
            mw = widthMode == MeasureSpec.AT_MOST ? Math.min(width, widthSize) : width;
        }
        // Height is derived from the final width rather than the bitmap width, so the aspect ratio
        // holds whichever width mode applied.
        int scaledHeight = height * mw / width;
        if (heightMode != MeasureSpec.EXACTLY) {
            mh = heightMode == MeasureSpec.AT_MOST ? Math.min(scaledHeight, heightSize) : scaledHeight;
        }
        this.setMeasuredDimension(mw, mh);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both depend on the view size, so they are recomputed whenever it changes.
        this.calculateMatrix();
        this.calculatePlayIconRect();
    }

    /**
     * Builds a centre-crop transform: the larger scale factor makes the bitmap cover the whole
     * view, and the overflow is split evenly on both sides. Example: a 300x300 view and a 600x800
     * bitmap give scales 0.5 and 0.375, so scale 0.5, scaled size 300x400 and translation (0,
     * -50).
     */
    private void calculateMatrix() {
        int width = CoverView.DEFAULT_WIDTH;
        int height = CoverView.DEFAULT_HEIGHT;

        if (this.coverBitmap != null) {
            width = this.coverBitmap.getWidth();
            height = this.coverBitmap.getHeight();
        }

        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();
        float scaleRow = (float) viewWidth / width;
        float scaleCol = (float) viewHeight / height;
        float scale = Math.max(scaleRow, scaleCol);

        this.matrix = new Matrix();
        this.matrix.postScale(scale, scale);
        this.matrix.postTranslate((viewWidth - width * scale) / 2,
                (viewHeight - height * scale) / 2);
    }

    /**
     * The icon is a square half the bitmap width, centred in bitmap coordinates and then mapped
     * through matrix into view coordinates. Example: a 600x800 bitmap gives side 300 at (150,
     * 250); with the matrix above it lands at 75..225 on both axes. The width is halved with
     * integer division before conversion to float.
     */
    private void calculatePlayIconRect() {
        if (this.showPlayIcon()) {
            float side = this.coverBitmap.getWidth() / 2;
            float left = side / 2;
            float top = (this.coverBitmap.getHeight() - side) / 2;
            RectF rectF = new RectF(left, top, left + side, top + side);
            this.matrix.mapRect(rectF);
            rectF.round(this.playIconRect);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while no bitmap is bound, leaving the placeholder background visible;
        // the icon is drawn after the bitmap so it sits on top.
        if (this.coverBitmap != null) {
            canvas.drawBitmap(this.coverBitmap, this.matrix, this.coverBitmapPaint);
            if (this.showPlayIcon() && this.playIconRect != null && this.playDrawable != null) {
                this.playDrawable.setBounds(this.playIconRect);
                this.playDrawable.draw(canvas);
            }
        }
    }

    /**
     * Returns an image the same size as source holding three copies of a thumbnail scaled to
     * 0.76923 of it, each over a shadowed dark rectangle. If any allocation fails with
     * OutOfMemoryError, source is returned unchanged; null input returns null.
     */
    public static Bitmap addShadow(final Bitmap source) {
        if (source == null) {
            return null;
        }

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // 缩略图大小为原图的0.76923
        float rate = 0.76923F;
        int dstWidth = (int) (sourceWidth * rate);
        int dstHeight = (int) (sourceHeight * rate);

        // 缩放图片
        Bitmap newSrc = null;
        try {
            newSrc = Bitmap.createScaledBitmap(source, dstWidth, dstHeight, false);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (newSrc == null) {
            return source;
        }

        // 缩略图外层阴影的宽度扩展范围
        float shadowRadius = dstWidth * 4.0F / 134;
        float dx = shadowRadius / 2;
        float dy = 0;

        // 为缩略图添加阴影
        Paint shadowPaint = new Paint();
        shadowPaint.setColor(0x66000000);
        shadowPaint.setShadowLayer(shadowRadius, dx, dy, 0x66000000);

        // 与缩略图尺寸相同的的黑色bitmap
        Bitmap shadow = null;
        try {
            shadow = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (shadow == null) {
            return source;
        }
        Canvas shadowCanvas = new Canvas(shadow);
        // The shadow source is an opaque black rectangle the size of the thumbnail; drawing it
        // with shadowPaint, whose alpha is 0x66, makes it translucent and adds the blurred edge.
        shadowCanvas.drawColor(0xFF000000);

        // 黑色底bitmap为缩略图添加阴影
        Bitmap dst = null;
        try {
            dst = Bitmap.createBitmap(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (dst == null) {
            return source;
        }
        // Three copies are drawn onto dst, with copy i at column 2 - i and row i. The first
        // therefore sits top right, and the last, drawn over the others, sits bottom left. Each
        // shadow rectangle is drawn before its thumbnail.
        Canvas canvas = new Canvas(dst);

        // Copies step 3 radii horizontally and 4 radii vertically. The stack spans dstWidth + 6
        // radii by dstHeight + 8 radii and is centered.
        float xStep = 3 * shadowRadius;
        float yStep = 4 * shadowRadius;

        // dst左右应该留空的宽度
        float horizontalMargin = (sourceWidth - dstWidth - xStep * 2) / 2;
        // dst上下应该留空的高度
        float verticalMargin = (sourceHeight - dstHeight - yStep * 2) / 2;

        // 绘制缩略图
        for (int i = 0; i < 3; i++) {
            // 为缩略图添加影子
            canvas.drawBitmap(shadow, horizontalMargin + xStep * (2 - i), verticalMargin + yStep * i,
                    shadowPaint);
            // 缩略图
            canvas.drawBitmap(newSrc, horizontalMargin + xStep * (2 - i), verticalMargin + yStep * i,
                    null);
        }

        return dst;
    }
}
