/*
 * Checks whether the promo preference for this build's key suffix holds exactly "ok"; a missing
 * value gives false.
 */
package io.landaria.player

import io.landaria.player.Helpers.securePreferences

object PromoAcceptedCheck : () -> Boolean {

    override fun invoke(): Boolean {
        return isPromoAccepted()
    }

    fun isPromoAccepted(): Boolean {
        return "ok" == securePreferences().getString("thegrand" + AbsMainActivity.keySuffix)
    }
}
