// Stand-in for the ActionBar-PullToRefresh library (a fork no registry serves): a FrameLayout whose
// children can be pulled down to refresh; it hands its touches to its PullToRefreshAttacher.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {

    private PullToRefreshAttacher attacher;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPullToRefreshAttacher(PullToRefreshAttacher attacher) {
        this.attacher = attacher;
    }

    public PullToRefreshAttacher getPullToRefreshAttacher() {
        return attacher;
    }

    /** Registers the current children with the attacher as refreshable (ready while scrolled to the top). */
    public void addAllChildrenAsPullable() {
        for (int i = 0; i < getChildCount(); i++) attacher.addRefreshableView(getChildAt(i), null);
    }

    public boolean isRefreshing() {
        return attacher != null && attacher.isRefreshing();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return attacher != null && isEnabled() && attacher.onInterceptTouchEvent(this, ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return attacher != null && isEnabled() && attacher.onTouchEvent(this, ev);
    }
}
