/*
 * Draws a circular case: it erases a disc centred in the view and then strokes a 4 dp ring along
 * the disc's edge. The radius comes from the measured height, and the centre is half the width and
 * half the height. The ring therefore fits horizontally only when the width is at least the
 * height.
 */
package io.landaria.player.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import io.landaria.player.Utils.ResourceUtils;

public class CircleCaseView extends View {

	private final int strokeWidth;
	private final Paint clearPaint, strokePaint;

	public CircleCaseView(Context context) {
		this(context, null);
	}

	public CircleCaseView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleCaseView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		strokeWidth = ResourceUtils.INSTANCE.dpToPxInt(4);

		clearPaint = new Paint();
		strokePaint = new Paint();

		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(getResources().getColor(2131361856));

		// In CLEAR mode, drawing with this paint erases the covered pixels to transparent instead
		// of painting a color.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();
		final int radius = w / 2;
		final int radiusEdge = h / 2;
		// radius is the horizontal centre, while radiusEdge is both the vertical centre and the
		// radius of the erased disc.
		canvas.drawCircle(radius, radiusEdge, radiusEdge, clearPaint);
		// A stroke is centred on its path, so moving the path in by half the width keeps the
		// ring's outer edge on the disc's edge. For example, a height of 100 px and a 10 px stroke
		// give a ring path at radius 45 that covers 40 to 50.
		canvas.drawCircle(radius, radiusEdge, radiusEdge - strokeWidth / 2, strokePaint);

	}
}
