package io.landaria.player

import io.reactivex.functions.Predicate
import io.landaria.player.Datas.enums.ResolvedLicense

/**
 * Lets through only Locked license results; every other value is filtered out.
 */
object LockedLicenseFilter : Predicate<ResolvedLicense> {

    override fun test(it: ResolvedLicense): Boolean {
        return it == ResolvedLicense.Locked
    }
}
