/*
 * Callback for picking an item by its position or for dismissing the choice.
 */
package io.landaria.player.Datas.playback;

public interface ItemListener {
    void onItemSelected(int position);
    void onDismiss();
}
