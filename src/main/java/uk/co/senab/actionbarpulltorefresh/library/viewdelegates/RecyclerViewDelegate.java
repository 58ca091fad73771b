/*
 * Decides whether a RecyclerView may start a pull: it may when it has no adapter or no items,
 * otherwise only when its content is already scrolled to the top.
 */
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * {@link ViewDelegate} which handles the specific intricacies of {@link RecyclerView}.
 */
public class RecyclerViewDelegate implements ViewDelegate {
    public static final Class[] SUPPORTED_VIEW_CLASSES = new Class[]{RecyclerView.class};

    @Override
    public boolean isReadyForPull(View view, float x, float y) {
        RecyclerView recyclerView = (RecyclerView) view;
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return true;
        }
        // A direction of -1 asks about scrolling up, so false means nothing lies above the first
        // visible row.
        return !recyclerView.canScrollVertically(-1);
    }
}
