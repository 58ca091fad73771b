/*
 * Holds track sources in a list and exposes them by index.
 */
package io.landaria.player.Datas

class TrackList(val items: List<PlayerDataSource>) : DataList {

    override fun get(position: Int) = items[position]

    override fun size() = items.size
}
