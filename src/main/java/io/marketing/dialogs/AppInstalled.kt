/*
 * Reports whether a package with the given name is installed by asking PackageManager for its
 * info.
 */
package io.marketing.dialogs

import android.content.Context
import android.content.pm.PackageManager

internal fun Context.isAppInstalled(uri: String): Boolean {
  val packageManager = packageManager
  var result = false
  if (packageManager != null) {
    try {
      packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
      // Reaching here means the lookup found the package.
      result = true
    } catch (e: PackageManager.NameNotFoundException) {
      // ignore
    }
  }

  return result
}
