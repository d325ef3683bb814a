/*
 * Draws an opaque green outline, 4 pixels wide, at CameraManager's framing rect on every draw;
 * drawViewfinder only invalidates the view to force a redraw. CameraManager.init must have run
 * before the first draw.
 */
package com.mj.compareprice.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mj.compareprice.zxing.camera.CameraManager;

/** Outlines, over the preview, where the barcode is to be held. */
public final class ViewfinderView extends View {

	private final Paint paint = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(0xFF00FF00);
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawRect(CameraManager.get().getFramingRect(), paint);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
