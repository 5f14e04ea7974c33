package com.growingio.android.sdk.circle.heatmap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.growingio.android.sdk.R;
import com.growingio.android.sdk.circle.OverlayView;
import com.growingio.android.sdk.collection.EventCollector;
import com.growingio.android.sdk.models.HotNodeInfo;
import com.growingio.android.sdk.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Full-screen overlay that draws one tinted dot bitmap per heat item and refreshes those dots on
 * the UI thread every refreshIntervalMs.
 */
public class HeatMapView extends OverlayView {
    private final int percentScale = 100;
    private final int dotSize = 150;
    /**
     * Radius and center are half of dotSize, so the radial gradient fills the 150-pixel square
     * exactly.
     */
    private final int dotRadius = 75;
    private final int dotCenter = 75;
    /**
     * 256 entries, so any 8-bit alpha value 0-255 indexes a gradient color directly.
     */
    private final int gradientSize = 256;
    /**
     * Dot opacity is capped at 200 of 255, so the page underneath stays visible.
     */
    private final int maxAlpha = 200;
    private final int refreshIntervalMs = 15;


    private Context context;
    private Bitmap dotBitmap;

    private ArrayList<HeatDot> pendingItems = new ArrayList<HeatDot>();
    private ArrayList<HeatDot> visibleItems = new ArrayList<HeatDot>();

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
    private ArrayList<View> attachedViews = new ArrayList<View>();
    private Runnable pulseTask;

    private HotNodeInfo[] nodes;
    private int maxCount;
    private int[] gradientPixels;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public HeatMapView(Context context) {
        super(context);
        // The build task runs on its own thread (see start2), while refreshTask runs on the UI
        // thread.
        pulseTask = new HeatMapBuildTask(this);
        refreshTask = new HeatMapRefreshTask(this);
        start2(context);
    }

    final void buildGradientPixels() {
        // Build a Bitmap with the desired gradient.
        int width = gradientSize;
        int height = 1;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        Paint p = new Paint();
        //0,	256	→	(blue)	(green)	(yellow)	(red)
        float ratio[] = new float[]{
                0.25f, // blue
                0.55f, // green
                0.85f, // yellow
                1.00f // red
        };
        int color[] = new int[]{
                Color.BLUE, Color.GREEN, Color.YELLOW, Color.RED
        };
        // Color stops land at pixels 64, about 141, about 218 and 256; CLAMP makes pixels 0-63
        // plain blue.
        Shader s = new LinearGradient(0, 0, gradientSize, 1, color, ratio, Shader.TileMode.CLAMP);
        p.setShader(s);
        c.drawRect(0, 0, gradientSize, 1, p);
        c.save(Canvas.ALL_SAVE_FLAG);
        c.restore();

        gradientPixels = new int[gradientSize];
        bitmap.getPixels(gradientPixels, 0, gradientSize, 0, 0, gradientSize, 1);
    }

    final void buildDotBitmap() {
        // Opaque black out to 15% of the radius (about 11 px), fading to fully transparent at the
        // 75 px edge; only the alpha matters, since tintBitmap uses it to pick the color.
        Shader shader = new RadialGradient(dotCenter, dotCenter, dotRadius, new int[]{
                Color.BLACK, Color.BLACK, 0x000000
        }, new float[]{
                0, 0.15f, 1
        }, Shader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(shader);

        dotBitmap = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dotBitmap);

        RectF rect = new RectF(0, 0, dotSize, dotSize);
        canvas.drawOval(rect, paint);
    }

    private void start2(Context context) {
        this.context = context;

        // transparent black
        int color = 0x33000000;
        setBackgroundColor(color);

        new Thread(pulseTask).start();
        // The refresh task re-posts itself, so this single post starts a 15 ms update loop.
        ThreadUtils.postOnUiThreadDelayed(refreshTask, refreshIntervalMs);
    }

    final void updateViews() {

        // update visibleItems
        visibleItems.clear();
        visibleItems.addAll(pendingItems);

        // add new views
        int size = visibleItems.size();
        // A fresh object each pass, compared by identity, so tags left from earlier passes never
        // match.
        Object refreshNonce = new Object();
        for (int i = 0; i < size; i++) {
            HeatDot meta = visibleItems.get(i);
            // link new metas with views
            if (meta.view == null) {
                Bitmap bm = getBitmapFor(meta);
                if (bm != null) {
                    meta.setBitmap(context, bm);
                    // Once added, the view has a parent, so the check below does not add it a
                    // second time.
                    attachView(meta.view);
                }
            }

            // attach the view to the parent
            if (meta.view != null && meta.view.getParent() == null) {
                attachView(meta.view);
            }

            // update this views attributes
            if (meta.view != null && meta.isVisible()) {
                meta.refresh();
                // mark the view, indicate it should be on screen
                meta.view.setTag(R.id.com_growingio_touchData, refreshNonce);
            }
        }

        // if the view is not marked, detach it (remove it)
        int count = attachedViews.size();
        for (int i = 0; i < count; i++) {
            View child = attachedViews.get(i);
            if (child.getTag(R.id.com_growingio_touchData) != refreshNonce) {
                detachView(child);

                // detachView removes the child from attachedViews, we need to account
                // for that.
                count -= 1;

                // as a result of the removal, we back up 1 item
                i -= 1;
            }
        }
    }

