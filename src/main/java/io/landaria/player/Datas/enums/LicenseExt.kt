package io.landaria.player.Datas.enums

/**
 * Same as LicenseUtils.isAvailable: only Unlocked and AllInclusive pass; null and Locked do not.
 */
fun ResolvedLicense?.isAvailable() = LicenseUtils.isAvailable(this)
