// Stand-in for the ActionBar-PullToRefresh library (a fork no registry serves): told when a pull
// gesture starts a refresh.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

    /** view is the refreshable view that was pulled. */
    void onRefreshStarted(View view);
}