    private void attachView(View child) {
        this.attachedViews.add(child);
        addView(child);
    }

    private void detachView(View child) {
        this.attachedViews.remove(child);
        removeView(child);
    }

    public void setItems(ArrayList<HeatDot> newItems) {
        pendingItems.clear();
        pendingItems.addAll(newItems);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the refresh loop, which would otherwise run on and keep this view.
        refreshTask = null;
    }

    public void show2() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void clear() {
        // The next updateViews pass copies the now empty pending list and sweeps out every
        // attached view.
        this.nodes = new HotNodeInfo[0];
        pendingItems.clear();
    }

    public void setNodes(HotNodeInfo[] nodes) {
        this.nodes = nodes;
        computeMaxCount();
        if (nodes.length == 0) {
            Toast.makeText(EventCollector.getInstance().getContext(), "当前页面尚无热图数据", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Largest single stat count over all nodes; stays 0 for an empty array.
     */
    private void computeMaxCount() {
        this.maxCount = 0;
        for (int i = 0, j = nodes.length; i < j; i++) {
            HotNodeInfo ni = nodes[i];
            for (HotNodeInfo.HotNodeStat stat : ni.getStats()) {
                int c = stat.getCount();
                if (c > this.maxCount) {
                    this.maxCount = c;
                }
            }
        }
    }

    /**
     * Returns percent, 0-100 inclusive
     */
    private int toPercent(int v) {
        // With no counts, every dot falls in the middle bucket.
        if (this.maxCount == 0)
            return 50;
        // Integer division truncates: 30 against a maxCount of 120 gives 25; the result is 0-100
        // only while v <= maxCount.
        return 100 * v / this.maxCount;
    }

    private Bitmap getBitmapFor(HeatDot meta) {
        // Returns null while the dot bitmap or gradient is not built yet; updateViews then leaves
        // the dot without a view.
        int percent = toPercent(meta.count);
        if (dotBitmap != null && gradientPixels != null) {
            cacheAlphaBitmap(percent);
        }
        Bitmap bm = bitmapCache.get(percent);
        return bm;
    }

    // add an alpha component to the percent bitmap and cache it
    private void cacheAlphaBitmap(int percent) {
        /**
         * Fade out the dot.
         */
        // 0% should be 0.4
        // 100% should be 1
        float dotAlphaMultiplier = 0.4f + 0.6f * ((float) percent / 100.00f);

        // Each percent's bitmap is built once and reused; 50% gives a multiplier of 0.4 + 0.6 *
        // 0.5 = 0.7.
        boolean exists = bitmapCache.containsKey(percent);
        if (!exists) {
            // make a new bitmap by modifying the alphas
            Bitmap bm = Bitmap.createBitmap(dotBitmap);
            bm = tintBitmap(bm, dotAlphaMultiplier);

            bitmapCache.put(percent, bm);
        }
    }

    private Bitmap tintBitmap(Bitmap bm, float dotAlphaMultiplier) {
        /**
         * Remap the colors.
         */
        int width = bm.getWidth();
        int height = bm.getHeight();
        int count = width * height;
        int pixels[] = new int[count];
        bm.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < count; i++) {
            // A percent within 0-100 keeps the multiplier at or below 1, so a stays within 0-255
            // and is a valid gradientPixels index; the dot center at 50% gives 255 * 0.7 = 178.
            int a = (int) ((0xFF & (pixels[i] >> 24)) * dotAlphaMultiplier);
            // clamp the alpha to maxAlpha
            int alpha = maxAlpha;
            if (a <= maxAlpha) {
                alpha = a;
            }

            // the color is looked up with the unclamped alpha,
            // its rgb part is combined with the clamped alpha
            pixels[i] = gradientPixels[a] & 0xFFFFFF | alpha << 24;
        }

        // The tinted pixels are written back into bm, and that same bitmap is returned.
        bm.setPixels(pixels, 0, width, 0, 0, width, height);
        return bm;
    }

    Runnable refreshTask;
}
