package io.landaria.player.Helpers

/**
 * True when the sku itself or the all-inclusive bundle is owned, so owning the bundle counts for
 * any sku.
 */
fun org.solovyev.android.checkout.s.b_2.isPurchasedWithFull(sku: String): Boolean {
    return (sku != "landaria_all_inclusive" && this.b(sku)) ||
            this.b("landaria_all_inclusive")
}
