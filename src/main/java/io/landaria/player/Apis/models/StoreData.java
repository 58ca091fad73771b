/*
 * Moshi model of the getStore payload, grouping four lists: entries, badges, banners and
 * categories. Fields are set only by deserialization and exposed through getters, and a missing
 * key leaves its list null.
 */
package io.landaria.player.Apis.models;

import java.util.List;

public final class StoreData {
    @com.squareup.moshi.Json(name = "entries")
    private List<StoreEntryData> entries;

    @com.squareup.moshi.Json(name = "badges")
    private List<StoreBadge> badges;

    @com.squareup.moshi.Json(name = "banners")
    private List<StoreLink> banners;

    @com.squareup.moshi.Json(name = "categories")
    private List<StoreCategory> categories;

    public List<StoreBadge> getBadges() {
        return badges;
    }

    public List<StoreLink> getBanners() {
        return banners;
    }

    public List<StoreCategory> getCategories() {
        return categories;
    }

    public List<StoreEntryData> getEntries() {
        return entries;
    }
}
