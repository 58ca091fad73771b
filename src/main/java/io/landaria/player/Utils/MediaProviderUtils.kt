/*
 * Looks up a single MediaStore column, such as the "_data" path, for a content URI through the
 * content resolver. getValueByContentUri chooses the route by authority. Media URIs are read
 * directly. Media-documents URIs are looked up by the row id taken from the document id. Anything
 * else, or a failed id lookup, goes through queryByRowColumns, which copies the provider's first
 * row into a name-to-value map and hands it to queryColumnMatching to find the best-agreeing row
 * in the media table.
 */
package io.landaria.player.Utils

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import io.landaria.player.Helpers.AppLogger

object MediaProviderUtils {

    /**
     * Returns null when the provider query gives no cursor, no rows, or a first row whose values
     * are all null; null values are left out of the map, so those columns take no part in
     * matching.
     */
    private fun queryByRowColumns(resolver: ContentResolver,
                                 providerUri: Uri,
                                 mediaUri: Uri,
                                 columnName: String): String? {
        resolver.query(providerUri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // mutableMapOf keeps insertion order, so matching later walks the keys in the
                // provider cursor's column order.
                val valByName = mutableMapOf<String, String>()
                cursor.columnNames.forEach { name ->
                    cursor.getString(cursor.getColumnIndex(name))?.also { value ->
                        valByName[name] = value
                    }
                }
                if (valByName.isNotEmpty()) {
                    return queryColumnMatching(resolver, mediaUri, valByName, columnName)
                }
            }
        }

        return null
    }

    /**
     * Returns null when the query yields no cursor or no rows; with a null or empty map the first
     * row is used unchanged.
     */
    private fun queryColumnMatching(resolver: ContentResolver,
                                    uri: Uri,
                                    map: Map<String, String>? = null,
                                    columnName: String,
                                    selection: String? = null,
                                    selectionArgs: Array<String>? = null): String? {
        resolver.query(uri, null, selection, selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                var bestMatchIndex = -1
                if (!map.isNullOrEmpty()) {
                    // Take the first row matching every known column, otherwise the row matching the most columns
                    var bestMatchCount = 0
                    var matchFound = false
                    do {
                        // allMatch stays null when none of the map's columns exist in this cursor,
                        // so such a row never counts as a full match.
                        var allMatch: Boolean? = null
                        var matchCount = 0
                        for (it in map) {
                            val index = cursor.getColumnIndex(it.key)
                            if (index == -1) continue
                            // The first differing value ends the row, so matchCount only counts
                            // keys matched before it: with keys title, size, album and a row
                            // matching title but not size, the count is 1 even if album matches.
                            if (it.value != cursor.getString(index)) {
                                allMatch = false
                                break
                            }
                            allMatch = true
                            matchCount++
                        }
                        if (allMatch == true) {
                            matchFound = true
                            break
                        }
                        // Strict comparison keeps the earliest row among those with the same
                        // count.
                        if (bestMatchCount < matchCount) {
                            bestMatchCount = matchCount
                            bestMatchIndex = cursor.position
                        }
                    } while (cursor.moveToNext())
                    if (!matchFound) {
                        // No row agreed on even its leading column, so there is nothing to read.
                        if (bestMatchCount == 0) {
                            return null
                        }
                        // After the loop the cursor sits past the last row, so it must be moved
                        // back to the chosen row before reading.
                        cursor.moveToPosition(bestMatchIndex)
                    }
                }
                return cursor.getColumnValue(columnName)
            }
        }

        return null
    }

    private fun Cursor.getColumnValue(name: String): String? {
        return getString(getColumnIndex(name))
    }

    private fun getDocumentStorageId(uri: Uri): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // getDocumentId throws for a URI that is not a document URI; that is swallowed and
            // null returned, as on releases before KitKat.
            try {
                val storageId = DocumentsContract.getDocumentId(uri)
                // Use the part after the first ':' of the document id, if there is one
                val parts = storageId.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                // Trailing empty parts are dropped, so "image:42" gives "42", "a:b:c" gives "b",
                // and "image:" yields one part and is returned whole.
                return if (parts.size > 1) parts[1] else storageId
            } catch (e: Exception) {

            }
        }
        return null
    }

    /**
     * Both wrappers read the "_data" column of the external images or audio table, keyed by "_id".
     */
    fun getImageDataPath(contentResolver: ContentResolver, contentUri: Uri): String? {
        return getValueByContentUri(contentResolver,
                contentUri,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "_data",
                "_id")
    }

    fun getAudioDataPath(contentResolver: ContentResolver, contentUri: Uri): String? {
        return getValueByContentUri(contentResolver,
                contentUri,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                "_data",
                "_id")
    }

    fun getValueByContentUri(contentResolver: ContentResolver,
                              providerUri: Uri,
                              mediaUri: Uri,
                              columnName: String,
                              columnIdName: String): String? {
        var result: String? = null
        try {
            // Only content URIs are handled; other schemes such as file give null.
            result = if ("content" == providerUri.scheme) {
                val authority = providerUri.authority
                // A media URI already points into the media tables, so its own query result is
                // read with no matching.
                if (authority == "media" || authority == "0@media") {
                    queryColumnMatching(contentResolver,
                            providerUri,
                            null,
                            columnName = columnName)
                } else {
                    // For the media documents provider, the document id is first tried as the media
                    // row id. If the id is missing or no row has it, the document's own columns are
                    // matched instead.
                    (if (authority == "com.android.providers.media.documents")
                        getDocumentStorageId(providerUri) else null)?.let { id ->
                        queryColumnMatching(contentResolver,
                                mediaUri,
                                columnName = columnName,
                                selection = "$columnIdName=?",
                                selectionArgs = arrayOf(id))
                    } ?: queryByRowColumns(contentResolver,
                            providerUri,
                            mediaUri,
                            columnName)
                }
            } else {
                null
            }
        } catch (e: SecurityException) {
            // Only SecurityException is caught; the result stays null and other exceptions reach
            // the caller.
            AppLogger.error("Error during get value $columnName from $providerUri", e)
        }

        AppLogger.debug("#MediaProvider getValueByContentUri: " +
                "providerUri=$providerUri, " +
                "columnName=$columnName, " +
                "mediaUri=$mediaUri, " +
                "result=$result")

        return result
    }
}
