/*
 * Returns a device id that is stored in app preferences under "device_id" and then reused on every
 * later call. The first call derives it from the IMEI only when the Android ID is empty,
 * phone-state permission is granted and an IMEI can be read. In every other case, including any
 * exception, it uses a random UUID. The Android ID itself is never used as the id.
 */
package io.landaria.player.Utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import io.landaria.player.App
import java.nio.charset.Charset
import java.util.UUID

fun getAndroidId(): String? {
    return Settings.Secure.getString(App.instance.contentResolver,
            Settings.Secure.ANDROID_ID)
}

fun getDeviceId(): String {
    val preferences = App.preferences

    val existingDeviceId = preferences.getString("device_id", null)
    // A stored id is returned as it is, so the IMEI and permission checks run only until the first
    // id is saved.
    if (existingDeviceId != null) return existingDeviceId

    val androidId = getAndroidId()
    var imeiDeviceId: String? = null

    // Without an Android ID the id is derived from the IMEI when it is readable,
    // otherwise a random id is used. The result is stored to the preferences.
    try {
        if (TextUtils.isEmpty(androidId) &&
                ContextCompat.checkSelfPermission(
                        App.instance,
                        Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED) {
            val telephonyManager = App.instance.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            val imei = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                telephonyManager.imei
            else
                @Suppress("DEPRECATION")
                telephonyManager.deviceId

            if (imei != null) {
                val charset = Charset.forName("utf8")
                // nameUUIDFromBytes gives a name-based UUID, so the same IMEI always maps to the
                // same id even if the preference is cleared.
                imeiDeviceId = UUID.nameUUIDFromBytes(imei.toByteArray(charset)).toString()
            }
        }
    } catch (e: Exception) {
        // Any failure here leaves imeiDeviceId null, so the random UUID below is used.
        e.reportOrPrint()
    }

    val newDeviceId = imeiDeviceId ?: UUID.randomUUID().toString()
    // apply writes asynchronously, and the new id is returned at once.
    App.preferences.edit().putString("device_id", newDeviceId)
            .apply()
    return newDeviceId
}
