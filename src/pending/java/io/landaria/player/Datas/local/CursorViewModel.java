/*
 * Holds a cursor list as view-model data and closes it once the view model is cleared.
 */
package io.landaria.player.Datas.local;

import io.landaria.player.Datas.DataViewModel;

public final class CursorViewModel extends DataViewModel<CursorList<?>> {
    @Override
    protected void onCleared() {
        super.onCleared();
        CursorList<?> cursorList = getData();
        // getData may be null when no list was set, so closing is skipped then.
        if(cursorList != null) {
            cursorList.close();
        }
    }
}
