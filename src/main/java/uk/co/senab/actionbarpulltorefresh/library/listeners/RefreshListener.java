package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Simple Listener to listen for any callbacks to Refresh.
 */
public interface RefreshListener {

    /**
     * Called for a refresh of the given view.
     *
     * @param view View the refresh refers to.
     */
    void onRefresh(View view);

}
