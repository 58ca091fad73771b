// Stand-in for RecyclerViewHeader (com.bartoszlipinski.recyclerviewheader2; the served 2.0.1 is
// built on the old support RecyclerView): a FrameLayout laid over the top of a RecyclerView. Once
// attached it makes room above the list's first row (an item offset of its own height) and moves
// with that row while the list scrolls; it hides while the first row is scrolled out of sight.
package com.bartoszlipinski.recyclerviewheader2;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewHeader extends FrameLayout {

    private RecyclerView recyclerView;

    public RecyclerViewHeader(Context context) {
        super(context);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void attachTo(RecyclerView recycler) {
        recyclerView = recycler;
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (isInFirstRow(parent.getChildAdapterPosition(view))) outRect.top = getHeight();
            }
        });
        // Before every frame, so after each scroll step and each layout of the list.
        recycler.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                follow();
                return true;
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && recyclerView != null) recyclerView.invalidateItemDecorations();
    }

    private boolean isInFirstRow(int position) {
        if (position == RecyclerView.NO_POSITION) return false;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) manager;
            return grid.getSpanSizeLookup().getSpanGroupIndex(position, grid.getSpanCount()) == 0;
        }
        return position == 0;
    }

    private void follow() {
        View first = recyclerView.getChildAt(0);
        if (first == null) {
            setTranslationY(0);
            setVisibility(VISIBLE);
        } else if (isInFirstRow(recyclerView.getChildAdapterPosition(first))) {
            setTranslationY(recyclerView.getTop() + recyclerView.getLayoutManager().getDecoratedTop(first) - getTop());
            setVisibility(VISIBLE);
        } else {
            setVisibility(INVISIBLE);
        }
    }
}
