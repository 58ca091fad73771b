/*
 * Plots a polyline of data points inside the padded area of the view, together with two dashed
 * horizontal lines: one at the middle of the y range and one at a movable level. setData fixes the
 * data window, computes pixels per unit and marks the view ready. Until that happens, onDraw
 * installs a placeholder window. Scales are recomputed on inflate and layout once data exists.
 * Each frame draws the dashed lines first, then an optional foreground drawable, then the line on
 * top.
 */
package io.landaria.player.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import io.landaria.player.Utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class ChartView extends View {

	/**
	 * Pixels per data unit on each axis. updateScale sets them from the padded view size divided
	 * by rangeX and rangeY.
	 */
	private float scaleX;
	private float minX;
	private float scaleY;
	private float minY;
	private float rangeX;
	private float rangeY;
	/**
	 * Data-space y value of the dashed level line drawn by drawGrid.
	 */
	private float level;
	/**
	 * Stays false until setData runs. While false, onDraw substitutes a placeholder window and the
	 * scale refreshes on inflate and layout are skipped.
	 */
	private boolean ready = false;
	private Drawable levelForeground;

	private List<PointF> points;
	/**
	 * Empty list reused as the point list while no real data has been set.
	 */
	List<PointF> placeholderPoints;
	private final Paint linePaint;
	private final Paint levelPaint;
	private final Paint gridPaint;

	private final Path path;

	public ChartView(Context context) {
		this(context, null);
	}

	public ChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Clears the will-not-draw flag so the framework calls onDraw for this view.
		setWillNotDraw(false);
		setLayerType(LAYER_TYPE_SOFTWARE, null);

		path = new Path();

		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(ResourceUtils.INSTANCE.dpToPx(1f));
		gridPaint.setColor(0xffffffff);

		levelPaint = new Paint();
		levelPaint.setAntiAlias(true);
		levelPaint.setStyle(Paint.Style.STROKE);
		levelPaint.setStrokeWidth(ResourceUtils.INSTANCE.dpToPx(1f));
		levelPaint.setColor(0xffffffff);

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(ResourceUtils.INSTANCE.dpToPx(1.4f));
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		// Rounds each joint of the polyline with a 25 dp radius, so the drawn line bends smoothly
		// instead of meeting every point at a sharp corner.
		linePaint.setPathEffect(new CornerPathEffect(ResourceUtils.INSTANCE.dpToPx(25f)));

		final float sSize = ResourceUtils.INSTANCE.dpToPx(1f);
		final float halfSize = sSize / 2;

		// levelPaint dashes 3 dp on and 3 dp off, and gridPaint dashes 1 dp on and 1 dp off. Each
		// pattern starts half a dash in.
		levelPaint.setPathEffect(new DashPathEffect(new float[]{sSize * 3, sSize * 3},  3 * halfSize));
		gridPaint.setPathEffect(new DashPathEffect(new float[]{sSize, sSize},  halfSize));
	}

	private float pointToCanvasX(PointF p) {
		// Linear map in which minX lands on the left padding edge and minX + rangeX lands on the
		// right one.
		return getPaddingLeft() + scaleX * (p.x - minX);
	}

	private float pointToCanvasY(PointF p) {
		return valueToCanvasY(p.y);
	}

	private float valueToCanvasY(float value) {
		// Y is flipped so larger values sit higher. With minY 0, rangeY 10, paddingTop 5 and
		// scaleY 10, the value 5 maps to 5 + 10 * (10 - 5 + 0) = 55, the value 10 maps to 5 (the
		// top) and the value 0 maps to 105.
		return getPaddingTop() + scaleY * (rangeY - value + minY);
	}

	private void updateScale() {
		// Before layout the width and height are 0, so the scales are 0 or negative until onLayout
		// calls this again. A zero range gives an infinite scale from float division rather than
		// an exception.
		scaleX = (getWidth() - getPaddingRight() - getPaddingLeft()) / rangeX;
		scaleY = (getHeight() - getPaddingBottom() - getPaddingTop()) / rangeY;
	}

	/**
	 * Sets the visible window (x from minX to minX + rangeX, y from minY to minY + rangeY),
	 * recomputes the scales, marks the view ready, and then stores the points and level through
	 * setPoints, which requests a redraw.
	 */
	public void setData(float minX, float rangeX, float minY, float rangeY, final List<PointF> points, float level) {
		this.rangeX = rangeX;
		this.minX = minX;
		this.rangeY = rangeY;
		this.minY = minY;
		updateScale();
		ready = true;
		setPoints(points, level);
	}

	/**
	 * The line always takes lineColor. The grid and level paints change only when isDark is true;
	 * otherwise they keep their current colors, white from the constructor. A redraw is requested
	 * only once data has been set.
	 */
	public void setColors(int lineColor, int gridColorId, boolean isDark) {
		linePaint.setColor(lineColor);
		if (isDark) {
			gridPaint.setColor(gridColorId);
			levelPaint.setColor(gridColorId);
		}
		if (ready) invalidate();
	}

	public void setPoint(int i, PointF p) {
		// Replaces one point in place. points must already be set by setData or setPoints, must be
		// a mutable list and must contain index i.
		points.set(i, p);
		invalidate();
	}

	public void setPoints(final List<PointF> points, float level) {
		// The list is kept by reference, so later changes the caller makes to it show on the next
		// draw.
		this.points = points;
		this.level = level;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!ready) {
			// With no data, this installs a 0..10 window, level 5 and an empty point list. The
			// midline and the level line then coincide at y 5, and no polyline is drawn.
			if (placeholderPoints == null) placeholderPoints = new ArrayList<>();
			setData(0, 10, 0, 10, placeholderPoints, 5);
		}

		// The calls run in stacking order: dashed lines first, then the foreground stretched over
		// the whole view, then the polyline on top.
		drawGrid(canvas);
		if (levelForeground != null) {
			levelForeground.setBounds(0, 0, getWidth(), getHeight());
			levelForeground.draw(canvas);
		}
		drawChart(canvas);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The size may differ from when setData ran, so the scales are refreshed. Before setData
		// the ranges are still zero and the refresh is skipped.
		if (ready) updateScale();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (ready) updateScale();
	}

	private void drawGrid(Canvas canvas) {
		float lx0 = getPaddingLeft();
		float lx1 = getWidth() - getPaddingRight();
		float ly0 = getPaddingTop();
		// ly1 equals valueToCanvasY(level), and the level is stroked with gridPaint while the
		// range's midline uses levelPaint. With minY 0, rangeY 10, level 2, paddingTop 5 and
		// scaleY 10, the level sits at 5 + 10 * 8 = 85 and the midline at 5 + 10 * 5 = 55.
		float ly1 = ly0 + scaleY * (rangeY - level + minY);
		float cy = valueToCanvasY(minY + rangeY / 2);
		canvas.drawLine(lx0, cy, lx1, cy, levelPaint);
		canvas.drawLine(lx0, ly1, lx1, ly1, gridPaint);
	}

	private void drawChart(Canvas canvas) {
		// The shared Path is rebuilt every frame. With no points nothing is drawn. With one point
		// the path holds only a moveTo, so no line shows.
		path.reset();
		boolean first = true;
		final int sSize = points.size();

		for (int i = 0; i < sSize; i++) {
			final PointF p = points.get(i);

			if (first) {
				path.moveTo(pointToCanvasX(p), pointToCanvasY(p));
				first = false;
			} else {
				int extraSpace = 0;
				float pX = pointToCanvasX(p);
				// The last segment is stretched past the final point
				if (sSize -1 == i) {
					// Only the final point is shifted, so the last segment ends 16 dp to the right
					// of its true x. That can reach into the right padding.
					extraSpace = ResourceUtils.INSTANCE.dpToPxInt(16);
				}
				path.lineTo(pX + extraSpace, pointToCanvasY(p));
			}
		}
		canvas.drawPath(path, linePaint);
	}

	public void setLevel(float level) {
		// Moves only the level line; the data window and the points stay as they are.
		this.level = level;
		invalidate();
	}

	public void setLevelForeground(Drawable d) {
		// No redraw is requested here. The drawable appears on the next draw, sized to the full
		// view including its padding.
		levelForeground = d;
	}
}
