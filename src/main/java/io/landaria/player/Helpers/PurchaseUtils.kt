/*
 * Treats a SKU as owned if it was bought directly or if landaria_all_inclusive was bought.
 */
package io.landaria.player.Helpers

import org.solovyev.android.checkout.Inventory

fun Inventory.Product.isPurchasedWithFull(sku: String): Boolean {
    return (sku != "landaria_all_inclusive" && this.isPurchased(sku)) ||
            this.isPurchased("landaria_all_inclusive")
}
