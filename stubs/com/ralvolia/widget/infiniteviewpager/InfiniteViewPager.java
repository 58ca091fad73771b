// Stand-in for InfiniteViewPager (not served by any registry): a ViewPager over an
// InfinitePagerAdapter that wraps around. Positions given to setCurrentItem are taken in the
// middle copy of the repeated pages, and whenever the pager comes to rest in an outer copy it
// jumps, without animation, to the same page of the middle copy. It can also advance by itself
// every setAutoScrollTime milliseconds after startAutoScroll.
package com.ralvolia.widget.infiniteviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class InfiniteViewPager extends ViewPager {

    /** InfinitePagerAdapter repeats the real pages this many times. */
    private static final int COPIES = 5;

    private int autoScrollTime;
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 0) {
                InfiniteViewPager.super.setCurrentItem(getCurrentItem() + 1, true);
            }
            postDelayed(this, autoScrollTime);
        }
    };

    public InfiniteViewPager(Context context) {
        this(context, null);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                int real = getRealCount();
                int item = getCurrentItem();
                if (state == SCROLL_STATE_IDLE && real > 0 && (item < real || item >= (COPIES - 1) * real)) {
                    InfiniteViewPager.super.setCurrentItem(toMiddleCopy(item), false);
                }
            }
        });
    }

    public void setAutoScrollTime(int millis) {
        autoScrollTime = millis;
    }

    public void startAutoScroll() {
        stopAutoScroll();
        if (autoScrollTime > 0) postDelayed(autoScroll, autoScrollTime);
    }

    public void stopAutoScroll() {
        removeCallbacks(autoScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(toMiddleCopy(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(toMiddleCopy(item), smoothScroll);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    private int getRealCount() {
        return getAdapter() instanceof InfinitePagerAdapter ? ((InfinitePagerAdapter) getAdapter()).getRealCount() : 0;
    }

    private int toMiddleCopy(int item) {
        int real = getRealCount();
        return real == 0 ? item : item % real + real * (COPIES / 2);
    }
}
