/*
 * Lets a text field act on taps at its compound drawables. setDrawableClickListener stores one
 * listener, and while it is null every touch goes straight to the field. On each release,
 * onTouchEvent asks findDrawableAt which side's drawable is under the point, reports that side,
 * and passes the field a cancel in place of the release.
 */
package io.landaria.player.Views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText whose compound drawables can be tapped: a tap released on one of them goes to the
 * DrawableClickListener with that drawable's side instead of moving the cursor.
 */
public class ClickDrawEditText extends AppCompatEditText {

    public interface DrawableClickListener {
        enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT }

        void onDrawableClick(DrawablePosition target);
    }

    private DrawableClickListener clickListener;

    public ClickDrawEditText(Context context) {
        super(context);
    }

    public ClickDrawEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickDrawEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        clickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release is tested, so a drag that ends over a drawable also counts as a tap on
        // it.
        if (clickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            DrawableClickListener.DrawablePosition position = findDrawableAt((int) event.getX(), (int) event.getY());
            if (position != null) {
                clickListener.onDrawableClick(position);
                // The field then handles the gesture as aborted, not as a tap that places the
                // cursor.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        // Every event, changed or not, still reaches the field's own handling.
        return super.onTouchEvent(event);
    }

    /**
     * Compound drawables are indexed left, top, right, bottom; each is hit within its own band
     * along the matching edge, inside the padding.
     */
    private DrawableClickListener.DrawablePosition findDrawableAt(int x, int y) {
        Drawable[] drawables = getCompoundDrawables();
        Rect bounds = new Rect();
        // Sides are tried left, right, top, bottom, and the first hit wins, so a touch in a corner
        // goes to a side drawable. With left padding 16 and a 24-pixel drawable, any x up to 40
        // hits.
        if (drawables[0] != null) {
            drawables[0].copyBounds(bounds);
            if (x <= getPaddingLeft() + bounds.width()) return DrawableClickListener.DrawablePosition.LEFT;
        }
        if (drawables[2] != null) {
            drawables[2].copyBounds(bounds);
            // With width 300, right padding 16 and a 24-pixel drawable, any x from 260 on hits.
            if (x >= getWidth() - getPaddingRight() - bounds.width()) return DrawableClickListener.DrawablePosition.RIGHT;
        }
        if (drawables[1] != null) {
            drawables[1].copyBounds(bounds);
            if (y <= getPaddingTop() + bounds.height()) return DrawableClickListener.DrawablePosition.TOP;
        }
        if (drawables[3] != null) {
            drawables[3].copyBounds(bounds);
            if (y >= getHeight() - getPaddingBottom() - bounds.height()) return DrawableClickListener.DrawablePosition.BOTTOM;
        }
        return null;
    }
}
