package io.landaria.player

import androidx.fragment.app.FragmentActivity
import io.landaria.player.Helpers.SecurePreferences
import io.landaria.player.Utils.PackageUtils

/**
 * A null activity, or a null at any step of the chain, gives false.
 */
fun hasBackStackEntries(activity: FragmentActivity?): Boolean = activity?.supportFragmentManager?.backStackEntryCount?.let { it > 0 } ?: false

/**
 * Only the exact value "ok" counts as having the promo.
 */
fun hasPromo(secPref: SecurePreferences) = "ok" == secPref.getString("promo")

/**
 * False if the package is missing, has no hashes, or has more than one; only a single exact match
 * counts.
 */
fun isSignatureValid(packageName: String, signature: String) =
    if (PackageUtils.isInstalled(App.instance, packageName))
        PackageUtils.getSignatureHashes(App.instance, packageName)?.let { hashes ->
            hashes.size == 1 && signature == hashes[0]
        } ?: false
    else false
