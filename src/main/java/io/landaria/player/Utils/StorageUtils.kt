/*
 * Finds the storage root directories on an Android device and can report either all of them or
 * only the ones other than primary external storage. Below Android 6 it builds candidates from the
 * EXTERNAL_STORAGE, SECONDARY_STORAGE and EMULATED_STORAGE_TARGET environment variables plus fixed
 * guesses, and keeps those that exist and can be listed. From Android 6 it lists the entries under
 * /storage instead. Both approaches fill the same sdCardCache, so the first result computed is
 * returned by later reads until clearCache runs.
 */
package io.landaria.player.Utils

import android.os.Build
import android.os.Environment
import android.text.TextUtils
import java.io.File
import java.util.Collections

object StorageUtils {

    /**
     * Shared by sdCardPaths and listPossibleSdCards, where null means not yet computed; volatile
     * makes a write from one thread visible to the others.
     */
    @Volatile
    private var sdCardCache: HashSet<String>? = null

    //vars for android 6+
    private var storagePath = "/storage"

    /**
     * The primary path comes from EMULATED_STORAGE_TARGET plus the user folder, or else from
     * EXTERNAL_STORAGE, or else from /storage/sdcard0; SECONDARY_STORAGE entries and the sdcard1
     * to sdcard3 guesses are added after it.
     */
    private fun collectStorageDirs(): HashSet<String> {
        val storageDirs = HashSet<String>()
        val rawExternalStorage = System.getenv("EXTERNAL_STORAGE")
        val rawSecondaryStorages = System.getenv("SECONDARY_STORAGE")
        val rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET")

        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            if (TextUtils.isEmpty(rawExternalStorage)) {
                storageDirs.add("/storage/sdcard0")
            } else {
                storageDirs.add(rawExternalStorage!!)
            }
        } else {
            // numeric user folder of the primary storage, e.g. the "0" of /storage/emulated/0
            val rawUserId = if (Build.VERSION.SDK_INT < 17) {
                null
            } else {
                val path = Environment.getExternalStorageDirectory().absolutePath
                // Example: /storage/emulated/0 gives "0", so a target of /storage/emulated yields
                // /storage/emulated/0; a last segment such as "sdcard" is not numeric, which gives
                // null and adds no primary path.
                val folders = path.split(File.separator.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val lastFolder = folders[folders.size - 1]
                var isDigit = false
                try {
                    Integer.valueOf(lastFolder)
                    isDigit = true
                } catch (ignored: NumberFormatException) {
                }

                if (isDigit) lastFolder else null
            }

            if (!TextUtils.isEmpty(rawUserId)) {
                storageDirs.add(rawEmulatedStorageTarget + File.separator + rawUserId)
            }
        }

        if (!TextUtils.isEmpty(rawSecondaryStorages)) {
            // SECONDARY_STORAGE may hold several paths joined by the path separator, and each one
            // becomes its own candidate.
            val secondaryStorages = rawSecondaryStorages!!.split(File.pathSeparator.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            Collections.addAll(storageDirs, *secondaryStorages)
        }
        val existingDirs = HashSet<String>()
        for (i in 1..3) {
            val sdCardPossiblePath = "storage/sdcard" + i

            storageDirs.add(sdCardPossiblePath)
        }

        for (path in storageDirs) {
            val f = File(path)

            // listFiles returns null for a non-directory or an unreadable one, so such paths are
            // dropped even if they exist.
            if (f.exists() && f.listFiles() != null) {
                existingDirs.add(path)
            }
        }

        return existingDirs
    }

    private val storageDirs: HashSet<String>
        get() = collectStorageDirs()

    private val sdCardsWithPrimary: HashSet<String>
        get() {
            val realSdCards: HashSet<String>
            // Copies the set, so adding the primary path does not change the cached set.
            realSdCards = HashSet(listPossibleSdCards)
            val externalStorage = Environment.getExternalStorageDirectory()
            val exFile = FileUtils.getCanonicalOrAbsolutePath(externalStorage)
            realSdCards.add(exFile)
            return realSdCards
        }

    private val sdCardPaths: HashSet<String>
        get() {
            if (sdCardCache == null) {
                // On this path the cache holds canonical forms of the collected directories.
                val files = storageDirs.map { String -> File(String) }
                val sdCards = files.filter { file -> file.exists() }
                val cards = HashSet<String>()
                sdCards.forEach {
                    val path = FileUtils.getCanonicalOrAbsolutePath(it)
                    cards.add(path)
                }
                sdCardCache = cards
            }
            return sdCardCache!!
        }

    private val secondarySdCardPaths: HashSet<String>
        get() {
            // Works on a copy and removes the canonical primary path, so the cache keeps the
            // primary entry.
            val cards = HashSet(sdCardPaths)
            val exPath = FileUtils.getCanonicalOrAbsolutePath(Environment.getExternalStorageDirectory())
            cards.remove(exPath)
            return cards
        }

    private val listPossibleSdCards: HashSet<String>
        get() {
            if (sdCardCache == null) {
                val cards = HashSet<String>()
                val strings = File(storagePath).list()
                // A listing of two or fewer entries leaves the set empty.
                if (strings != null && strings.size > 2) {
                    strings.asSequence().filterNotNull().map<String, String> {
                        val path = File(this.storagePath, it)
                        FileUtils.getCanonicalOrAbsolutePath(path)
                    }.filterTo(cards) {
                        // Example: entries emulated, self and 1234-ABCD keep only the path built
                        // from 1234-ABCD, assuming canonicalization leaves it unchanged.
                        !it.startsWith("$storagePath/emulated")
                                && it != "$storagePath/self"
                                && it != "$storagePath/usbotg"
                    }
                }
                sdCardCache = cards
            }
            return sdCardCache!!
        }

    /**
     * Android 6 and later use the /storage listing with the primary path added; earlier versions
     * use the environment-based discovery.
     */
    fun getStorageRoots(): HashSet<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sdCardsWithPrimary
            } else {
                sdCardPaths
            }

    fun getSecondaryStorageRoots(): HashSet<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            listPossibleSdCards
        } else {
            secondarySdCardPaths
        }

    fun getStorageFiles(): List<File> {
        return getStorageRoots().map { File(it) }
    }

    fun clearCache() {
        // The next read of either set rescans the storage directories.
        sdCardCache = null
    }
}
