package io.landaria.player.Views;

import android.graphics.ColorFilter;
import android.view.View;

/**
 * A view that shows and sets a progress by touch: the waveform (LandariaWave) and the circular
 * seek bar (CircularSeekBar).
 */
public interface SeekableView {
    int getProgress();

    void setProgress(int progress);

    int getMaxProgress();

    void setMaxProgress(int maxProgress);

    void setSecondaryProgress(int secondaryProgress);

    void setFaded(boolean faded);

    /**
     * Tints the view: color for views that draw with a plain colour, colorFilter for bitmaps.
     */
    void setColor(int color, ColorFilter colorFilter);

    void setSeekableViewCallbacks(SeekCallbacks callbacks);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void setOnTouchListener(View.OnTouchListener listener);

    /**
     * Told when the user starts and stops moving the progress, and of every progress change.
     */
    interface SeekCallbacks {
        void onStartTrackingTouch(SeekableView seekableView);

        void onProgressChanged(SeekableView seekableView, int progress, boolean fromUser);

        void onStopTrackingTouch(SeekableView seekableView);
    }
}
