// Stand-in for InfiniteViewPager's ViewRecyclingPagerAdapter (not served by any registry): a
// PagerAdapter whose pages are plain views; views of destroyed pages are kept and handed back to
// getView as convertView for the next page.
package com.ralvolia.widget.infiniteviewpager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayDeque;

public abstract class ViewRecyclingPagerAdapter extends PagerAdapter {

    private final ArrayDeque<View> recycled = new ArrayDeque<>();

    protected abstract View getView(int position, View convertView, ViewGroup container);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(position, recycled.poll(), container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        recycled.push(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** Every page is rebuilt on notifyDataSetChanged, so changed data shows at once. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
