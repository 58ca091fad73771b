package io.landaria.player.Apis.models;

/**
 * A badge shown on store entries whose badge_id matches id; title may hold "<lang>text</lang>"
 * blocks, color is a "#RRGGBB" string and icon an image url.
 */
public final class StoreBadge {

    @com.squareup.moshi.Json(name = "id")
    private String id;

    @com.squareup.moshi.Json(name = "title")
    private String title;

    @com.squareup.moshi.Json(name = "color")
    private String color;

    @com.squareup.moshi.Json(name = "icon")
    private String icon;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getColor() {
        return color;
    }

    public String getIcon() {
        return icon;
    }
}
