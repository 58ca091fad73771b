// Stand-in for StickyScrollView (com.github.amarjain07, not served by any registry): a ScrollView
// that keeps a header view (by id) at the top once it scrolls past it, and a footer view stuck to
// the bottom edge while its place in the content lies below the visible area.
package com.amar.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.amar.library.ui.interfaces.IScrollViewListener;

public class StickyScrollView extends ScrollView {

    private static final int STOP_DELAY_MS = 100;

    private IScrollViewListener scrollViewListener;
    private View header;
    private View footer;
    private boolean footerSticky;
    private final Runnable scrollStopped = new Runnable() {
        @Override
        public void run() {
            if (scrollViewListener != null) scrollViewListener.onScrollStopped(true);
        }
    };

    public StickyScrollView(Context context) {
        super(context);
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewListener(IScrollViewListener listener) {
        scrollViewListener = listener;
    }

    public void setHeaderView(int id) {
        header = findViewById(id);
        updateStickyViews();
    }

    public void setFooterView(int id) {
        footer = findViewById(id);
        updateStickyViews();
    }

    public boolean isFooterSticky() {
        return footerSticky;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateStickyViews();
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(l, t, oldl, oldt);
            removeCallbacks(scrollStopped);
            postDelayed(scrollStopped, STOP_DELAY_MS);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateStickyViews();
    }

    private void updateStickyViews() {
        if (header != null) {
            header.setTranslationY(Math.max(0, getScrollY() - topInContent(header)));
        }
        if (footer != null) {
            int overflow = topInContent(footer) + footer.getHeight() - (getScrollY() + getHeight());
            footerSticky = overflow > 0;
            footer.setTranslationY(footerSticky ? -overflow : 0);
        }
    }

    /** Top of the view in the scrolled content's coordinates, ignoring translations. */
    private int topInContent(View view) {
        int top = 0;
        for (View v = view; v != this && v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            top += v.getTop();
        }
        return top;
    }
}
