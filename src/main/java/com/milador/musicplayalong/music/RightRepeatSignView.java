/*
 * Draws a semi-transparent red mark that scales with the canvas size. It has a wide bar over the
 * right 30% of the width, a narrow bar from 40% to 50%, and two dots centred at 15% of the width,
 * at 3/8 and 5/8 of the height. A single Paint, set up by init from every constructor, is used for
 * all four shapes.
 */
package com.milador.musicplayalong.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RightRepeatSignView extends View {
	
	Paint paint = new Paint();

	public RightRepeatSignView(Context context) {
		super(context);
		init();
	}
	
	public RightRepeatSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RightRepeatSignView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

	private void init() {
		paint.setColor(0x90FF0000);
		paint.setStrokeWidth(0f);
		paint.setAntiAlias(true);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(canvas.getWidth()*7.f/10.f, 0, canvas.getWidth(), canvas.getHeight(), paint);
		canvas.drawRect(canvas.getWidth()*4.f/10.f, 0, canvas.getWidth()*5.f/10.f, canvas.getHeight(), paint);
		// The radius is the smaller of 15% of the width and 1/8 of the height. For example, a
		// 100x400 canvas gives min(15, 50) = 15, so each dot just reaches the left edge and the
		// two dots do not overlap.
		float r = Math.min(canvas.getWidth()*1.5f/10, canvas.getHeight()/8.f);
		canvas.drawCircle(canvas.getWidth()*1.5f/10.f, canvas.getHeight()*3.f/8.f, r, paint);
		canvas.drawCircle(canvas.getWidth()*1.5f/10.f, canvas.getHeight()*5.f/8.f, r, paint);
	}
}
