package io.landaria.player.Datas

import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import io.landaria.player.App
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.PackageUtils
import io.landaria.player.Utils.StorageUtils
import io.landaria.player.Utils.StringUtils
import io.landaria.player.Utils.printDebug
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections

/**
 * Handles files through java.io.File and, for SD card paths on Android 6+,
 * through DocumentNeoFile backed by a tree uri permission granted by the user.
 */
open class NeoFile(f: File) {
    /**
     * Underlying java.io.File instance
     */
    var file: File = f
        protected set

    /**
     * Creates new folder (or does nothing if already exists)
     *
     * @param name folder name
     * @return new folder NeoFile instance
     */

    open fun createDirectory(name: String): NeoFile? {
        val newDir = File(file, name)
        // The mkdirs result is ignored, so the returned instance may point at a folder that could
        // not be created.
        newDir.mkdirs()
        return NeoFile(newDir)
    }

    /**
     * Opens an output stream to the current file
     *
     * @param append whether to append to an existing file (ignored here, the file is always overwritten)
     * @return OutputStream where to write the file data
     * @throws FileNotFoundException when file exists but is directory or just can't be created
     */
    open fun openOutputStream(append: Boolean): OutputStream {
        // Truncates an existing file.
        return FileOutputStream(file)
    }

    /**
     * Checks if file can be written
     *
     * @return true if file can be written else return false.
     */
    open fun canWrite(): Boolean {
        return file.canWrite()
    }


    /**
     * Creates a new `.nomedia` file in the current folder if needed
     *
     * @return the NeoFile instance that represents the `.nomedia` file
     */

    open fun createNoMediaFile(): NeoFile? {
        val noMediaFile = File(file, noMediaFileName)
        // Null when the check reports that the file could not be provided.
        return if (MainActivity.checkNoMediaFile("nomedia content", noMediaFile)) NeoFile(noMediaFile) else null
    }

    /**
     * Get a child pathname inside the directory represented by this NeoFile object.
     *
     * @param name pathname relative to current directory
     * @return NeoFile pathname child
     */
    open fun getChild(name: String): NeoFile? {
        return NeoFile(File(file, name))
    }

    /**
     * Deletes current file
     *
     * @return true if file was deleted, otherwise false
     */
    open fun delete(): Boolean {
        return file.delete()
    }

    /**
     * Tries to rename a name of current file to the new name, which is calculated by replacing current file name to `name` parameter
     *
     * @param name new name
     * @return true if file was renamed
     */

    open fun rename(name: String): Boolean {
        // The new file stays in the same parent folder.
        return file.renameTo(File(FileUtils.getParentPath(absolutePath), name))
    }

    /**
     * Checks if the file exists
     * @return true if file exists, otherwise false
     */
    open fun exists(): Boolean {
        return file.exists()
    }

    val absolutePath: String
        get() = file.absolutePath


    open val uri: Uri?
        /**
         * Returns uri for the file
         *
         * @return file uri
         */


