/*
 * Plain holder for a promo's texts and image, with an optional activity to open and a source
 * string.
 */
package io.landaria.player.Helpers.ad

import io.landaria.player.Activities.BaseActivity

class AdPromo(
    val title: String,
    val subtitle: String,
    val callToAction: String,
    val imageResId: Int,
    val targetActivity: Class<out BaseActivity>? = null,
    val source: String? = null
)
