package org.solovyev.android.checkout

/**
 * Tests only: a purchase as Checkout hands it to the purchase listener once Play has confirmed it. This is how a
 * test sets billing to paid; the app's own billing answers unpaid here.
 */
fun confirmedPurchase(sku: String) =
        Purchase(sku, "order-1", "io.landaria.player", System.currentTimeMillis(), 0, "", "token-1", false, "", "")