        get() {
            // On API 24+ a content uri from the app's provider is tried first; any failure is
            // logged and the file uri is returned instead.
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    return FileProvider.getUriForFile(
                        App.instance,
                        App.instance.packageName + ".Helpers.GenericFileProvider.all", file
                    )
                } catch (e: Exception) {
                    e.printDebug()
                }

            }
            return Uri.fromFile(file)
        }

    open val isDirectory: Boolean
        /**
         * Returns either current file is directory or not
         *
         * @return true if file is directory
         */

        get() = file.isDirectory


    /**
     * List files contains in current directory
     *
     * @return list of files in base directory, or null if it can't be listed
     */
    open fun listFiles(): Array<NeoFile>? {
        // list() gives null when the path is not a directory or cannot be read, so null here
        // differs from an empty array.
        val list = file.list()

        return if (list != null) {
            val files = ArrayList<NeoFile>(list.size)
            for (fileName in list) {
                files.add(NeoFile(File(file, fileName)))
            }
            files.toTypedArray()
        } else {
            null
        }

    }



    @Throws(IOException::class)
    open fun openInputStream(): InputStream {

        return FileInputStream(file)

    }



    companion object {
        private val marshmallowSdk = 23
        private val externalStorageUriPrefix = "content://com.android.externalstorage.documents"
        val noMediaFileName = ".nomedia"
        /**
         * Cache file names carry the installed version code as a prefix.
         */
        private val cacheFilePrefix = PackageUtils.getVersionCode(App.instance.packageName, App.instance).toString()

        // document instances cached by absolute path
        private val instancesByPath = Collections.synchronizedMap(LinkedHashMap<String, DocumentNeoFile>())


        /**
         * Create an instance of the NeoFile class for the provided `path`.
         *
         * It will check if this NeoFile is placed on an SD card
         *
         * If so and if we have access to it, return a DocumentNeoFile.
         *
         * If so, but no access permission → return a NeoFile;
         *
         * otherwise return a NeoFile too.
         *
         * @param path path for create NeoFile/DocumentNeoFile instance
         *
         * @return NeoFile/DocumentNeoFile instance
         */
        fun newInstanceCheckSdcard(path: String, withAutoCreate: Boolean = false): NeoFile {
            return newInstanceCheckSdcard(File(path), withAutoCreate)
        }

        fun newInstanceCheckSdcard(f: File, withAutoCreate: Boolean = false): NeoFile {
            var st: DocumentNeoFile? = null
            val neoFile: NeoFile
            // Below API 23 the result is always a plain NeoFile.
            if (Build.VERSION.SDK_INT >= marshmallowSdk) {

                val path = f.absolutePath
                st = instancesByPath[path]
                // A cached document that no longer exists is rebuilt when the caller asks for
                // auto-creation.
                if (st != null && !st.exists() && withAutoCreate) {
                    st = null
                }
                if (st == null) {
                    val volume = findSdCardRoot(path)
                    AppLogger.warn("neofile: newInstanceCheckSdcard path = $path sdcard = $volume")
                    if (volume != null) {

                        val uri = FoldersChooserDialog.getSdcardUri(volume)
                        // Only a stored tree uri from the external storage documents provider is
                        // used.
                        if (uri != null && uri.startsWith(externalStorageUriPrefix)) {
                            val documentFile = DocumentNeoFile.findDocumentByPath(DocumentFile.fromTreeUri(App.instance, Uri.parse(uri)), path,
                                volume, withAutoCreate)
                            if (documentFile != null) {
                                st = DocumentNeoFile(File(path), documentFile)
                                // Only successful lookups are cached, so a failed lookup is
                                // retried on the next call.
                                instancesByPath[path] = st
                            }
                        }
                    }
                }

            }
            // If the document cannot be written to, plain file access is used instead.
            neoFile = if (st == null || !st.canWrite()) {
                NeoFile(f)
            } else {
                st
            }
            return neoFile
        }


        fun copyFile(neoFrom: NeoFile, neoTo: NeoFile): Boolean {

            var `in`: BufferedInputStream? = null
            var out: OutputStream? = null
            try {
                `in` = BufferedInputStream(neoFrom.openInputStream())
                out = neoTo.openOutputStream(false)

                // Copies in 1 KB chunks until read reports no more data.
                val buf = ByteArray(1024)
                var len: Int
                do {
                    len = `in`.read(buf)
                    if (len <= 0) break
                    out!!.write(buf, 0, len)
                } while (true)

                // Any exception while opening or copying is logged and makes the result false.
                return true
            } catch (e: Exception) {
                AppLogger.logException(e)
            } finally {
                // Each stream is closed in its own try, so a failing close on one still lets the
                // other close.
                try {
                    `in`?.close()
                } catch (e: IOException) {
                    AppLogger.logException(e)
                }

                try {
                    out?.close()
                } catch (e: IOException) {
                    AppLogger.logException(e)
                }

            }
            return false
        }

        fun copyFile(neoFrom: NeoFile, to: File): Boolean {
            // The parent goes through the SD card check so the destination can be written through
            // document access.
            val neoTo = newInstanceCheckSdcard(to.parentFile).getChild(to.name)
            return if (neoTo != null) copyFile(neoFrom, neoTo) else false
        }

        fun copyFile(from: File, neoTo: NeoFile): Boolean {
            return copyFile(NeoFile(from), neoTo)
        }

        fun copyFile(from: File, to: File): Boolean {
            return copyFile(NeoFile(from), to)
        }

        /**
         * Retrieves root path of the secondary storage that path points to (Android 6+ only)
         *
         * @param pathToCheck any path which storage root is needed to find
         * @return storage root if path is on a secondary storage, otherwise null
         */
        fun findSdCardRoot(pathToCheck: String): String? {
            if (Build.VERSION.SDK_INT >= marshmallowSdk) {
                val storageVolume = StorageUtils.getSecondaryStorageRoots()
                for (c in storageVolume) {
                    // Plain string prefix match; the first matching root wins.
                    if (pathToCheck.startsWith(c)) {
                        return c
                    }
                }
            }
            return null
        }

        /**
         * Checks if path is on an SD card, can't be written directly and no SD card permission
         * was granted for that card.
         *
         * @param pathToCheck a fullpath
         *
         * @return true if the path is read-only for the app
         */

        fun isReadOnlySdCard(pathToCheck: String): Boolean {
            val sdCardRoot = findSdCardRoot(pathToCheck)

            // All three must hold: the path is on an SD card, it is not directly writable, and no
            // permission was granted for that card.
            return (sdCardRoot != null
                && !File(pathToCheck).canWrite() && !FoldersChooserDialog.hasSdcardPermission(
                sdCardRoot
            ))
        }

        fun uriToPath(uri: String): String? {
            // indexOf gives -1 when "tree/" is missing, which makes pathStartIndex equal to
            // "tree/".length - 1 and the result null.
            val pathStartIndex = uri.indexOf("tree/") + "tree/".length
            return if (pathStartIndex != "tree/".length - 1) {
                val encodedPath = uri.substring(pathStartIndex - 1)
                val path = encodedPath.replace("%2F", "/").replace("%3A", "/")
                FileUtils.normalizePath("/storage" + path)
            } else {
                null
            }
        }

        /**
         * Returns if path is a storage root directly under /storage, like `/storage/B6B6-1006`
         * @param path any full path to check
         * @return true if so, otherwise false
         */
        fun isSdCardMarshmallow(path: String): Boolean {
            AppLogger.warn("neofile: isSdCardMarshmallow path = $path")
            // Requires exactly two separators: "/storage/B6B6-1006" passes, while a trailing slash
            // or a subfolder fails.
            return path.startsWith("/storage") && StringUtils.countChar(path, File.separatorChar) == 2
        }

        fun getCacheFile(name: String): File {
            val cacheFile = File(App.instance.externalCacheDir, "${cacheFilePrefix}_${name}")
            // Any existing file with that name is deleted first, so callers get a fresh path.
            cacheFile.delete()
            return cacheFile
        }


    }
}
