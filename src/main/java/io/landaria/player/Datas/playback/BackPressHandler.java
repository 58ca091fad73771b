/*
 * Contract for a component that receives back presses and reports a locked state, each answered
 * with a boolean.
 */
package io.landaria.player.Datas.playback;

public interface BackPressHandler {
    boolean onBackPressed();

    boolean isLocked();
}
