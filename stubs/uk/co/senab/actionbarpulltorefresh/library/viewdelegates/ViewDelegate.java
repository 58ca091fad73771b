// Stand-in for the ActionBar-PullToRefresh library (a fork no registry serves): tells whether a
// refreshable view is at a state where a downward pull should start a refresh.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public interface ViewDelegate {

    /** x and y are the touch point relative to the view. */
    boolean isReadyForPull(View view, float x, float y);
}
