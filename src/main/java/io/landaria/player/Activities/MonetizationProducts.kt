/*
 * Plain holder pairing monetization data with a Google Play purchase snapshot, both as read-only
 * properties.
 */
package io.landaria.player.Activities

import io.landaria.player.Apis.models.MonetizationData
import io.landaria.player.Helpers.GooglePlayPurchaseChecker

class MonetizationProducts(val monetization: MonetizationData, val products: GooglePlayPurchaseChecker.PurchaseSnapshot)
