/*
 * Three license outcomes; isAvailable accepts Unlocked and AllInclusive.
 */
package io.landaria.player.Datas.enums;

public enum ResolvedLicense {
    Unlocked,
    Locked,
    AllInclusive
}
