/*
 * ViewModel holding a CursorList that closes the list when cleared, if one is set.
 */
package io.landaria.player.Datas.local;

import io.landaria.player.Datas.DataViewModel;

public final class LocalDataViewModel extends DataViewModel<CursorList<?>> {
    @Override
    protected void onCleared() {
        super.onCleared();
        CursorList<?> data = getData();
        if(data != null) {
            data.close();
        }
    }
}
