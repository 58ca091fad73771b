/*
 * Adapts a plain Kotlin callback to an Rx Consumer for license results.
 */
package io.landaria.player

import io.reactivex.functions.Consumer
import io.landaria.player.Datas.enums.ResolvedLicense

class LicenseResultConsumer(private val callback: (ResolvedLicense) -> Unit) : Consumer<ResolvedLicense> {

    override fun accept(it: ResolvedLicense) {
        callback(it)
    }
}
