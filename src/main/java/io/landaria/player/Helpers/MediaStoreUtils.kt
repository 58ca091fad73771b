/*
 * Reports whether the audio MediaStore holds a track added after the time CheckMediaChangeWorker
 * recorded, reading only the newest DATE_ADDED value.
 */
package io.landaria.player.Helpers

import android.content.Context
import android.provider.MediaStore
import io.landaria.player.Utils.Errors

fun Context.isMediaStoreUpdated(): Boolean {
    // Stays false when the query returns null, finds no rows or throws.
    var result = false
    try {
        // Sorting DATE_ADDED descending with limit 1 fetches just the most recent row.
        contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.DATE_ADDED),
            null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC limit 1"
        )?.use {
            if (it.moveToFirst()) {
                result = CheckMediaChangeWorker.getLastAddedTime() < it.getLong(0)
            }
        }
    } catch (e: Exception) {
        Errors.toastErrorHandler(e)
    }
    return result
}
