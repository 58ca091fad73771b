/*
 * Round seek control. A touch inside a ring around the view centre becomes an angle measured
 * clockwise from the bottom of the dial, and the angle maps onto progress from 0 to maxProgress.
 * The usable arc runs from 37 to 323 degrees, which leaves a gap at the bottom. setAngle (from
 * touch) and setProgress (from code) keep angle and progress in step and notify SeekCallbacks, the
 * first passing true and the second false. Drawing paints a filled wedge up to the angle, a
 * stretched thumb image and an overlay image rotated with the angle.
 */
package io.landaria.player.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.landaria.player.Utils.ResourceUtils;

public class CircularSeekBar extends View implements SeekableView {

	private SeekableView.SeekCallbacks callbacks;

	private final Paint bitmapPaint;
	private final Paint overlayPaint;
	private final Paint trackPaint;

	/**
	 * Dial angle in degrees, clockwise from the bottom. setAngle and setProgress keep it within
	 * 37..323.
	 */
	private int angle = 270;
	private int progress;
	private int maxProgress = 100;

	/**
	 * True while a finger is inside the touch ring. It also selects the pressed thumb image in
	 * onDraw.
	 */
	private boolean tracking = false;
	private Bitmap thumbBitmap;
	private Bitmap thumbPressedBitmap;

	private final RectF bounds = new RectF();
	/**
	 * Set in onSizeChanged: the view centre and half of its shorter side.
	 */
	private float centerX, centerY, radius;

	private final Matrix overlayMatrix;
	private final Matrix bitmapMatrix;
	private Bitmap overlayBitmap;

	public CircularSeekBar(Context context) {
		this(context, null);
	}

	public CircularSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		trackPaint = new Paint();
		trackPaint.setColor(getResources().getColor(2131361942));
		trackPaint.setAntiAlias(true);
		trackPaint.setStrokeWidth(5);
		trackPaint.setStyle(Paint.Style.FILL);

		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

		overlayMatrix = new Matrix();
		bitmapMatrix = new Matrix();

		final int overlay = ResourceUtils.INSTANCE.resolveAttributeResourceId(2130772146, context);
		final int thumb = ResourceUtils.INSTANCE.resolveAttributeResourceId(2130772145, context);
		final int thumb_pressed = ResourceUtils.INSTANCE.resolveAttributeResourceId(2130772147, context);

