package com.ralvolia.widget.infiniteviewpager;

import android.view.View;
import android.view.ViewGroup;

/**
 * A pager adapter for infinite view paging.
 *
 */
public abstract class InfinitePagerAdapter extends ViewRecyclingPagerAdapter {
	
	private static final int VIEW_PAGER_COUNT = 5;

	public abstract int getRealCount();

	@Override
	public final int getCount() {
		// The real list is repeated five times, so 3 real items give the pager 15 pages.
		return getRealCount() * VIEW_PAGER_COUNT;
	}
	
	@Deprecated
	@Override
	protected View getView(int position, View convertView, ViewGroup container) {
		if (getRealCount() == 0) {
			return null;
		}
		// Maps the pager position onto the real list, e.g. position 7 with 3 items gives 1. The
		// zero check above avoids dividing by zero.
		return getViewForPosition(position % getRealCount(), convertView, container);
	}
	
	public View getViewForPosition(int position, View convertView, ViewGroup container) {
		// Subclasses override this to supply the view for the real position.
		return null;
	}
}
