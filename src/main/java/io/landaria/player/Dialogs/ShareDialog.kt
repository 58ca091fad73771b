/*
 * Shows a dialog that shares one track, passed in its arguments, as its audio file, its cover
 * image or a line of text. On view creation it turns the track path and cover URL into URIs of
 * files that exist, and hides the audio or image button when a URI is null. That way the non-null
 * assertions in the click handlers only run for buttons that are shown. Every share goes through
 * sendShareIntent, which lets the caller fill in the ACTION_SEND intent and decide whether a
 * launch failure counts as handled. If sharing a file URI fails on a read-only SD card, a folder
 * chooser opens and onActivityResult retries the audio share.
 */
package io.landaria.player.Dialogs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.FileUriExposedException
import android.view.View
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Fragments.putArgs
import io.landaria.player.R
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.printDebug

class ShareDialog : AbsThemedDialog(), View.OnClickListener {
    override val layoutId = R.layout.dialog_share

    override fun getFixedWidth() = resources.getDimensionPixelSize(R.dimen.width_16)

    private lateinit var audio: AbsAudio
    private var coverUri: Uri? = null
    private var audioUri: Uri? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The track must have been stored under "track", as newInstance does, or these assertions
        // throw.
        audio = arguments!!.getParcelable<AbsAudio>("track")!!
        audioUri = getExistingFileUri(audio.path)

        view.findViewById<View>(R.id.btn_audio)!!.apply {
            if (audioUri != null) {
                setOnClickListener(this@ShareDialog)
            } else {
                visibility = View.GONE
            }
        }
        view.findViewById<View>(R.id.btn_text)!!.setOnClickListener(this)

        // A null cover URL leaves coverUri null, which hides the image row below.
        audio.getCoverUrlSync()?.let {
            coverUri = getExistingFileUri(Uri.parse(it).path)
        }

        view.findViewById<View>(R.id.linearImage)!!.apply {
            if (coverUri != null) {
                setOnClickListener(this@ShareDialog)
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * The MIME subtype comes from the path's extension and falls back when getExtension returns
     * null; for example, "/music/song.flac" gives "audio/flac", while a path without an extension
     * gives "audio/mp3".
     */
    fun shareFile(uri: Uri, mimeType: String, fallbackExtension: String) {
        sendShareIntent({ intent ->
            val ext = FileUtils.getExtension(uri.path!!)
            intent.type = "$mimeType/${ext ?: fallbackExtension}"
            intent.putExtra(Intent.EXTRA_STREAM, uri)

        }, { ex ->
            // A file:// uri of a file on a read-only SD card can't be shared; ask the user to pick a folder first
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ex is FileUriExposedException
                    && uri.scheme!!.startsWith("file") && NeoFile.isReadOnlySdCard(audio.path ?: "")) {
                FoldersChooserDialog.chooseFolder(this, 1997)
                // Returning true tells sendShareIntent the failure is handled, so no error toast
                // appears.
                return@sendShareIntent true
            }
            return@sendShareIntent false
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for the request code passed to chooseFolder triggers the retry;
        // audioUri is resolved again from the track path before sharing.
        if (requestCode == 1997 && resultCode == Activity.RESULT_OK) {
            val chosenPath = FoldersChooserDialog.getResultPath(data)
            if (chosenPath != null) {
                audioUri = getExistingFileUri(audio.path)
                shareAudioFile()
            }
        }
    }

    /**
     * The read-URI grant lets the receiving app open a shared stream. The dialog is dismissed only
     * when the chooser starts without throwing; otherwise a null handler or a false result shows
     * the error toast.
     */
    fun sendShareIntent(block: (intent: Intent) -> Unit, exHandler: ((ex: Exception) -> Boolean)? = null) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        block(shareIntent)

        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)))
            dismiss()
        } catch (ex: Exception) {
            ex.printDebug()
            if (exHandler?.invoke(ex) != true) {
                ToastHelper.showText(getString(R.string.error_on_share) + ": " + ex.message)
            }
        }
    }

    fun getExistingFileUri(path: String?): Uri? {
        val existingFile = path?.let { Uri.parse(it)?.path }?.let {
            NeoFile.newInstanceCheckSdcard(it)
        } ?: return null
        if (existingFile.exists()) {
            return existingFile.uri
        } else {
            return null
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_audio -> {
                shareAudioFile()
            }
            R.id.linearImage -> {
                // This row gets its listener only when coverUri was non-null in onViewCreated.
                shareFile(coverUri!!, "image", "jpg")
            }
            R.id.btn_text -> {
                sendShareIntent({ intent ->
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, "${audio.artist2} - ${audio.artistName} #SampleMusicApp")
                })
            }
        }
    }

    fun shareAudioFile() {
        // audioUri may have been resolved again in onActivityResult before this retry.
        shareFile(audioUri!!, "audio", "mp3")
    }

    companion object {
        fun newInstance(audio: AbsAudio): ShareDialog {
            val dialog = ShareDialog()
            // Stores the track under the key that onViewCreated reads.
            dialog.putArgs {
                putParcelable("track", audio)
            }
            return dialog
        }
    }
}
