/*
 * Edits the tags of one or more audios (local files, cue-sheet tracks or VK audios) and writes the
 * changes back. onCreate reads the tracks and positions from the arguments, and onViewCreated
 * binds the fields and shows or hides them. A background read merges the current tags into
 * firstTagInfo and firstTagInfoList, and the click listeners are set only once that read succeeds.
 * saveTags compares the edited fields with the merged tags and builds a final tag array for each
 * audio. It then updates the playlist database, the file or cue tags and the remote VK tags, and
 * hands the rebuilt audios to the save listener. The isSaving and MediaScanner scanning flags
 * block a second save until onSaveFinish clears them.
 */
package io.landaria.player.Dialogs

import android.annotation.SuppressLint
import android.content.ContentValues
import android.graphics.ColorFilter
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudioCue
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Fragments.putArgs
import io.landaria.player.Helpers.AppHolder
import io.landaria.player.Helpers.CueManager
import io.landaria.player.Helpers.ad.BannerDialogHelper
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.io
import io.landaria.player.Utils.toArrayList
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.data.VkTagData
import io.landaria.player.vk.helpers.VkDB

import java.io.File
import java.util.concurrent.Callable

import kotlin.jvm.internal.Ref

import io.reactivex.functions.Action
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher

class TagsDialog : BaseColoredDialog(), View.OnClickListener,
    TextView.OnEditorActionListener {
    /**
     * Set from the "tracks" argument in onCreate; index 0 decides the single-track layout, the
     * file-name parsing and the lyrics and cover actions.
     */
    lateinit var audios: List<AbsAudio>
    /**
     * Called only after a successful save, with the positions the dialog was opened with and the
     * audios rebuilt by saveAudioToDb.
     */
    private var onSaveListener: ((List<Int>, List<AbsAudio>) -> Unit)? = null
    private lateinit var positionList: List<Int>
    /**
     * Set when a save starts and cleared in onSaveFinish on success or error; while it is true,
     * saveTags only shows a wait toast.
     */
    private var isSaving = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Looked up by cue-sheet path in saveLocalTags; a cue track whose sheet has no entry here gets
     * no cue tag update.
     */
    val mapCueContent: MutableMap<String, CueManager> by lazy { mutableMapOf<String, CueManager>() }
    private val bannerHelper = BannerDialogHelper(this)
    private var buttonSave: View? = null
    private lateinit var buttonEditLyrics: View
    private lateinit var buttonFromFile: View
    private lateinit var buttonEditCover: View

    private lateinit var editArtist: EditText
    private lateinit var editTitle: EditText
    private lateinit var editAlbum: EditText
    private lateinit var editAlbumOneTrack: EditText
    private lateinit var editGenre: EditText
    private lateinit var editTrack: EditText
    private lateinit var editYear: EditText
    private lateinit var editComment: EditText
    private lateinit var textAudioPath: TextView
    private lateinit var textAudioInfo: TextView

    private lateinit var imageCover: SimpleDraweeView
    private lateinit var pullToRefreshAttacher: PullToRefreshAttacher

    /**
     * Merged tags from readAudioInfo (0 artist, 1 title, 2 album, 3 genre, 4 track, 5 year, 6
     * comment, 7 info line, 8 cover URI). saveTags compares the edited fields with this array to
     * find what changed.
     */
    private lateinit var firstTagInfo: Array<String?>
    /**
     * Each audio's own tags, in the same order as audios; saveTags indexes it by position to keep
     * the old value of every field the user left unchanged.
     */
    private lateinit var firstTagInfoList: MutableList<Array<String?>>
    /**
     * When set, the genre field becomes a picker over its genres, and saveRemoteTags copies the
     * artist, title and genre id into it before sending it with each VK audio.
     */
    var vkPlaylist: VkTagData? = null
    private var isTrack: Boolean = false
    private lateinit var footer: View
    private var groupByArtist: Boolean = false

    /**
     * Shows or hides fields by case. A single local non-VK file gets the path, the track field
     * and, if its name contains '.' or '-', the from-file button. Several audios get the shared
     * album field instead of the title. VK audios lose the year and comment fields.
     */
    private fun updateFieldVisibility() {
        val oneTrack = audios.size == 1
        val isVkMusic = audios[0] is VkAudio
        val isVkMusicCached = (audios[0] as? VkAudio)?.saveToCache(false) == true
        val isLocalMusic = oneTrack && audios[0].path.isNotEmpty()
        val isLocalMusicEdited = isLocalMusic && !isVkMusic
        val showOneTrackAlbumField = !isVkMusic || isVkMusicCached

        if (!oneTrack || positionList.isEmpty()) {
            ViewUtils.setMargins(editComment, bottom = ResourceUtils.dpToPxInt(15))
        }

        if (!isLocalMusic) {
            textAudioInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
        }
        textAudioPath.visibility = if (isLocalMusic) View.VISIBLE else View.GONE

        if (isLocalMusicEdited) {
            // The from-file parser in onClick splits on '.' or '-', so the button is offered only
            // when the bare file name contains one of them, e.g. "01. Song" or "Artist - Song".
            val fileName = getFileNameWithoutExt(audios[0].path)
            var offset = fileName.indexOf('.')
            if (offset == -1) {
                offset = fileName.indexOf('-')
            }
            if (offset == -1) {
                if (isLocalMusic) {
                    ViewUtils.setMargins(textAudioPath, top = ResourceUtils.dpToPxInt(10))
                } else {
                    ViewUtils.setMargins(textAudioInfo, top = ResourceUtils.dpToPxInt(6))
                }
                buttonFromFile.visibility = View.GONE
            } else {
                buttonFromFile.visibility = View.VISIBLE
            }
        } else {
            buttonFromFile.visibility = View.GONE
        }

        editTrack.visibility = if (isLocalMusicEdited) View.VISIBLE else View.GONE
        editYear.visibility = if (isVkMusic) View.GONE else View.VISIBLE

        // The one-track album field is hidden for a VK audio unless saveToCache(false) reports
        // true. When it is hidden, the footer is pulled up by 10dp to close the gap.
        if (oneTrack && showOneTrackAlbumField) {
            editAlbumOneTrack.visibility = View.VISIBLE
        } else {
            editAlbumOneTrack.visibility = View.GONE
            ViewUtils.setMargins(footer, top = ResourceUtils.dpToPxInt(-10))
        }
        editComment.visibility = if (isVkMusic) View.GONE else View.VISIBLE
        editTitle.visibility = if (oneTrack) View.VISIBLE else View.GONE
        // Lyrics editing needs one audio and at least one position, because onClick passes
        // positionList[0] to LyricsDialog.
        buttonEditLyrics.visibility = if (oneTrack && positionList.isNotEmpty()) View.VISIBLE else View.GONE
        editAlbum.visibility = if (oneTrack.not()) View.VISIBLE else View.GONE
    }

    /**
     * Posted to the main looper 100 ms later, so the refresh indicator can be stopped from the
     * read or save callbacks.
     */
    private fun stopRefreshDelayed() {
        mainHandler.postDelayed({ pullToRefreshAttacher.setRefreshing(false) }, 100L)
    }

    /**
     * Clears both save flags first, so a later save is possible even when the dialog is already
     * invalid. The runnable and the dismiss or stop-refresh step run only while the dialog is
     * still valid.
     */
    private fun onSaveFinish(runnable: Runnable, dismissAfter: Boolean) {
        isSaving = false
        MediaScanner.setScanning(false)
        if (isInvalid.not()) {
            runnable.run()
            if (dismissAfter) {
                dismiss()
            } else {
                stopRefreshDelayed()
            }
        }
    }

    /**
     * Runs off the main thread from onViewCreated. The Ref holders are passed into LocalTagReader
     * and read afterwards to build the info line at index 7. Also stores each audio's own tags in
     * firstTagInfoList.
     */
    private fun readAudioInfo(): Array<String?> {
        val duration = Ref.IntRef()
        val fileSize = Ref.FloatRef()
        val readFiles = arrayListOf<String>()
        val bitrate = Ref.IntRef()
        val samplerate = Ref.IntRef()
        val reader = RemoteTagReader(this)
        val localTagReader = LocalTagReader(
            this,
            readFiles,
            fileSize,
            duration,
            bitrate,
            samplerate
        )
        val tagReader = CombinedTagReader(reader, localTagReader, duration)
        val tagInfoList = mutableListOf<Array<String?>>()

        // The first audio's tags go into the list unchanged; the returned array is a clone, so
        // merging below does not alter them.
        val firstTagInfo = tagReader.readCombinedTags(audios[0])
        tagInfoList.add(firstTagInfo)

        val firstTagInfoAll = firstTagInfo.clone()

        // compare tags if need
        if (audios.size > 1) {
            // With several audios the title is cleared and the track is set to "0"; saveTags then
            // sees both as unchanged and keeps each audio's own title and track.
            firstTagInfoAll[1] = null
            firstTagInfoAll[4] = "0"  // track

            for (it in 1 until audios.size) {
                val audio = audios[it]
                val tagInfo = tagReader.readCombinedTags(audio)

                tagInfoList.add(tagInfo)

                // A field is kept only while every audio has the same value, e.g. artists "A" and
                // "B" leave null, so the field shows empty. Left empty, it saves each audio's own
                // artist.
                if (firstTagInfoAll[0] != null && firstTagInfoAll[0] != tagInfo[0])
                    firstTagInfoAll[0] = null
                if (firstTagInfoAll[2] != null && firstTagInfoAll[2] != tagInfo[2])
                    firstTagInfoAll[2] = null
                if (firstTagInfoAll[3] != null && firstTagInfoAll[3] != tagInfo[3])
                    firstTagInfoAll[3] = null
                // The year uses "0" rather than null as its unset marker, because saveTags and
                // saveAudioToDb parse it with toInt.
                if (firstTagInfoAll[5] != "0" && firstTagInfoAll[5] != tagInfo[5])
                    firstTagInfoAll[5] = "0"
                if (firstTagInfoAll[6] != null && firstTagInfoAll[6] != tagInfo[6])
                    firstTagInfoAll[6] = null
                if (firstTagInfoAll[8] != null && firstTagInfoAll[8] != tagInfo[8])
                    firstTagInfoAll[8] = null
            }
        }

        // Parts whose value is zero are left out, e.g. only bitrate 320 gives ", 320 kbps". The
        // values are whatever the local reader left in the Ref holders after reading every audio.
        val stringBuilder = StringBuilder()
        if (duration.element != 0)
            stringBuilder.append(formatDuration(duration.element))
        if (bitrate.element != 0)
            stringBuilder.append(", ${bitrate.element} kbps")
        if (samplerate.element != 0)
            stringBuilder.append(", ${samplerate.element} Hz")
        if (fileSize.element != 0f)
            stringBuilder.append(", ${formatSize(fileSize.element)}")

        firstTagInfoAll[7] = stringBuilder.toString()
        firstTagInfoList = tagInfoList

        return firstTagInfoAll
    }

    private fun saveTags() {
        // Also refuses while the media scanner flag is set, since this method sets that same flag
        // for the length of the save.
        if (MediaScanner.isScanning() || isSaving) {
            ToastHelper.showResource(R.string.wait)
            return
        }
        // int fields
        val (yearNum, track) = try {
            val yearStr = editYear.text.toString()
            val yearNum = if (yearStr.trim().isEmpty()) 0 else yearStr.toInt()
            // With several audios the track field is hidden and ignored, and 0 matches the "0"
            // that readAudioInfo put in the merged array.
            val track = if (audios.size == 1) {
                val trackStr = editTrack.text.toString()
                if (trackStr.trim().isEmpty()) 0 else trackStr.toInt()
            } else {
                0
            }
            yearNum to track
        } catch (e: NumberFormatException) {
            ToastHelper.showText("${getString(R.string.error)}: ${e.message}")
            return
        }

        // string fields
        val artist = editArtist.text.toString().trim()
        val comment = editComment.text.toString().trim()
        val genre = editGenre.text.toString().trim()
        val title: String?
        val album: String
        if (audios.size == 1) {
            title = editTitle.text.toString().trim()
            album = editAlbumOneTrack.text.toString().trim()
        } else {
            title = null
            album = editAlbum.text.toString().trim()
        }

        // content changed
        val artistDirty = isSameOrBothEmpty(artist, firstTagInfo[0]).not()
        val titleDirty = isSameOrBothEmpty(title, firstTagInfo[1]).not()
        val albumDirty = isSameOrBothEmpty(album, firstTagInfo[2]).not()
        val genreDirty = isSameOrBothEmpty(genre, firstTagInfo[3]).not()
        // Numbers are compared as text. An empty track field gives "0", which equals an unset
        // track "0", so it is not dirty.
        val trackDirty = isSameOrBothEmpty(track.toString(), firstTagInfo[4]).not()
        val yearDirty = isSameOrBothEmpty(yearNum.toString(), firstTagInfo[5]).not()
        val commentDirty = isSameOrBothEmpty(comment, firstTagInfo[6]).not()

        // The flags are set only after every parse has passed, so an aborted save never leaves
        // them set.
        isSaving = true
        MediaScanner.setScanning(true)
        pullToRefreshAttacher.setRefreshing(true)

        // Runs through Async with the dialog's lifecycle binding. Any exception, e.g. a failed SD
        // card copy, reaches the error branch below and leaves the dialog open.
        val callable = Callable<List<AbsAudio>> {
            var position = 0

            // tag 0 artist,1 title, 2 album, 3 genre, 4 track, 5 year, 6 comment
            val newAudios = mutableListOf<AbsAudio>()
            audios.forEach {
                val oldPath = it.path
                // A dirty field applies the edited value to every audio, otherwise that audio's
                // own value is kept. A null title falls back to the file name, or to "" when there
                // is no path. The track and year entries are never null, since readAudioInfo
                // always fills them.
                val tagInfoAll = arrayOf(
                    (if (artistDirty) artist else firstTagInfoList[position][0]) ?: "",
                    (if (titleDirty) title else firstTagInfoList[position][1])
                        ?: if (oldPath.isNotEmpty()) FileUtils.getFileName(oldPath) else "",
                    (if (albumDirty) album else firstTagInfoList[position][2]) ?: "",
                    (if (genreDirty) genre else firstTagInfoList[position][3]) ?: "",
                    if (trackDirty) track.toString() else firstTagInfoList[position][4]!!,
                    if (yearDirty) yearNum.toString() else firstTagInfoList[position][5]!!,
                    (if (commentDirty) comment else firstTagInfoList[position][6]) ?: ""
                )
                // position has to advance exactly once per audio, because firstTagInfoList is in
                // the same order as audios.
                position++
                val isVk = it is VkAudio
                // For a VK audio, the cached entries found for it are updated in the database and
                // sent remotely along with it.
                val vkAudiosWithEqualsArtistAndTitle: List<VkAudio>? =
                    if (it is VkAudio) VkDB.instance.findCachedByAudio(it) else null

                saveAudioToDb(it, tagInfoAll, vkAudiosWithEqualsArtistAndTitle)?.let { list ->
                    if (list.isNotEmpty()) {
                        newAudios.addAll(list)
                    }
                }

                // File or cue tags are written for local audios and for VK audios that report a
                // cache copy via saveToCache(false).
                if (it !is VkAudio || it.saveToCache(false)) {
                    saveLocalTags(it, tagInfoAll)
                }
                if (it is VkAudio) {
                    saveRemoteTags(it, tagInfoAll, vkAudiosWithEqualsArtistAndTitle)
                }
            }
            newAudios
        }

        // Binding to ON_DESTROY drops the result if the dialog is destroyed first. On success the
        // listener gets the rebuilt audios and the dialog closes; on error a toast is shown and
        // the dialog stays open.
        Async.fromCallable(callable)
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribe({ audioList ->
                onSaveFinish(Runnable {
                    onSaveListener?.invoke(positionList, audioList)
                }, true)
            }, { throwable ->
                onSaveFinish(Runnable {
                    ToastHelper.showText("${getString(R.string.error)}: ${throwable.message}")
                }, false)
            })
    }

    /**
     * The labels treat the value as kilobytes: each 1024*1024 is shown as GB and each 1024 as MB.
     * E.g. 5000 gives "4MB 904KB", and 2000000 gives "1GB 929MB", since the rest is dropped once
     * GB is present. A value under 1024 keeps its fraction, e.g. "512.5KB".
     */
    private fun formatSize(fileSize: Float): String {
        val mb = (fileSize / (1024 * 1024)).toInt()
        val kb = ((fileSize - mb * (1024 * 1024)) / 1024).toInt()
        val b = fileSize - mb * (1024 * 1024) - kb * 1024
        val stringBuilder = StringBuilder()
        if (mb != 0)
            stringBuilder.append("${mb}GB")
        if (kb != 0)
            stringBuilder.append(" ${kb}MB ")
        if (mb == 0 && b > 0)
            stringBuilder.append(if (kb == 0) "$b" else b.toInt().toString()).append("KB")
        return stringBuilder.toString().trim()
    }

    /**
     * Updates the "alltracks" row in the playlist database and returns copies of the audio
     * carrying the new tags. It returns null when a non-VK audio has no path, and an empty list
     * for any other audio type.
     */
    private fun saveAudioToDb(
        audio: AbsAudio,
        tagInfoAll: Array<String>,
        audiosWithArtistAndTitle: List<VkAudio>?
    ): List<AbsAudio>? {
        val l = mutableListOf<AbsAudio>()
        val cv = ContentValues()

        // tagInfoAll uses 0 artist, 1 title, 2 album, 3 genre, 4 track, 5 year, 6 comment; the
        // comment is not stored here.
        cv.put(MediaStore.Audio.AudioColumns.TITLE, tagInfoAll[1])
        cv.put(MediaStore.Audio.AudioColumns.ARTIST, tagInfoAll[0])
        cv.put(MediaStore.Audio.AudioColumns.ALBUM, tagInfoAll[2])

        // A year or track of 0 means unset, so the column is left out and the stored value stays
        // as it is.
        val year = tagInfoAll[5].toInt()
        if (year != 0)
            cv.put(MediaStore.Audio.AudioColumns.YEAR, year)

        if (tagInfoAll[4].toInt() != 0)
            cv.put(MediaStore.Audio.AudioColumns.TRACK, tagInfoAll[4])

        // The genre is stored in the composer column.
        cv.put(MediaStore.Audio.AudioColumns.COMPOSER, tagInfoAll[3])
        val path = audio.path
        if (path.isNotEmpty() || audio is VkAudio) {
            if (audio is LocalAudioCue) {
                // The WHERE clause needs both the file path and the track number to select one cue
                // track's row.
                playlistDB().db.update(
                    "alltracks", cv, MediaStore.Audio.AudioColumns.DATA + " = ?"
                            + " AND " + MediaStore.Audio.AudioColumns.TRACK + " = ?",
                    arrayOf(path, audio.trackNumber.toString())
                )
                // Only the tag fields are replaced. Duration, size, start and end times and the
                // track number are copied from the old object, and year 0 keeps the old year.
                l.add(
                    LocalAudioCue(
                        tagInfoAll[2],
                        tagInfoAll[0],
                        tagInfoAll[1],
                        path,
                        audio.durationMs,
                        tagInfoAll[3],
                        audio.size,
                        audio.duration,
                        if (year == 0) audio.year else year,
                        audio.timeStart,
                        audio.timeEnd,
                        audio.trackNumber
                    )
                )
            } else if (audio is LocalAudio) {
                playlistDB().db.update(
                    "alltracks", cv, MediaStore.Audio.AudioColumns.DATA + " = ?",
                    arrayOf(path)
                )
                l.add(
                    LocalAudio(
                        tagInfoAll[2],
                        tagInfoAll[0],
                        tagInfoAll[1],
                        audio.path,
                        audio.durationMs,
                        tagInfoAll[3],
                        audio.size,
                        audio.duration,
                        if (year == 0) audio.year else year
                    )
                )
            } else if (audio is VkAudio) {
                // One action, given the result list, is applied to every cached audio matching
                // this VK audio; with no matches it is applied to the audio itself.
                val saveDbTagsAction = SaveDbTagsAction(tagInfoAll, l)

                if (audiosWithArtistAndTitle != null && audiosWithArtistAndTitle.isNotEmpty()) {
                    for (vkAudio in audiosWithArtistAndTitle) {
                        saveDbTagsAction(vkAudio)
                    }
                } else {
                    saveDbTagsAction(audio)
                }
            }
        } else {
            return null
        }
        // The album keys are updated using the first rebuilt audio only, and only when at least
        // one was produced.
        if (l.isNotEmpty()) AppHolder.getInstance().updateAlbumKeys(audio, l[0])
        return l
    }

    private fun setCoverPlaceholder(audioCover: SimpleDraweeView) {
        audioCover.hierarchy.setPlaceholderImage(
            ResourceUtils.resolveAttributeResourceId(R.attr.iconMusicXL, requireContext()),
            ScalingUtils.ScaleType.CENTER_CROP
        )
    }

    /**
     * Writes tags into the file itself, or into its cue sheet for a cue track; an empty path
     * writes nothing.
     */
    private fun saveLocalTags(
        audio: AbsAudio,
        tagInfo: Array<String>
    ) {
        val file = audio.path
        if (file.isNotEmpty()) {
            if (audio is LocalAudioCue) {
                // tags of a cue track are kept in the cue sheet that lists it
                val cuePath = playlistDB().getCueFilePath(file, audio.trackNumber) ?: return
                // The arguments are passed as title, artist, album, genre, comment, year.
                mapCueContent[cuePath]?.updateTags(
                    audio.trackNumber,
                    tagInfo[1],
                    tagInfo[0],
                    tagInfo[2],
                    tagInfo[3],
                    tagInfo[6],
                    tagInfo[5]
                )
            } else {
                // A file under an SD card root is tagged on a cache copy that is then copied back;
                // any other path is tagged in place.
                val sdCardRoot = NeoFile.findSdCardRoot(file)
                val isOnSdCard = sdCardRoot != null
                if (isOnSdCard) {
                    val sdFile = NeoFile.newInstanceCheckSdcard(File(file))
                    val cacheFile = NeoFile.getCacheFile(FileUtils.getFileName(file))
                    // Throwing here aborts the whole save callable, so the remaining audios are
                    // not processed.
                    if (NeoFile.copyFile(sdFile, cacheFile).not())
                        throw IllegalStateException("Failed to copy file from Sdcard")

                    val newPath = cacheFile.absolutePath

                    MainActivity.writeTags(
                        newPath,
                        tagInfo[1],
                        tagInfo[0],
                        tagInfo[2],
                        tagInfo[3],
                        tagInfo[6],
                        tagInfo[5].toInt(),
                        tagInfo[4].toInt()
                    )

                    val copiedBack = NeoFile.copyFile(cacheFile, sdFile)
                    // The cache copy is deleted before the failure check, so it is removed even
                    // when the copy back fails.
                    cacheFile.delete()
                    if (copiedBack.not())
                        throw IllegalStateException("Failed to copy file to Sdcard")
                } else {
                    MainActivity.writeTags(
                        file,
                        tagInfo[1],
                        tagInfo[0],
                        tagInfo[2],
                        tagInfo[3],
                        tagInfo[6],
                        tagInfo[5].toInt(),
                        tagInfo[4].toInt()
                    )
                }
            }
        }
    }

    /**
     * Does nothing unless vkPlaylist is set. It writes the new artist, title and genre into that
     * shared object and sends it with each matching audio and then with the audio itself.
     */
    private fun saveRemoteTags(
        it: VkAudio,
        tagInfo: Array<String>,
        audiosWithArtistAndTitle: List<VkAudio>?
    ) {
        if (vkPlaylist == null) return

        vkPlaylist!!.artist = tagInfo[0]
        vkPlaylist!!.title = tagInfo[1]

        // The genre id is looked up by exact name in the picker's genres; when no name matches,
        // the previous genreId stays in place.
        val selectedGenre = editGenre.text.toString()
        for ((id, name) in vkPlaylist!!.genres) {
            if (name == selectedGenre) {
                vkPlaylist!!.genreId = id
                break
            }
        }

        // Only audios owned by the current user that have a URL hash are sent; the request is not
        // awaited, and errors are only printed.
        val saveIfAvailable: (VkAudio) -> Unit = { vkAudio ->
            if (vkAudio.isOwnedByCurrentUser() && vkAudio.hasUrlHash()) {
                VkApi.setAudioTags(vkAudio, vkPlaylist!!)
                    .subscribe({ }, { error -> error.printStackTrace() })
            }
        }

        if (audiosWithArtistAndTitle != null && audiosWithArtistAndTitle.isNotEmpty()) {
            for (vk in audiosWithArtistAndTitle) {
                saveIfAvailable(vk)
            }
        }
        saveIfAvailable(it)
    }

    /**
     * E.g. "/music/01. Song.mp3" gives "01. Song". If the last dot comes before the last
     * separator, as in "/a.b/file", the whole name "file" is kept.
     */
    private fun getFileNameWithoutExt(path: String): String {
        val firstIndex = path.lastIndexOf(File.separatorChar) + 1
        var lastIndex = path.lastIndexOf(".")
        if (lastIndex < firstIndex) lastIndex = path.length
        return path.substring(firstIndex, lastIndex)
    }

    override fun getFixedWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.popup_size_half_full)
    }

    override val layoutId: Int
        get() = R.layout.dialog_tags

    /**
     * The save button is tinted only with the colored theme. Only the mic action layer of the
     * lyrics button background is tinted, when that background is a LayerDrawable.
     */
    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        if (coloredTheme) {
            buttonSave?.background?.colorFilter = colorFilter
        }
        val buttonBackground = buttonEditLyrics.background
        if (buttonBackground is LayerDrawable) {
            val actionLayer = buttonBackground.findDrawableByLayerId(R.id.mic_layer_action)
            actionLayer?.colorFilter = colorFilter
        }
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no audios there is nothing to edit, so the dialog closes before any view is bound;
        // the readers and updateFieldVisibility index audios[0].
        if (audios.isEmpty()) {
            dismiss()
            return
        }

        textAudioPath = view.findViewById(R.id.textAudioPath)
        textAudioInfo = view.findViewById(R.id.textAudioInfo)

        imageCover = view.findViewById(R.id.imageCover)
        buttonSave = view.findViewById(R.id.buttonSave)
        buttonEditLyrics = view.findViewById(R.id.buttonEditLyrics)
        buttonFromFile = view.findViewById(R.id.buttonFromFile)
        buttonEditCover = view.findViewById(R.id.buttonEditCover)
        footer = view.findViewById(R.id.footer)

        editArtist = view.findViewById(R.id.editArtist)
        editTitle = view.findViewById(R.id.editTitle)
        editAlbum = view.findViewById(R.id.editAlbum)
        editAlbumOneTrack = view.findViewById(R.id.editAlbumOneTrack)
        editGenre = view.findViewById(R.id.editGenre)
        editTrack = view.findViewById(R.id.editTrack)
        editYear = view.findViewById(R.id.editYear)
        editComment = view.findViewById(R.id.editComment)

        pullToRefreshAttacher = attachPullToRefresh(view, null)

        updateFieldVisibility()
        if (audios.size == 1) {
            textAudioPath.text = audios[0].path
        }

        setCoverPlaceholder(imageCover)
        // The indicator stays on during the tag read; doFinally below stops it on success and on
        // error.
        pullToRefreshAttacher.setRefreshing(true)

        bannerHelper.showTopBannerAdIfNeed(view)

        // Reading runs off the main thread; the result becomes firstTagInfo and fills the fields.
        Async.fromCallable(Callable {
            readAudioInfo()
        }).bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .doFinally(Action { stopRefreshDelayed() })
            .subscribe({ tagInfo ->
                firstTagInfo = tagInfo
                // The listeners are set only after a successful read, because saveTags depends on
                // firstTagInfo and firstTagInfoList. After a failed read the buttons do nothing.
                editComment.setOnEditorActionListener(this)
                buttonSave!!.setOnClickListener(this)
                buttonEditLyrics.setOnClickListener(this)
                buttonEditCover.setOnClickListener(this)
                imageCover.setSaveEnabled(false)
                loadCoverImage(tagInfo[8])
                editArtist.setText(tagInfo[0])
                editGenre.setText(tagInfo[3])
                // With a VK playlist the genre cannot be typed and is chosen from a list.
                // indexOfFirst gives -1 for text not in the list, which is raised to 0 so the
                // first genre is preselected.
                if (vkPlaylist != null) {
                    editGenre.isFocusable = false
                    editGenre.isFocusableInTouchMode = false
                    editGenre.isCursorVisible = false
                    editGenre.setOnClickListener {
                        val dialog = PrefDialog.create(
                            vkPlaylist!!.genres.values.indexOfFirst { genre -> genre == editGenre.text.toString() }
                                .coerceAtLeast(0),
                            vkPlaylist!!.genres.values.toTypedArray(),
                            getString(R.string.genre)
                        )
                        dialog.setItemInterceptor(this::onGenreSelected)
                        dialog.show(fragmentManager!!, "genreDialog")
                    }
                }
                editComment.setText(tagInfo[6])
                // Year and track "0" mean unset and leave the field empty. Saved unchanged, they
                // parse back to 0 and count as not dirty.
                if (tagInfo[5] != "0") {
                    editYear.setText(tagInfo[5])
                }
                textAudioInfo.text = tagInfo[7]
                if (audios.size == 1) {
                    editTitle.setText(tagInfo[1])
                    editAlbumOneTrack.setText(tagInfo[2])
                    if (tagInfo[4] != "0") {
                        editTrack.setText(tagInfo[4])
                    }
                    buttonFromFile.setOnClickListener(this)
                } else {
                    editAlbum.setText(tagInfo[2])
                }
            }, {
                setCoverPlaceholder(imageCover)
            })
        // Registered here and unregistered in onDestroyView, so the cover reload event is received
        // only while the view exists.
        EventBus.getDefault().register(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments are written by newInstanceFromAudioList; missing "tracks" or
        // "positionList" throws.
        audios = arguments!!.getParcelableArrayList<AbsAudio>("tracks")!!
        positionList = arguments!!.getIntegerArrayList("positionList")!!
        // "is_group_by_artist" is written only when a non-null value was given, so it reads false
        // when absent.
        isTrack = arguments!!.getBoolean("is_track", false)
        groupByArtist = arguments!!.getBoolean("is_group_by_artist", false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Gets the positions the dialog was opened with and the rebuilt audios once a save succeeds.
     */
    fun setOnSaveListener(listener: (List<Int>, List<AbsAudio>) -> Unit) {
        onSaveListener = listener
    }

    /**
     * Called with the index chosen in the genre picker, using the same order of genre values that
     * was used to build the picker. Returning true is passed back to the picker's interceptor.
     */
    fun onGenreSelected(position: Int): Boolean {
        editGenre.setText(vkPlaylist!!.genres.values.toTypedArray()[position])
        return true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonEditCover -> {
                CoversDialog.newInstance(audios.toArrayList(), positionList.toArrayList(), isTrack, groupByArtist)
                    .show(fragmentManager!!, CoversDialog::class.java.simpleName)
            }
            R.id.buttonEditLyrics -> {
                LyricsDialog.newInstance(
                    audios[0],
                    positionList[0],
                    arguments!!.getBoolean("isAudioFromList"),
                    arguments!!.getInt("icon")
                ).show(fragmentManager!!, LyricsDialog::class.java.simpleName)
            }
            // Fills the fields from the file name without saving. E.g. "03. Artist (ft. Guest) -
            // Title" becomes track 03, artist "Artist, Guest" and title "Title".
            R.id.buttonFromFile -> {
                var fileInfo = getFileNameWithoutExt(audios[0].path)
                // "(ft. X)" is rewritten as ", X", so the featured name stays in the artist part.
                if (fileInfo.indexOf("(ft.") != -1) {
                    fileInfo = fileInfo
                        .replace("(ft.", ",")
                        .replace(")", "")
                        .replace(" ,", ",")
                }
                var offset = fileInfo.indexOf(".")
                if (offset == -1)
                    offset = fileInfo.indexOf("-")
                if (offset != -1) {
                    val track = fileInfo.substring(0, offset)
                    // The text before '.' or '-' becomes the track only if it is an integer, e.g.
                    // "Mr. X - Song" keeps "Mr. X" as the artist and "Song" as the title.
                    if (track.toIntOrNull() != null) {
                        editTrack.setText(track)
                        fileInfo = fileInfo.substring(offset + 1)
                    }
                }
                // The first '-' after any track prefix splits artist from title; with no '-' the
                // whole rest becomes the title and the artist field is left unchanged.
                offset = fileInfo.indexOf('-')
                val artist = if (offset == -1) {
                    null
                } else {
                    val artist = fileInfo.substring(0, offset)
                    fileInfo = fileInfo.substring(offset + 1)
                    artist
                }
                val title = fileInfo.trim()
                if (artist != null) {
                    editArtist.setText(artist.trim())
                }
                // For a cue track the parsed title goes into the one-track album field instead of
                // the title field.
                if (audios[0] is LocalAudioCue) {
                    editAlbumOneTrack.setText(title)
                } else {
                    editTitle.setText(title)
                }
            }
            R.id.buttonSave -> saveTags()
        }
    }

    /**
     * A null URI only shows the placeholder. The disk and memory caches are both bypassed, so
     * every call, such as the reload event, fetches the image again.
     */
    private fun loadCoverImage(it: String?) {
        if (it != null) {
            val request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(it))
                .disableDiskCache()
                .disableMemoryCache()
                .build()
            val controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                    // The placeholder is cleared once the image is set, and it is restored if
                    // loading fails.
                    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                        imageCover.hierarchy.setPlaceholderImage(null as Drawable?)
                    }

                    override fun onFailure(id: String?, throwable: Throwable?) {
                        setCoverPlaceholder(imageCover)
                    }
                })
                .build()
            imageCover.controller = controller
        } else {
            setCoverPlaceholder(imageCover)
        }
    }

    /**
     * Minutes are rounded up from over 30 seconds only when there are hours, and seconds are shown
     * only when there are none. E.g. 3700 gives "1 h 2 m", 7199 carries to "2 h", 3599 gives "59 m
     * 59 s" and 0 gives "".
     */
    private fun formatDuration(durationSec: Int): String {
        var h = (durationSec / 3600)
        var min = ((durationSec % 3600) / 60)
        val sec = durationSec % 60
        if (h != 0 && sec > 30) min++
        if (min == 60) { h++; min = 0 }
        val stringBuilder = StringBuilder()
        if (h != 0)
            stringBuilder.append("$h h")
        if (min != 0)
            stringBuilder.append(" $min m")
        if (h == 0 && sec != 0)
            stringBuilder.append(" $sec s")
        return stringBuilder.toString().trim()
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Done, Go, Search or Next on the comment field act as a tap on the save button.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_NEXT) {
            onClick(buttonSave!!)
            return true
        }
        return false
    }

    /**
     * Runs on the main thread. The reload action fetches the first audio's cover URL and loads it
     * into the cover view, bound to the dialog's lifecycle.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageReceived(messageEvent: BundleBuilder) {
        when (messageEvent.message) {
            "io.landaria.player.action.reload_image" -> {
                audios[0].getCoverUrl().io()
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe({
                        loadCoverImage(it)
                    }, { error -> error.printStackTrace() })
            }
        }
    }

    companion object {
        /**
         * The argument keys must match the ones read in onCreate and onClick. The position list is
         * passed as given, and the lyrics button uses its first entry.
         */
        fun newInstanceFromAudioList(
            audioList: ArrayList<AbsAudio>,
            positionList: ArrayList<Int>,
            isAudioFromList: Boolean = true,
            icon: Int = 0,
            isTrack: Boolean = false,
            groupByArtist: Boolean? = null
        ): TagsDialog = TagsDialog().putArgs {
            putParcelableArrayList("tracks", audioList)
            putIntegerArrayList("positionList", positionList)
            putBoolean("isAudioFromList", isAudioFromList)
            putInt("icon", icon)
            putBoolean("is_track", isTrack)
            if (groupByArtist != null) {
                putBoolean("is_group_by_artist", groupByArtist)
            }
        }

        /**
         * Wraps a single audio and position into one-element lists.
         */
        fun newInstance(
            audio: AbsAudio,
            position: Int,
            isAudioFromList: Boolean,
            icon: Int,
            isTrack: Boolean,
            groupByArtist: Boolean?
        ): TagsDialog = newInstanceFromAudioList(
            arrayListOf(audio),
            arrayListOf(position),
            isAudioFromList,
            icon,
            isTrack,
            groupByArtist
        )

        /**
         * Null and "" count as equal, e.g. ("", null) is true, ("a", "a") is true and ("a", null)
         * is false.
         */
        fun isSameOrBothEmpty(first: String?, second: String?): Boolean =
            (first == null || first.isEmpty()) && (second == null || second.isEmpty()) || first == second
    }
}
