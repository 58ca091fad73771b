/*
 * Indexed read-only sequence of DataMarker items, read by size and position.
 */
package io.landaria.player.Datas;

public interface DataList {
    int size();
    DataMarker get(int i);
}