		overlayBitmap = BitmapFactory.decodeResource(getResources(), overlay);
		thumbBitmap = BitmapFactory.decodeResource(getResources(), thumb);
		thumbPressedBitmap = BitmapFactory.decodeResource(getResources(), thumb_pressed);
	}

	// Keeps the angle within the usable arc of the dial
	private int clampAngle(int angle) {
		// For example, 350 becomes 323 and 10 becomes 37.
		if (angle > 323) {
			angle = 323;
		} else if (angle < 37) {
			angle = 37;
		}
		return angle;
	}

	private void handleTouch(float x, float y, boolean up, boolean moved) {
		// Accepted touches lie between radius - 325 and radius + 320 px from the centre. This band
		// is in raw pixels and is not scaled by density. When the radius is under 325 the inner
		// bound is negative, so touches near the centre also count.
		float distance = (float) Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
		final float minTouchRadius = radius - 5 - 320;
		final float maxTouchRadius = radius + 320;

		if (distance < maxTouchRadius && distance > minTouchRadius && !up) {
			tracking = true;

			float deltaX = x - centerX;
			float deltaY = centerY - y;

			// deltaY points up, so atan2(deltaX, deltaY) gives 0 for straight up and 90 for right.
			// Adding 180 puts 0 at the bottom, 90 at the left, 180 at the top and 270 at the
			// right. That matches drawArc starting at 90 and sweeping clockwise. A touch straight
			// above the centre gives 180.
			double rad = Math.atan2(deltaX, deltaY);
			rad = (float) (Math.toDegrees(rad) + 180);
			rad = (float) (rad % 360);
			if (rad < 0) {
				rad = (float) (rad + 2 * Math.PI);
			}

			// While dragging, do not jump across the gap between the ends of the arc
			if (moved) {
				// For example, with the angle at 320, a move that reads 30 degrees is ignored
				// instead of dropping the dial to its minimum.
				if (angle > 318 && 140 > rad) return;
				else if (angle < 42 && 220 < rad) return;
			}

			// setAngle clamps the angle and converts it to progress. With the default maximum, 180
			// gives (180 - 37) * 100 / 286 = 50.
			setAngle(Math.round((float) rad));
			invalidate();

		} else {
			// Lifting, cancelling or sliding outside the ring all end tracking.
			// onStopTrackingTouch can therefore fire several times in one gesture, for moves
			// outside the ring and then the final up.
			stopTracking();
			invalidate();
		}
	}

	public void stopTracking() {
		// The callback runs while tracking is still true; the flag is cleared after it.
		if (callbacks != null) callbacks.onStopTrackingTouch(this);
		tracking = false;
	}

	@Override
	public void setColor(int color, ColorFilter colorFilter) {
		// Only the filter reaches the track paint. The thumb and overlay images are drawn without
		// it.
		trackPaint.setColorFilter(colorFilter);
		invalidate();
	}

	public int getAngle() {
		return angle;
	}

	@Override
	public int getMaxProgress() {
		return maxProgress;
	}

	@Override
	public int getProgress() {
		return progress;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		final Context context = getContext();
		// Images recycled on an earlier detach are decoded again here, so a reattached view has
		// drawable bitmaps.
		if (overlayBitmap.isRecycled()) {
			overlayBitmap = BitmapFactory.decodeResource(getResources(),
					ResourceUtils.INSTANCE.resolveAttributeResourceId(2130772146, context));
		}
		if (thumbBitmap.isRecycled()) {
			thumbBitmap = BitmapFactory.decodeResource(getResources(),
					ResourceUtils.INSTANCE.resolveAttributeResourceId(2130772145, context));
		}
		if (thumbPressedBitmap.isRecycled()) {
			thumbPressedBitmap = BitmapFactory.decodeResource(getResources(),
					ResourceUtils.INSTANCE.resolveAttributeResourceId(2130772147, context));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Frees pixel memory on detach. onAttachedToWindow restores any recycled image.
		thumbBitmap.recycle();
		thumbPressedBitmap.recycle();
		overlayBitmap.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The overlay matrix is built from pre and post calls that accumulate, so it is reset
		// every frame. bitmapMatrix uses setScale, which replaces its contents.
		overlayMatrix.reset();
		// Filled wedge drawn through the centre, starting at the bottom (90 in Canvas terms) and
		// sweeping clockwise by the current angle.
		canvas.drawArc(bounds, 90, angle, true, trackPaint);

		// These factors stretch the thumb image to the full view size without keeping its aspect
		// ratio. The overlay reuses the same factors, so it fills the view only when its pixel
		// size equals the thumb's.
		float scaleX = (float) getWidth() / thumbBitmap.getWidth();
		float scaleY = (float) getHeight() / thumbBitmap.getHeight();
		bitmapMatrix.setScale(scaleX, scaleY);
		canvas.drawBitmap(tracking ? thumbPressedBitmap : thumbBitmap, bitmapMatrix, bitmapPaint);

		overlayMatrix.preScale(scaleX, scaleY);
		// The matrix scales first, then rotates about the view centre by angle + 180. At angle 180
		// the overlay turns a full 360.
		overlayMatrix.postRotate(angle + 180, getWidth() / 2f, getHeight() / 2f);

		canvas.drawBitmap(overlayBitmap, overlayMatrix, overlayPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		final int width = getWidth();
		final int height = getHeight();

		// The shorter side sets the diameter, so the arc bounds form a centred square that fits
		// inside the view.
		final int d = width > height ? height : width;

		centerX = width / 2f;
		centerY = height / 2f;
		radius = d / 2f;

		bounds.set(
				centerX - radius,
				centerY - radius,
				centerX + radius,
				centerY + radius
		);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled view still consumes every event, so views behind it get none, but it changes
		// nothing.
		if (!isEnabled()) return true;

		float x = event.getX();
		float y = event.getY();

		// Returning true for every action keeps MOVE and UP events coming to this view after DOWN.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if (callbacks != null) {
					callbacks.onStartTrackingTouch(this);
				}
				handleTouch(x, y, false, false);
				break;
			}
			case MotionEvent.ACTION_MOVE:
				handleTouch(x, y, false, true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handleTouch(x, y, true, false);
				break;
		}
		return true;
	}

	// Maps the 37..323 degree arc onto 0..maxProgress
	void setAngle(int a) {
		a = clampAngle(a);
		// Integer maths: with maxProgress 100, 323 gives 100 and 37 gives 0. The callback runs
		// before angle is stored, so getAngle inside onProgressChanged still reports the previous
		// angle.
		progress = (a - 37) * maxProgress / 286;

		if (callbacks != null) callbacks.onProgressChanged(this, progress, true);

		angle = a;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// enabled is passed straight through as faded. A disabled view draws the track and overlay
		// at alpha 155, and an enabled one at full 255.
		setFaded(enabled);
	}

	@Override
	public void setFaded(boolean faded) {
		if (!faded) {
			overlayPaint.setAlpha(155);
			trackPaint.setAlpha(155);
		} else {
			overlayPaint.setAlpha(255);
			trackPaint.setAlpha(255);
		}
		invalidate();
	}

	@Override
	public void setMaxProgress(int value) {
		// Only stores the maximum. Progress and angle are not recomputed until the next
		// setProgress or touch.
		maxProgress = value;
	}

	@Override
	public void setProgress(int val) {
		progress = val;
		// Inverse of setAngle: 50 of 100 gives 37 + 143 = 180. Float division means a maxProgress
		// of 0 does not throw, and the clamp on the next line brings the result back into 37..323.
		angle = 37 + Math.round((progress * 286f) / maxProgress);
		angle = clampAngle(angle);
		invalidate();
		// The listener hears of the change after the redraw is requested, with false because the
		// change came from code.
		if (callbacks != null) callbacks.onProgressChanged(this, progress, false);
	}

	@Override
	public void setSecondaryProgress(int val) {

	}

	@Override
	public void setSeekableViewCallbacks(SeekableView.SeekCallbacks seekCallbacks) {
		// May be null; every callback site checks for null before calling.
		callbacks = seekCallbacks;
	}
}
