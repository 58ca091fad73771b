/*
 * Empty marker type; PlayerDataSource extends it and DataList returns it.
 */
package io.landaria.player.Datas;

public interface DataMarker {

}
