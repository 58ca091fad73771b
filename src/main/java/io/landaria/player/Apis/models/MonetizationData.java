/*
 * Moshi model of the getMonetization payload. Snake_case JSON keys map onto private fields exposed
 * through getters, and a list stays null when its key is absent.
 */
package io.landaria.player.Apis.models;

import java.util.List;

public final class MonetizationData {

    @com.squareup.moshi.Json(name = "show_buy_in_app")
    private boolean showBuyInApp;

    @com.squareup.moshi.Json(name = "sale_in_app")
    private List<Price> saleInApp;

    @com.squareup.moshi.Json(name = "prices_from_site")
    private List<Price> pricesFromSite;

    /**
     * Bound to the key exactly as spelled, hightlight_store.
     */
    @com.squareup.moshi.Json(name = "hightlight_store")
    private int highlightStore;

    public List<Price> getSaleInApp() {
        return saleInApp;
    }

    public List<Price> getPricesFromSite() {
        return pricesFromSite;
    }

    public boolean getShowBuyInApp() {
        return showBuyInApp;
    }

    public int getHighlightStore() {
        return highlightStore;
    }
}
