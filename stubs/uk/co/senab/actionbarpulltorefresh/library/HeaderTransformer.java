// Stand-in for the ActionBar-PullToRefresh library (a fork no registry serves): drives the header
// view: shown while pulling and refreshing, its first ProgressBar follows the pull and spins while
// refreshing, tinted with the progress bar colour.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class HeaderTransformer {

    protected View headerView;
    protected ProgressBar progressBar;
    private Integer progressBarColor;

    public void onViewCreated(Activity activity, View headerView) {
        this.headerView = headerView;
        progressBar = findProgressBar(headerView);
        applyProgressBarColor();
    }

    public void setProgressBarColor(int color) {
        progressBarColor = color;
        applyProgressBarColor();
    }

    private void applyProgressBarColor() {
        if (progressBar != null && progressBarColor != null) {
            ColorStateList tint = ColorStateList.valueOf(progressBarColor);
            progressBar.setProgressTintList(tint);
            progressBar.setIndeterminateTintList(tint);
        }
    }

    private static ProgressBar findProgressBar(View v) {
        if (v instanceof ProgressBar) return (ProgressBar) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ProgressBar p = findProgressBar(g.getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    /** percent is the pull distance over the distance that starts a refresh (1 and more: far enough). */
    public void onPulled(float percent) {
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(Math.round(progressBar.getMax() * Math.min(1f, percent)));
        }
    }

    public void onReleaseToRefresh() {
        onPulled(1f);
    }

    public void onRefreshStarted() {
        if (progressBar != null) progressBar.setIndeterminate(true);
    }

    public void onReset() {
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(0);
        }
    }

    /** Returns whether the header was hidden before. */
    public boolean showHeaderView() {
        boolean changed = headerView.getVisibility() != View.VISIBLE;
        headerView.setVisibility(View.VISIBLE);
        return changed;
    }

    /** Returns whether the header was shown before. */
    public boolean hideHeaderView() {
        boolean changed = headerView.getVisibility() == View.VISIBLE;
        headerView.setVisibility(View.GONE);
        return changed;
    }
}
