/*
 * True only for Unlocked or AllInclusive; Locked and null give false.
 */
package io.landaria.player.Datas.enums;

public final class LicenseUtils {
    static public final boolean isAvailable(ResolvedLicense licence) {
        return licence == ResolvedLicense.Unlocked || licence == ResolvedLicense.AllInclusive;
    }
}
