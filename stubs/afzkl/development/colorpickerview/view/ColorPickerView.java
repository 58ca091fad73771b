// Stand-in for ColorPickerView (afzkl.development.colorpickerview, not served by any registry): an
// HSV colour picker. It draws a saturation/value square, a hue bar at its right and, if enabled,
// an alpha bar below; touching a panel picks the colour and reports it to the listener.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    private static final int DEFAULT_SIZE_DP = 250;
    private static final int HUE_WIDTH_DP = 30;
    private static final int ALPHA_HEIGHT_DP = 20;
    private static final int SPACING_DP = 10;
    private static final int OFFSET_DP = 6;

    private final float density = getResources().getDisplayMetrics().density;
    private final float drawingOffset = OFFSET_DP * density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tracker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF satValRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();

    private float hue = 360f;
    private float sat;
    private float val;
    private int alpha = 0xff;
    private boolean alphaSliderVisible;
    private RectF touchedPanel;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tracker.setStyle(Paint.Style.STROKE);
        tracker.setStrokeWidth(2 * density);
    }

    public float getDrawingOffset() {
        return drawingOffset;
    }

    public void setAlphaSliderVisible(boolean visible) {
        if (alphaSliderVisible != visible) {
            alphaSliderVisible = visible;
            requestLayout();
            invalidate();
        }
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return Color.HSVToColor(alpha, new float[]{hue, sat, val});
    }

    public void setColor(int color, boolean callback) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        alpha = Color.alpha(color);
        invalidate();
        if (callback && listener != null) listener.onColorChanged(getColor());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(Math.round(DEFAULT_SIZE_DP * density), widthMeasureSpec);
        float square = width - 2 * drawingOffset - (SPACING_DP + HUE_WIDTH_DP) * density;
        setMeasuredDimension(width, resolveSize(Math.round(square + alphaBarSpace() + 2 * drawingOffset), heightMeasureSpec));
    }

    private float alphaBarSpace() {
        return alphaSliderVisible ? (SPACING_DP + ALPHA_HEIGHT_DP) * density : 0;
    }

    private void layoutPanels() {
        float spacing = SPACING_DP * density;
        float size = Math.min(getWidth() - 2 * drawingOffset - spacing - HUE_WIDTH_DP * density,
                getHeight() - 2 * drawingOffset - alphaBarSpace());
        satValRect.set(drawingOffset, drawingOffset, drawingOffset + size, drawingOffset + size);
        hueRect.set(satValRect.right + spacing, drawingOffset, satValRect.right + spacing + HUE_WIDTH_DP * density, satValRect.bottom);
        alphaRect.set(drawingOffset, satValRect.bottom + spacing, hueRect.right, satValRect.bottom + alphaBarSpace());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        layoutPanels();
        if (satValRect.width() <= 0) return;
        int pureHue = Color.HSVToColor(new float[]{hue, 1f, 1f});
        Shader valueShader = new LinearGradient(0, satValRect.top, 0, satValRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader satShader = new LinearGradient(satValRect.left, 0, satValRect.right, 0, Color.WHITE, pureHue, Shader.TileMode.CLAMP);
        paint.setShader(new ComposeShader(valueShader, satShader, PorterDuff.Mode.MULTIPLY));
        // This stub draws no border around the panels, while the library paints a border around
        // each one.
        canvas.drawRect(satValRect, paint);

        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);

        tracker.setColor(val > 0.5f && sat < 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(satValRect.left + sat * satValRect.width(), satValRect.top + (1f - val) * satValRect.height(), 6 * density, tracker);
        tracker.setColor(Color.BLACK);
        float hueY = hueRect.top + (1f - hue / 360f) * hueRect.height();
        canvas.drawLine(hueRect.left, hueY, hueRect.right, hueY, tracker);

        if (alphaSliderVisible) {
            int opaque = Color.HSVToColor(new float[]{hue, sat, val});
            paint.setShader(null);
            paint.setColor(Color.LTGRAY);
            // The alpha bar's backdrop is plain light grey here, where the library paints a
            // checkerboard pattern behind it.
            canvas.drawRect(alphaRect, paint);
            paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, opaque, opaque & 0x00ffffff, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
            float alphaX = alphaRect.left + (1f - alpha / 255f) * alphaRect.width();
            canvas.drawLine(alphaX, alphaRect.top, alphaX, alphaRect.bottom, tracker);
        }
        paint.setShader(null);
    }

    /**
     * Only touch input changes the colour in this stub; the library also moves the trackers on
     * trackball events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            layoutPanels();
            touchedPanel = satValRect.contains(x, y) ? satValRect : hueRect.contains(x, y) ? hueRect
                    : alphaSliderVisible && alphaRect.contains(x, y) ? alphaRect : null;
            if (touchedPanel != null && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (touchedPanel == null) return super.onTouchEvent(event);
        float fx = Math.max(0f, Math.min(1f, (x - touchedPanel.left) / touchedPanel.width()));
        float fy = Math.max(0f, Math.min(1f, (y - touchedPanel.top) / touchedPanel.height()));
        if (touchedPanel == satValRect) {
            sat = fx;
            val = 1f - fy;
        } else if (touchedPanel == hueRect) {
            hue = 360f - fy * 360f;
        } else {
            alpha = Math.round(255 - fx * 255);
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) touchedPanel = null;
        invalidate();
        if (listener != null) listener.onColorChanged(getColor());
        return true;
    }
}
