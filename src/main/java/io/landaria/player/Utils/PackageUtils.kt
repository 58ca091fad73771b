/*
 * Queries the package manager about installed packages: version code and name, installer, presence
 * and SHA signature hashes. It also writes cover bytes to a NeoFile. Each call stands alone with
 * no shared state, and failures come back as -1, null or false.
 */
package io.landaria.player.Utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import io.landaria.player.Datas.NeoFile
import java.io.BufferedOutputStream
import java.io.IOException
import java.security.MessageDigest

object PackageUtils {
    fun getVersionCode(packageName: String, c: Context): Int {
        // Returns -1 when packageName is not installed.
        return try {
            c.packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            -1
        }

    }

    fun getPrimaryAbi(): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The first SUPPORTED_ABIS entry is the most preferred ABI; older releases expose only
            // CPU_ABI.
            Build.SUPPORTED_ABIS[0]
        } else
            Build.CPU_ABI
    }

    fun getVersionName(c: Context): String? {
        try {
            return c.packageManager.getPackageInfo(c.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        }
    }

    fun isFromPlayStore(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        // The installer is queried and compared with the Play Store package
        val installer = packageManager.getInstallerPackageName(packageName)
        // A null installer yields false.
        return "com.android.vending" == installer
    }

    fun isPackageInstalled(manager:PackageManager?, uri:String):Boolean {
        // A null manager or an unknown package gives false.
        manager?.let {
            try {
                it.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
                return true
            } catch (e: PackageManager.NameNotFoundException) {
                return false
            }
        }
        return false
    }

    fun writeCover(cover: ByteArray, f: NeoFile): Boolean {
        var out: BufferedOutputStream? = null
        try {
            // Any failure while opening or writing returns false. A failure in close is ignored
            // and still returns true.
            out = BufferedOutputStream(f.openOutputStream(false))
            out.write(cover)
        } catch (e: Exception) {
            return false
        } finally {
            if (out != null) {
                try {
                    out.close()
                } catch (e: IOException) {
                }

            }
        }
        return true
    }

    fun getSignatureHashes(context: Context?, packageName: String): List<String>? {
        try {
            if (context != null && context.packageManager != null) {
                @SuppressLint("PackageManagerGetSignatures")
                val packageInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                assert(packageInfo.signatures != null)
                val md = MessageDigest.getInstance("SHA")
                val signatures: List<String> = packageInfo.signatures.map {
                    // digest() resets md, so each signature is hashed on its own; "SHA" selects
                    // SHA-1.
                    md.update(it.toByteArray())
                    StringUtils.bytesToHex(md.digest())
                }
                return signatures
            }
        } catch (e: Exception) {
        }

        // Reached on a null context or package manager, or on any exception.
        return null
    }

    fun isInstalled(context: Context, uri: String): Boolean {
        return isPackageInstalled(context.packageManager, uri)
    }
}
