/*
 * Moshi model of one store category: id, color and name are read from JSON keys of the same names
 * and exposed read-only.
 */
package io.landaria.player.Apis.models;

public final class StoreCategory {

    @com.squareup.moshi.Json(name = "id")
    private String id;

    @com.squareup.moshi.Json(name = "color")
    private String color;

    @com.squareup.moshi.Json(name = "name")
    private String name;

    public String getColor() {
        return color;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
