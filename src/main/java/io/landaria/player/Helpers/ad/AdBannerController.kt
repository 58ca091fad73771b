package io.landaria.player.Helpers.ad

import io.landaria.player.AbsMainActivity

/**
 * Holds the activity, banner id and load callbacks of a banner.
 */
abstract class AdBannerController(
    val absMainActivity: AbsMainActivity,
    val bannerId: String,
    val onFailedToLoad: (Any?) -> Unit,
    val onAdLoaded: (Int) -> Unit
) : AbsBannerController() {
}
