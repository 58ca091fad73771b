package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

/**
 * Default/Standard {@link ViewDelegate} implementation which always returns 'yes' for
 * any view event calls.
 */
public class YesViewDelegate implements ViewDelegate {

    @Override
    public boolean isReadyForPull(View view, float x, float y) {
        // View and touch point are ignored, so every view is ready to pull.
        return true;
    }

}
