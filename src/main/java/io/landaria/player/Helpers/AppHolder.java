/*
 * Holds a single PlayerDbHelper, built from the App instance when this class is initialized, and
 * hands it out.
 */
package io.landaria.player.Helpers;

import io.landaria.player.App;

public final class AppHolder {
    private static final PlayerDbHelper instance = new PlayerDbHelper(App.Companion.getInstance());

    public static final PlayerDbHelper getInstance() {
        return instance;
    }
}
