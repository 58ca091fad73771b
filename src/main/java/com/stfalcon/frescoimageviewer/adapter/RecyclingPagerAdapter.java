/*
 * Supplies ViewPager pages from pools of reusable holders, one pool per view type, and keeps each
 * page's view state by position across recreation. instantiateItem takes a free holder from the
 * pool for its type, attaches it, lets the subclass bind it and then restores any state saved for
 * that position. destroyItem only detaches, so the holder stays pooled for a later page. saveState
 * copies the state of attached holders into a position map, which restoreState replaces and
 * instantiateItem reads.
 */
package com.stfalcon.frescoimageviewer.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Адаптер ViewPager, переиспользующий view holder'ы отдельно для каждого типа.
 *
 * @param <VH> View Holder
 */
public abstract class RecyclingPagerAdapter<VH extends PagerViewHolder> extends PagerAdapter {

    private static final String SAVED_STATE_KEY = "a";
    /**
     * Pools keyed by view type; an entry is created on first use and never removed.
     */
    private SparseArray<ViewPool> holders = new SparseArray<>();
    /**
     * View states keyed by page position; saveState adds to it and restoreState swaps it for the
     * restored array.
     */
    private SparseArray<Parcelable> savedStates = new SparseArray<>();

    public abstract VH createViewHolder(ViewGroup container, int viewType);

    public abstract void bindViewHolder(VH holder, int position);

    public int getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells ViewPager that no existing page keeps its place, so on a data change
        // it destroys and re-instantiates every page.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int itemViewType = getItemViewType(position);

        ViewPool viewPool = holders.get(itemViewType);
        if (viewPool == null) {
            viewPool = new ViewPool(this);
            holders.put(itemViewType, viewPool);
        }

        // The cast holds because each holder in a pool came from createViewHolder. attach must run
        // before the next obtain call, or the same free holder would be handed out twice.
        VH holder = (VH) viewPool.obtainViewHolder(container, itemViewType);
        holder.attach(container, position);

        bindViewHolder(holder, position);

        getItemId(position);
        // A position that was never saved gives null here, which the holder ignores, so fresh
        // pages keep their bound state.
        holder.restoreState(savedStates.get(position));

        return holder;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object instanceof PagerViewHolder && ((PagerViewHolder) object).itemView == view;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);

            SparseArray<Parcelable> states = null;
            if (bundle.containsKey(SAVED_STATE_KEY)) {
                states = bundle.getSparseParcelableArray(SAVED_STATE_KEY);
            }
            // A missing array becomes an empty map, which drops earlier entries.
            if (states == null) {
                states = new SparseArray<>();
            }
            savedStates = states;
        }
        super.restoreState(state, loader);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof PagerViewHolder) {
            PagerViewHolder holder = (PagerViewHolder) object;
            holder.detach(container);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // After the super call, each holder still flagged attached goes to onViewHolderRecycled,
        // which does nothing unless overridden.
        List<PagerViewHolder> attachedHolders = getAttachedViewHolders();
        for (PagerViewHolder holder : attachedHolders) {
            onViewHolderRecycled(holder);
        }
    }

    public abstract int getItemCount();

    private List<PagerViewHolder> getAttachedViewHolders() {
        List<PagerViewHolder> attachedHolders = new ArrayList<>();
        int holdersCount = holders.size();
        for (int i = 0; i < holdersCount; i++) {
            ViewPool viewPool = holders.get(holders.keyAt(i));
            List<PagerViewHolder> viewHolders = viewPool.views;
            for (PagerViewHolder viewHolder : viewHolders) {
                if (viewHolder.attached) {
                    attachedHolders.add(viewHolder);
                }
            }
        }
        return attachedHolders;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    protected void onViewHolderRecycled(PagerViewHolder holder) {
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = new Bundle();

        List<PagerViewHolder> attachedHolders = getAttachedViewHolders();
        for (PagerViewHolder holder : attachedHolders) {
            getItemId(holder.position);
            // A position saved earlier but not attached now keeps its old entry, since the map is
            // not cleared here.
            savedStates.put(holder.position, holder.saveState());
        }
        bundle.putSparseParcelableArray(SAVED_STATE_KEY, savedStates);

        return bundle;
    }

    private static class ViewPool {

        private final RecyclingPagerAdapter adapter;
        private final List<PagerViewHolder> views;

        ViewPool(RecyclingPagerAdapter adapter) {
            this.adapter = adapter;
            views = new ArrayList<>();
        }

        /**
         * Linear scan for the first free holder: with A attached and B detached, B is returned. If
         * every holder is attached, a new one is created and kept, so the pool only grows.
         */
        PagerViewHolder obtainViewHolder(ViewGroup container, int itemViewType) {
            int size = views.size();
            for (int i = 0; i < size; i++) {
                PagerViewHolder holder = views.get(i);
                if (!holder.attached) {
                    return holder;
                }
            }

            final PagerViewHolder holder = adapter.createViewHolder(container, itemViewType);
            views.add(holder);

            return holder;
        }
    }
}
