// Stand-in for the ActionBar-PullToRefresh library (a fork no registry serves): puts the header
// (inflated from the options' header layout) on top of a container view, follows pull gestures on
// the refreshable views (routed here by PullToRefreshLayout), starts refreshes and tells the listeners.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.listeners.RefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class PullToRefreshAttacher {

    // Ready while the view cannot scroll up any more.
    private static final ViewDelegate AT_TOP = (view, x, y) -> !view.canScrollVertically(-1);

    private final Options options;
    private final ViewGroup headerContainer;
    private final View headerView;
    private final HeaderTransformer transformer;
    private final Map<View, ViewDelegate> refreshableViews = new WeakHashMap<>();
    private final int touchSlop;
    private View errorView;
    private OnRefreshListener onRefreshListener;
    private RefreshListener refreshListener;
    private boolean refreshing;

    private View pulledView;
    private float downY, downX;
    private boolean pulling;

    /** headerContainer gets the header view on top of its children. */
    public PullToRefreshAttacher(Activity activity, Options options, View headerContainer) {
        this.options = options;
        this.headerContainer = (ViewGroup) headerContainer;
        transformer = options.headerTransformer;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        headerView = LayoutInflater.from(activity).inflate(options.headerLayout, this.headerContainer, false);
        headerView.setVisibility(View.GONE);
        this.headerContainer.addView(headerView);
        transformer.onViewCreated(activity, headerView);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public void addRefreshableView(View view, ViewDelegate delegate) {
        refreshableViews.put(view, delegate != null ? delegate : AT_TOP);
    }

    public void removeRefreshableView(View view) {
        refreshableViews.remove(view);
    }

    /** A view (e.g. an error message) over the content that a pull anywhere on refreshes; null for none. */
    public void setErrorView(View view) {
        errorView = view;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Shows or hides the header; the listeners are not called. */
    public void setRefreshing(boolean refreshing) {
        setRefreshingInt(null, refreshing, false);
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    public void destroy() {
        refreshableViews.clear();
        errorView = null;
        onRefreshListener = null;
        refreshListener = null;
        headerContainer.removeView(headerView);
    }

    private void setRefreshingInt(View view, boolean refreshing, boolean fromTouch) {
        if (this.refreshing == refreshing) return;
        this.refreshing = refreshing;
        if (refreshing) {
            transformer.showHeaderView();
            transformer.onRefreshStarted();
            if (fromTouch) {
                if (onRefreshListener != null) onRefreshListener.onRefreshStarted(view);
                if (refreshListener != null) refreshListener.onRefresh(view);
            }
        } else {
            resetHeader();
        }
    }

    private void resetHeader() {
        transformer.onReset();
        transformer.hideHeaderView();
    }

    private static boolean hit(View v, MotionEvent ev, int[] loc) {
        if (!v.isShown()) return false;
        v.getLocationOnScreen(loc);
        float x = ev.getRawX() - loc[0], y = ev.getRawY() - loc[1];
        return x >= 0 && x < v.getWidth() && y >= 0 && y < v.getHeight();
    }

    /** The refreshable view under the touch when it is ready for a pull, else null. */
    private View readyViewAt(MotionEvent ev) {
        int[] loc = new int[2];
        if (errorView != null && hit(errorView, ev, loc)) return errorView;
        for (Map.Entry<View, ViewDelegate> e : refreshableViews.entrySet()) {
            View v = e.getKey();
            if (hit(v, ev, loc)) {
                return e.getValue().isReadyForPull(v, ev.getRawX() - loc[0], ev.getRawY() - loc[1]) ? v : null;
            }
        }
        return null;
    }

    /** Returns true once a downward pull on a ready view has begun, so the layout takes the gesture. */
    public boolean onInterceptTouchEvent(View layout, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulling = false;
                downX = ev.getX();
                downY = ev.getY();
                pulledView = refreshing ? null : readyViewAt(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && pulledView != null) {
                    float dy = ev.getY() - downY;
                    if (dy > touchSlop && dy > Math.abs(ev.getX() - downX)) {
                        pulling = true;
                        downY = ev.getY();
                        transformer.showHeaderView();
                        transformer.onPulled(0f);
                    }
                }
                return pulling;
            default:
                return pulling;
        }
    }

    public boolean onTouchEvent(View layout, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing under the touch took it: keep the gesture while it may become a pull.
                onInterceptTouchEvent(layout, ev);
                return pulledView != null;
            case MotionEvent.ACTION_MOVE:
                if (!pulling) return onInterceptTouchEvent(layout, ev) || pulledView != null;
                if (refreshing) return true;
                // Refreshes once pulled half the header container's height.
                float distance = headerContainer.getHeight() * 0.5f;
                float percent = distance > 0 ? (ev.getY() - downY) / distance : 1f;
                if (percent >= 1f && !options.refreshOnUp) {
                    setRefreshingInt(pulledView, true, true);
                } else if (percent >= 1f) {
                    transformer.onReleaseToRefresh();
                } else {
                    transformer.onPulled(Math.max(0f, percent));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling && !refreshing) {
                    float d = headerContainer.getHeight() * 0.5f;
                    boolean farEnough = d <= 0 || ev.getY() - downY >= d;
                    if (farEnough && ev.getActionMasked() == MotionEvent.ACTION_UP) setRefreshingInt(pulledView, true, true);
                    else resetHeader();
                }
                boolean handled = pulling;
                pulling = false;
                pulledView = null;
                return handled;
            default:
                return pulling;
        }
    }
}
