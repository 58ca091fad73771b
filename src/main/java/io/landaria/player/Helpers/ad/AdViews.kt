/*
 * Small view helpers for banners: a close icon that leads to the buy screen, and a default AdMob
 * size chosen from orientation and screen height.
 */
package io.landaria.player.Helpers.ad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.ImageView
import com.google.android.gms.ads.AdSize
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils

fun Activity.createCloseImage(): ImageView {
    return ImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setImageResource(R.drawable.ic_exit)
        setPadding(ResourceUtils.dpToPxInt(15), 0, 0, ResourceUtils.dpToPxInt(15))
        setOnClickListener {
            startActivity(Intent(this@createCloseImage, BuyActivity::class.java)
                .putExtra("source", "banner_ic_close"))
        }
    }
}

fun Context.getDefaultAdSize(): AdSize =
    when {
        ResourceUtils.isLandscape() -> AdSize.SMART_BANNER
        // Portrait heights are checked from the largest down: 900 dp gives a medium rectangle, 760
        // dp a large banner and 600 dp a plain banner.
        resources.configuration.screenHeightDp >= 850 -> AdSize.MEDIUM_RECTANGLE
        resources.configuration.screenHeightDp >= 700 -> AdSize.LARGE_BANNER
        else -> AdSize.BANNER
    }
