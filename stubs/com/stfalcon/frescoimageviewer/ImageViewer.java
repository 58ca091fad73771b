// Stand-in for FrescoImageViewer (com.github.stfalcon, not served by any registry): shows the
// images full screen in a dialog, one Fresco SimpleDraweeView per page of a ViewPager, starting
// at the chosen position. Each item's toString() is the image URI.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.stfalcon.frescoimageviewer.adapter.PagerViewHolder;
import com.stfalcon.frescoimageviewer.adapter.RecyclingPagerAdapter;

import java.util.List;

public class ImageViewer {

    private final Dialog dialog;

    private ImageViewer(Builder<?> builder) {
        ViewPager pager = new ViewPager(builder.context);
        pager.setAdapter(new ImagesAdapter(builder.images));
        pager.setCurrentItem(builder.startPosition);
        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(pager);
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private int startPosition;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public ImageViewer show() {
            ImageViewer viewer = new ImageViewer(this);
            viewer.dialog.show();
            return viewer;
        }
    }

    private static class ImagesAdapter extends RecyclingPagerAdapter<PagerViewHolder> {
        private final List<?> images;

        ImagesAdapter(List<?> images) {
            this.images = images;
        }

        @Override
        public PagerViewHolder createViewHolder(ViewGroup container, int viewType) {
            // Each page is a plain SimpleDraweeView fit to center, so pictures can't be
            // pinch-zoomed or swiped away to close the dialog as in the library's viewer.
            SimpleDraweeView view = new SimpleDraweeView(container.getContext());
            view.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            return new PagerViewHolder(view) {
            };
        }

        @Override
        public void bindViewHolder(PagerViewHolder holder, int position) {
            ((SimpleDraweeView) holder.itemView).setImageURI(String.valueOf(images.get(position)));
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }
}
