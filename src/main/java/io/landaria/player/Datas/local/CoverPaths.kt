/*
 * Collects up to toLoad cover paths from the cursor's rows, keeping only paths that isPlaceholder
 * rejects and whose file exists on disk. Each row's columns 0 to 3 feed CoverUtils.getCoverPath,
 * and the cursor is closed once the scan ends.
 */
package io.landaria.player.Datas.local

import android.database.Cursor
import android.net.Uri
import io.reactivex.Observable
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.isPlaceholder
import java.io.File
import java.util.HashSet

fun loadCoverPaths(toLoad: Int, getCursor: () -> Cursor): Observable<Set<String>> {
    // Asking for zero paths opens no cursor at all.
    if (toLoad == 0) return Observable.just(emptySet())

    return Observable.fromCallable {
        val coverPaths = HashSet<String>(toLoad)

        getCursor().use {
            if (it.moveToFirst()) {
                do {
                    val coverPath = CoverUtils.getCoverPath(it.getString(1), it.getString(2),
                            it.getString(0), it.getString(3), 2)

                    if (coverPath.isPlaceholder()) continue

                    val path = Uri.parse(coverPath).path
                    val file = File(path)
                    if (!file.exists()) continue

                    coverPaths.add(coverPath!!)
                    // Stops once toLoad distinct paths are held; a duplicate path adds nothing to
                    // the set's size.
                    if (coverPaths.size >= toLoad) break

                } while (it.moveToNext())
            }
        }

        coverPaths
    }
}
