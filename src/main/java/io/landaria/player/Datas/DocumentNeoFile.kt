/*
 * Adapts a storage-framework DocumentFile to the NeoFile API, pairing each document with a File
 * path that mirrors its place in the tree. Child lookups, creation, listing and renames wrap the
 * resulting documents in new DocumentNeoFile instances, so every instance keeps its path and its
 * document in step. The static path resolver turns a plain path below a known root into the
 * matching document, optionally creating missing directories on the way.
 */
package io.landaria.player.Datas

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import io.landaria.player.App
import io.landaria.player.Utils.FileUtils
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class DocumentNeoFile(file: File, private val document: DocumentFile) : NeoFile(file) {


    companion object {

        /**
         * Walks the path below rootSdPath one segment at a time. For example, root "/sd" and
         * desired "/sd/Music/Rock" give the segments "Music" and "Rock". A missing segment returns
         * null unless createNeeded is set, in which case it is created as a directory.
         */
        fun findDocumentByPath(root: DocumentFile?, desiredChildPath: String, rootSdPath: String, createNeeded: Boolean): DocumentFile? {
            if (rootSdPath == desiredChildPath) {
                return root
            }
            val splitCustomTreePath = desiredChildPath.substring(rootSdPath.length + 1)
            var document: DocumentFile? = root
            for (part in splitCustomTreePath.split("/".toRegex()).dropLastWhile(
                String::isEmpty)) {
                val nextDocument = document!!.findFile(part) ?: (if (createNeeded)
                    synchronized(this) {
                        // The second lookup inside the lock stops two threads that both missed the
                        // first lookup from each creating the same directory.
                        document!!.findFile(part) ?: document.createDirectory(part)
                    }
                else null)
                document = nextDocument ?: return null
            }
            return document
        }
    }


    override fun canWrite(): Boolean = document.canWrite()


    /**
     * Returns the existing child if there is one. Otherwise it creates a file; when FileUtils
     * finds an extension, the display name drops it and the MIME type comes from MimeTypeMap, or
     * stays empty if unknown. Returns null only if creation fails.
     */
    override fun getChild(name: String): NeoFile? {
        @Suppress("NAME_SHADOWING")
        var name = name
        var _document = document.findFile(name)
        if (_document == null) {
            var extension = FileUtils.getExtension(name)
            var mimeType = ""
            if (extension != null) {
                name = FileUtils.getNameWithoutExtension(name)
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: mimeType
            }
            _document = document.createFile(mimeType, name) ?: return null
        }
        // Prefers the name the provider actually gave the document, which may differ from the
        // requested one.
        return DocumentNeoFile(File(file, _document.name ?: name), _document)
    }


    override fun openInputStream(): InputStream {
        return App.instance.contentResolver.openInputStream(document.uri)
                ?: throw IOException("OutputStream is NULL. path = ${file.path}")
    }


    /**
     * Only truncating writes are supported; asking to append always throws.
     */
    override fun openOutputStream(append: Boolean): OutputStream {
        if (append) {
            throw UnsupportedOperationException("Cant append here!")
        }
        return App.instance.contentResolver.openOutputStream(document.uri)
                ?: throw IOException("OutputStream is NULL. path = ${file.path}")
    }


    override fun createDirectory(name: String): DocumentNeoFile? =
            document.createDirectory(name)?.let { DocumentNeoFile(File(file, name), it) }


    override fun createNoMediaFile(): DocumentNeoFile {
        val nomediaFile = File(file, NeoFile.noMediaFileName)
        return DocumentNeoFile(nomediaFile, document.createFile("file/nomedia", ".nomedia")!!)
    }


    override fun delete() = document.delete()


    /**
     * The cached File path is moved to the new name only when the provider reports success, so a
     * failed rename leaves the path unchanged.
     */
    override fun rename(name: String) = document.renameTo(name).also {
        if (it) {
            file = File(FileUtils.getParentPath(absolutePath), name)
        }
    }


    override fun exists() = document.exists()


    override val uri: Uri
        get() = document.uri


    override val isDirectory: Boolean
        get() = document.isDirectory


    override fun listFiles(): Array<NeoFile> {
        val files = document.listFiles()
        val neofiles = files.map { DocumentNeoFile(File(file, it.name), it) }
        return neofiles.toTypedArray()
    }

}
