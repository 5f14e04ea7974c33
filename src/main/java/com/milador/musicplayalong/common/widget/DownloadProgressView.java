/*
 * Draws a row's download control. A single icon fills the view for the not-downloaded, waiting and
 * purchase states, while downloading and paused states show a progress ring with a centred icon.
 * The state field alone picks what onDraw paints; the complete state draws nothing. setStatus
 * changes the state from outside without callbacks, while start, waiting, stop and downloading,
 * which taps also trigger, notify the StateProgressListner. Progress runs from 0 to 100 and is
 * drawn as an arc starting at the top.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;

public class DownloadProgressView extends View {
    /**
     * 第一圈的颜色
     */
    private int mFirstColor;
    /**
     * 第二圈的颜色
     */
    private int mSecondColor;
    /**
     * 圈的宽度
     */
    private int mCircleWidth;
    /**
     * 画笔对象
     */
    private Paint mPaint;

    /**
     * 当前进度
     */
    private int mProgress;

    /**
     * onDraw has no case for STATE_COMPLETE, so a completed view stays blank.
     */
    public final static int STATE_UNDOWNLOAD=0;
    public final static int STATE_DOWNLOADING= 1;
    public final static int STATE_STOP_DOWNLOAD=2;
    public final static int STATE_COMPLETE=3;
    public final static int STATE_WAITING=4;
    public final static int STATE_INSTORE=5;

    public interface StateProgressListner {
        void onDownloading();
        void onStop();
        void onStart();
        void waiting();
        void onComplete();
    }

    private StateProgressListner listner;
    private Bitmap bitmap;
    private int srcInit;
    private int srcDownloading;
    private int srcStop;
    private int srcInstore;
    private int srcWaiting;
    private int centre;
    private int state;

    /**
     * Starting at -1 means the first tap always passes the 300 ms check in onTouchEvent.
     */
    private long lastClickTime = -1;
    private int productId;

    /**
     * Only the not-downloaded and complete cases go through helpers, and no branch notifies the
     * listener, so binding a row sends no service requests. An unknown value leaves the state
     * unchanged but still redraws.
     */
    public void setStatus(int state){
        switch (state){
            case STATE_UNDOWNLOAD:
                init();
                break;
            case STATE_DOWNLOADING:
                this.state = STATE_DOWNLOADING;
                break;
            case STATE_STOP_DOWNLOAD:
                this.state = STATE_STOP_DOWNLOAD;
                break;
            case STATE_COMPLETE:
                complete();
                break;
            case STATE_WAITING:
                this.state = STATE_WAITING;
                break;
            case STATE_INSTORE:
                this.state = STATE_INSTORE;
                break;
        }
        invalidate();

    }

    /**
     * Sets the paint, colours and icons; the other constructors delegate here.
     */
    public DownloadProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFirstColor=getResources().getColor(R.color.shadow01);
        mSecondColor=getResources().getColor(R.color.blue1);
        // Ring width in raw pixels, since setStrokeWidth takes pixels.
        mCircleWidth=5;
        mPaint=new Paint();
        mProgress=0;
        srcInit = R.drawable.icon_download;
        srcDownloading = R.drawable.ic_downloading;
        srcStop = R.drawable.ic_download_stop;
        srcInstore = R.drawable.icon_purchase;
        srcWaiting = R.drawable.ic_download_wait;
        state=STATE_UNDOWNLOAD;
    }

    public DownloadProgressView(Context context) {
        this(context, null);
    }

    public DownloadProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (state){
            case STATE_UNDOWNLOAD:
                drawFullBitmap(canvas);
                break;
            case STATE_DOWNLOADING:
                drawCirle(canvas);
                drawCenterBitmap(canvas);
                break;
            case STATE_STOP_DOWNLOAD:
                drawCirle(canvas);
                drawCenterBitmap(canvas);
                break;
            case STATE_WAITING:
                drawFullBitmap(canvas);
                break;
            case STATE_INSTORE:
                drawFullBitmap(canvas);
                break;

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps the gesture, so ACTION_UP is delivered here.
        switch (event.getAction()){
            case MotionEvent.ACTION_UP:
                long time = System.currentTimeMillis();
                // An up event within 300 ms of the last accepted one is swallowed. Example: taps
                // at 1000 and 1200 ms act only once.
                if (time - lastClickTime < 300) return true;
                lastClickTime = time;
                switch (state){
                    case STATE_UNDOWNLOAD:
                        // Without network nothing happens. Otherwise the listener is asked to
                        // start, and the view then switches to the waiting icon.
                        if (!AppUtils.isNetworkAvailable(GartetorApplication.getApp())) break;
                        start();
                        waiting();
                        break;
                    case STATE_DOWNLOADING:
                        stop();
                        break;
                    case STATE_STOP_DOWNLOAD:
                        if (!AppUtils.isNetworkAvailable(GartetorApplication.getApp())) break;
                        start();
                        waiting();
                        break;
                    case STATE_COMPLETE:
                        break;
                    case STATE_WAITING:
                        break;
                }
                break;
        }
        return true;
    }

    private void drawCirle(Canvas canvas) {
        //圆心的x坐标
        centre=getWidth()/2;
        //半径
        int radius = centre - mCircleWidth;
        /**
         * 画最内层的圆
         */
        mPaint.setStrokeWidth(mCircleWidth);// 设置圆环的宽度
        mPaint.setAntiAlias(true);// 消除锯齿
        mPaint.setStyle(Paint.Style.STROKE);// 设置空心
        RectF oval = new RectF(centre - radius, centre - radius, centre
                + radius, centre + radius); // 用于定义的圆弧的形状和大小的界限
        mPaint.setColor(mFirstColor); // 设置圆环的颜色
        canvas.drawCircle(centre, centre, radius, mPaint); // 画出圆环
        /**
         * 画圆弧 ，画圆环的进度
         */
        mPaint.setColor(mSecondColor); // 设置进度的颜色
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The sweep is progress × 3.6 degrees clockwise from -90 (top), so progress 50 draws a
        // half ring and 100 a full one.
        canvas.drawArc(oval, -90, (float) (mProgress * 3.6), false, mPaint); // 根据进度画圆弧
    }

    private void drawCenterBitmap(Canvas canvas) {
        // The icon is decoded again on every draw, and the previous bitmap is recycled first; it
        // is centred on the ring's centre point.
        if (bitmap!=null)bitmap.recycle();
        bitmap= BitmapFactory.decodeResource(getResources(),state==STATE_DOWNLOADING?srcDownloading:srcStop);
        if (bitmap==null)return;
        int w=bitmap.getWidth();
        int h=bitmap.getHeight();
        canvas.drawBitmap(bitmap,centre-w/2,centre-h/2,mPaint);
    }

    private void drawFullBitmap(Canvas canvas) {
        if (bitmap!=null)bitmap.recycle();
        switch (state){
            case STATE_UNDOWNLOAD:
                bitmap = BitmapFactory.decodeResource(getResources(),srcInit);
                break;
            case STATE_INSTORE:
                bitmap = BitmapFactory.decodeResource(getResources(),srcInstore);
                break;
            case STATE_WAITING:
                bitmap = BitmapFactory.decodeResource(getResources(),srcWaiting);
                break;
        }
        if (bitmap==null)return;
        int w=getWidth();
        int h=getHeight();
        // Centred using the view's full width and height, unlike the ring icon.
        canvas.drawBitmap(bitmap, (w-bitmap.getWidth())/2, (h-bitmap.getHeight())/2,mPaint);
    }



    /**
     * Sets the state directly and redraws, with no listener call.
     */
    private void init(){
        state=STATE_UNDOWNLOAD;
        invalidate();
    }


    /**
     * The listener hears the change before the state switches to downloading.
     */
    public void downloading(){
        if (listner !=null)listner.onDownloading();
        state = STATE_DOWNLOADING;
        invalidate();
    }


    /**
     * Only notifies the listener; the state is unchanged until waiting() or setStatus runs.
     */
    public void start(){

        if (listner !=null){
            listner.onStart();
        }
    }
    public void waiting(){
        state =STATE_WAITING;
        if (listner !=null){
            listner.waiting();
        }
        invalidate();
    }

    /**
     * The listener is notified before the state becomes stopped.
     */
    public void stop(){
        if (listner !=null){
            listner.onStop();
        }
        state =STATE_STOP_DOWNLOAD;
        invalidate();
    }

    private void complete(){
        state =STATE_COMPLETE;
        invalidate();
    }

    public int getmProgress() {
        return mProgress;
    }

    public int getCurrentState(){
        return state;
    }

    /**
     * Only a value of exactly 100 fires onComplete; the arc redraws for any value.
     */
    public void setmProgress(int mProgress) {
        this.mProgress = mProgress;
        if (mProgress==100&&listner !=null)listner.onComplete();
        invalidate();
    }


    public void setListner(StateProgressListner listner){
        this.listner =listner;
    }


    /**
     * Recycles the last decoded icon; the owner must call this, since nothing in this class does.
     */
    public void onDestory() {
        if (bitmap!=null)bitmap.recycle();
    }
}
