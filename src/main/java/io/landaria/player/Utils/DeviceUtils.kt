/*
 * Reads connectivity and call state from system services, formats second counts as clock strings,
 * reads the telephony device id when READ_PHONE_STATE is granted, and starts setting a local audio
 * file as the default ringtone. The ringtone work is an Rx Completable built from RingtoneSetTask
 * and passed through subscribeOnAndObserveMain. ErrorToastTask is its completion action, and
 * ErrorConsumer forwards any failure to Errors.toastErrorHandler.
 */
package io.landaria.player.Utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import io.reactivex.Completable
import io.landaria.player.App
import io.landaria.player.Datas.main.LocalAudio

object DeviceUtils {

    /**
     * Uses App.instance, not a caller context. It is true only when an active network exists and
     * reports itself connected.
     */
    fun isNetworkConnected(): Boolean {
        val cm = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    fun isWifiConnected(context: Context): Boolean {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connManager.activeNetworkInfo
        // the active network is not inspected, so this always returns false
        val mWifi: NetworkInfo? = null
        return mWifi != null && mWifi.type == ConnectivityManager.TYPE_WIFI && mWifi.isConnected
    }

    /**
     * Any state other than idle counts as an active call, so both ringing and off-hook return
     * true.
     */
    fun phoneCallActive(context: Context): Boolean {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return manager.callState != TelephonyManager.CALL_STATE_IDLE
    }

    // форматирует длительность песни
    fun formatSeconds(seconds: Int): String {
        // Hours appear only when non-zero and are not padded, while minutes and seconds are padded
        // to two digits. For example, 3725 gives h=1, m=2, s=5, so the result is "1:02:05", and 65
        // gives "01:05".
        val stringBuilder = StringBuilder()
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        if (h > 0) stringBuilder.append(h).append(":")
        if (m < 10) stringBuilder.append("0")
        stringBuilder.append(m).append(":")
        if (s < 10) stringBuilder.append("0")
        stringBuilder.append(s)
        return stringBuilder.toString()
    }

    // форматирует время в плеере
    fun formatTime(seconds: Long, needAppendZero: Boolean): String {
        // With needAppendZero true this matches formatSeconds, so 125 gives "02:05". With false,
        // hours are always shown and seconds are dropped, so 125 gives "0:02" and 3725 gives
        // "1:02".
        val stringBuilder = StringBuilder()
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        if (h > 0 || !needAppendZero) stringBuilder.append(h).append(":")
        if (m < 10) stringBuilder.append("0")
        stringBuilder.append(m)
        if (needAppendZero) {
            stringBuilder.append(":")
            if (s < 10) stringBuilder.append("0")
            stringBuilder.append(s)
        }

        return stringBuilder.toString()
    }

    /**
     * An empty string comes back both when the permission is missing and when telephony reports no
     * id, so callers cannot tell these cases apart.
     */
    fun getDeviceId2(c: Context): String {
        if (ContextCompat.checkSelfPermission(c,
                        Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {

            return (c.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId ?: ""
        }

        return ""
    }

    fun setAsRingtone(localAudio: LocalAudio) {
        // The NullPointerExceptions thrown inside RingtoneSetTask reach ErrorConsumer through this
        // chain rather than escaping to the caller.
        Completable.fromAction(RingtoneSetTask(localAudio))
                .subscribeOnAndObserveMain()
                .subscribe(ErrorToastTask, ErrorConsumer(Errors.toastErrorHandler))
    }


}
