/*
 * ViewModel holding one value of any type; setData replaces it, getData returns it.
 */
package io.landaria.player.Datas;

import androidx.lifecycle.ViewModel;

public class DataViewModel<DATA> extends ViewModel {
    private DATA data;

    public void setData(DATA datas) {
        this.data = datas;
    }

    public DATA getData() {
        return data;
    }
}
