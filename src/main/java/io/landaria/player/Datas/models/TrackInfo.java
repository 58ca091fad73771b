/*
 * Mutable holder for a track's title and an enabled flag, read and written through plain getters
 * and setters.
 */
package io.landaria.player.Datas.models;

public final class TrackInfo {
    /**
     * Starts as false until setEnabled is called.
     */
    private boolean enabled;
    private String title;

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setAuthor(String author) {
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
