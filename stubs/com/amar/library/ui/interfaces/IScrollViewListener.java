// Stand-in for StickyScrollView (com.github.amarjain07, not served by any registry): the listener
// StickyScrollView reports scrolling to.
package com.amar.library.ui.interfaces;

public interface IScrollViewListener {
    void onScrollChanged(int l, int t, int oldl, int oldt);

    void onScrollStopped(boolean isStopped);
}
