// Stand-in for the ActionBar-PullToRefresh library (a fork no registry serves): the header
// transformer that also reports when the header appears and goes, can grow the header with the pull
// (scaled), slide it in from above unless fixed, and set its height.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

public class DefaultHeaderTransformer extends HeaderTransformer {

    public interface HeaderVisibilityListener {
        void onHeaderShown();

        void onHeaderHidden();
    }

    private HeaderVisibilityListener headerVisibilityListener;
    private boolean headerScaled;
    private boolean headerFixed;
    private int headerHeight;

    public void setHeaderVisibilityListener(HeaderVisibilityListener listener) {
        headerVisibilityListener = listener;
    }

    /** With true the header grows in width with the pull. */
    public void setHeaderScaled(boolean scaled) {
        headerScaled = scaled;
    }

    /** With true the header stays in place and keeps its layout height; else it slides in from above. */
    public void setHeaderFixed(boolean fixed) {
        headerFixed = fixed;
        applyHeaderHeight();
    }

    /** Height in pixels, used while the header is not fixed. */
    public void setHeaderHeight(int height) {
        headerHeight = height;
        applyHeaderHeight();
    }

    private void applyHeaderHeight() {
        if (headerView != null && !headerFixed && headerHeight > 0) {
            headerView.getLayoutParams().height = headerHeight;
            headerView.requestLayout();
        }
    }

    @Override
    public void onViewCreated(Activity activity, View headerView) {
        super.onViewCreated(activity, headerView);
        applyHeaderHeight();
    }

    @Override
    public void onPulled(float percent) {
        super.onPulled(percent);
        float p = Math.min(1f, percent);
        headerView.setScaleX(headerScaled ? p : 1f);
        headerView.setTranslationY(headerFixed ? 0f : (p - 1f) * headerView.getHeight());
    }

    @Override
    public void onRefreshStarted() {
        super.onRefreshStarted();
        headerView.setScaleX(1f);
        headerView.setTranslationY(0f);
    }

    @Override
    public boolean showHeaderView() {
        boolean changed = super.showHeaderView();
        if (changed && headerVisibilityListener != null) headerVisibilityListener.onHeaderShown();
        return changed;
    }

    @Override
    public boolean hideHeaderView() {
        boolean changed = super.hideHeaderView();
        if (changed && headerVisibilityListener != null) headerVisibilityListener.onHeaderHidden();
        return changed;
    }
}
