package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Listener that receives a view together with an integer state value.
 */
public interface ScrollPositionListener {

    /**
     * Callback which is invoked with a view and its state.
     *
     * @param view The View the callback refers to.
     * @param scrollState The state value passed for the view.
     */
    void onScrollPosition(View view, int scrollState);

}
