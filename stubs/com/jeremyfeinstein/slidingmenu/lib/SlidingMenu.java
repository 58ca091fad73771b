// Stand-in for the SlidingMenu library (a fork no registry serves): a RelativeLayout holding a behind
// (menu) view and an above (content) view; the content slides right by the menu width to show the menu,
// and the menu is hidden while closed.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything turns on one offset, the content's shift from 0 when closed to the menu width when
 * open. showMenu, showContent, toggle and finished drags all go through slideTo, which sets the
 * offset at once or animates it over 250 ms, and setOffset applies it and redraws. Touches are
 * intercepted only when allowDragFrom accepts the down point and the finger then moves sideways
 * past the touch slop. drawChild and dispatchDraw derive the fades, shadows and behind-canvas
 * transform from the same offset.
 */
public class SlidingMenu extends RelativeLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    private View menu;
    private View content;
    private int mode = LEFT;
    private int behindOffset;
    private int behindWidth = -1;
    private boolean slidingEnabled = true;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int touchmodeMarginThreshold;
    private OnOpenListener onOpenListener;
    private Drawable innerShadow;
    private int innerShadowWidth;
    private Drawable outerShadow;
    private int outerShadowWidth;
    private boolean fadeEnabled;
    private float fadeDegree;
    private boolean contentFadeEnabled;
    private float contentFadeDegree;
    private int contentFadeColor = Color.BLACK;
    private CanvasTransformer behindCanvasTransformer;
    private final List<View> ignoredViews = new ArrayList<>();
    // Ignored only while they can still scroll horizontally the way the finger moves.
    private final List<View> ignoredWhileScrollable = new ArrayList<>();

    private boolean menuShowing;
    private float offset;
    private ValueAnimator animator;
    private final int touchSlop;
    private float downX, downY, downOffset;
    private boolean canDrag, dragging, downOnIgnored;
    private View downScrollableIgnored;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        touchmodeMarginThreshold = (int) (48 * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    /** Puts the behind view under everything else. */
    public void setMenu(View v) {
        if (menu != null) removeView(menu);
        menu = v;
        addView(v, 0);
        v.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
    }

    public View getMenu() {
        return menu;
    }

    /** Puts the above view right over the behind view. */
    public void setContent(View v) {
        if (content != null) removeView(content);
        content = v;
        addView(v, indexOfChild(menu) + 1);
        content.setTranslationX(offset);
    }

    public View getContent() {
        return content;
    }

    public void setMode(int mode) {
        // Only stored: nothing here reads the mode, so the content always slides right over a menu
        // on the left, whereas the library also lays out right-hand and two-sided menus.
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        behindWidth = -1;
        requestLayout();
    }

    public void setBehindWidthRes(int resId) {
        behindWidth = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return slidingEnabled;
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public int getTouchModeAbove() {
        return touchModeAbove;
    }

    public void setTouchmodeMarginThreshold(int threshold) {
        touchmodeMarginThreshold = threshold;
    }

    public int getTouchmodeMarginThreshold() {
        return touchmodeMarginThreshold;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    public void setInnerShadowDrawable(int resId) {
        innerShadow = getContext().getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    public void setInnerShadowWidth(int width) {
        innerShadowWidth = width;
        invalidate();
    }

    public void setOuterShadowDrawable(int resId) {
        outerShadow = getContext().getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    public void setOuterShadowWidth(int width) {
        outerShadowWidth = width;
        invalidate();
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
        invalidate();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        invalidate();
    }

    public void setContentFadeEnabled(boolean enabled) {
        contentFadeEnabled = enabled;
        invalidate();
    }

    public void setContentFadeDegree(float degree) {
        contentFadeDegree = degree;
        invalidate();
    }

    public void setContentFadeColor(int color) {
        contentFadeColor = color;
        invalidate();
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        behindCanvasTransformer = transformer;
        invalidate();
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu(boolean animate) {
        boolean wasShowing = menuShowing;
        menuShowing = true;
        slideTo(getMenuWidth(), animate);
        if (!wasShowing && onOpenListener != null) onOpenListener.onOpen();
    }

    public void showContent(boolean animate) {
        menuShowing = false;
        slideTo(0, animate);
    }

    public void toggle(boolean animate) {
        if (menuShowing) showContent(animate);
        else showMenu(animate);
    }

    public void addIgnoredView(View v) {
        if (!ignoredViews.contains(v)) ignoredViews.add(v);
    }

    /** With whileScrollable the view keeps a drag only while it can still scroll that way itself. */
    public void addIgnoredView(View v, boolean whileScrollable) {
        addIgnoredView(v);
        if (whileScrollable && !ignoredWhileScrollable.contains(v)) ignoredWhileScrollable.add(v);
    }

    public void removeIgnoredView(View v) {
        ignoredViews.remove(v);
        ignoredWhileScrollable.remove(v);
    }

    /** Width of the behind view: the set width, else the whole width less the behind offset. */
    private int getMenuWidth() {
        int width = behindWidth >= 0 ? behindWidth : getWidth() - behindOffset;
        return Math.max(0, width);
    }

    private float percentOpen() {
        int w = getMenuWidth();
        return w == 0 ? (menuShowing ? 1f : 0f) : offset / w;
    }

    private void setOffset(float x) {
        offset = x;
        if (content != null) content.setTranslationX(x);
        // A closed menu is neither drawn nor touched under the content.
        if (menu != null) menu.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    private void slideTo(float x, boolean animate) {
        if (animator != null) animator.cancel();
        if (!animate || !isLaidOut()) {
            setOffset(x);
            return;
        }
        animator = ValueAnimator.ofFloat(offset, x);
        animator.setDuration(250);
        animator.addUpdateListener(a -> setOffset((Float) a.getAnimatedValue()));
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (menu != null) {
            int total = MeasureSpec.getSize(widthMeasureSpec);
            ViewGroup.LayoutParams lp = menu.getLayoutParams();
            lp.width = Math.max(0, behindWidth >= 0 ? behindWidth : total - behindOffset);
            lp.height = LayoutParams.MATCH_PARENT;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (animator == null || !animator.isRunning()) setOffset(menuShowing ? getMenuWidth() : 0);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child != menu) return super.drawChild(canvas, child, drawingTime);
        float percent = percentOpen();
        canvas.save();
        if (behindCanvasTransformer != null) behindCanvasTransformer.transformCanvas(canvas, percent);
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        if (fadeEnabled && percent < 1f) {
            canvas.save();
            canvas.clipRect(0, 0, offset, getHeight());
            canvas.drawColor(Color.argb((int) (255 * fadeDegree * (1f - percent)), 0, 0, 0));
            canvas.restore();
        }
        return result;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (content == null || offset <= 0f) return;
        int left = (int) offset;
        if (contentFadeEnabled) {
            canvas.save();
            canvas.clipRect(left, 0, getWidth(), getHeight());
            int alpha = (int) (Color.alpha(contentFadeColor) * contentFadeDegree * percentOpen());
            canvas.drawColor((alpha << 24) | (contentFadeColor & 0xFFFFFF));
            canvas.restore();
        }
        if (innerShadow != null) {
            innerShadow.setBounds(left - innerShadowWidth, 0, left, getHeight());
            innerShadow.draw(canvas);
        }
        if (outerShadow != null) {
            outerShadow.setBounds(left, 0, left + outerShadowWidth, getHeight());
            outerShadow.draw(canvas);
        }
    }

    private static boolean contains(View v, MotionEvent ev) {
        if (!v.isShown()) return false;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        float x = ev.getRawX(), y = ev.getRawY();
        return x >= loc[0] && x < loc[0] + v.getWidth() && y >= loc[1] && y < loc[1] + v.getHeight();
    }

    /** Whether a gesture starting here may move the content: ignored views and touch modes are obeyed. */
    private boolean allowDragFrom(MotionEvent ev) {
        if (!slidingEnabled || content == null) return false;
        downOnIgnored = false;
        downScrollableIgnored = null;
        for (View v : ignoredViews) {
            if (contains(v, ev)) {
                if (ignoredWhileScrollable.contains(v)) downScrollableIgnored = v;
                else downOnIgnored = true;
            }
        }
        if (downOnIgnored) return false;
        if (menuShowing) return ev.getX() >= offset;
        switch (touchModeAbove) {
            case TOUCHMODE_FULLSCREEN:
                return true;
            case TOUCHMODE_MARGIN:
                return ev.getX() < touchmodeMarginThreshold;
            default:
                return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOffset = offset;
                dragging = false;
                canDrag = allowDragFrom(ev);
                // While the menu shows, a touch on the content belongs to the menu (a tap closes it).
                return canDrag && menuShowing;
            case MotionEvent.ACTION_MOVE:
                return canDrag && startDragIfMoved(ev);
            default:
                return false;
        }
    }

    private boolean startDragIfMoved(MotionEvent ev) {
        float dx = ev.getX() - downX, dy = ev.getY() - downY;
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            // A still scrollable ignored view keeps the drag.
            if (downScrollableIgnored != null && downScrollableIgnored.canScrollHorizontally(dx > 0 ? -1 : 1)) {
                canDrag = false;
                return false;
            }
            dragging = true;
            if (animator != null) animator.cancel();
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return canDrag;
            case MotionEvent.ACTION_MOVE:
                if (canDrag && startDragIfMoved(ev)) {
                    setOffset(Math.max(0, Math.min(getMenuWidth(), downOffset + ev.getX() - downX)));
                }
                return canDrag;
            case MotionEvent.ACTION_UP:
                // Unlike the library, which also weighs fling speed and distance, only the final
                // offset decides here, so a quick short flick snaps back to where it started.
                if (dragging) {
                    // Past half the menu width it opens, else it closes.
                    if (offset > getMenuWidth() / 2f) showMenu(true);
                    else showContent(true);
                } else if (canDrag && menuShowing) {
                    showContent(true);
                }
                dragging = false;
                return canDrag;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (menuShowing) showMenu(true);
                    else showContent(true);
                }
                dragging = false;
                return canDrag;
            default:
                return canDrag;
        }
    }
}
