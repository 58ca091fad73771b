/*
 * Reads the tags of one local track into a 9-slot array and adds to statistics held in Ref holders
 * owned by the caller. Cue-sheet tracks read fields from a CueManager cached in the dialog's
 * mapCueContent by cue path. Other files read fields from decrypted TagEncData and
 * MainActivity.getAudioInfo. The refs and audioPathList persist across calls, so several calls sum
 * file size and duration, while bitrate and sample rate keep the last track's values.
 */
package io.landaria.player.Dialogs

import io.landaria.player.Datas.TagEncData
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudioCue
import io.landaria.player.Helpers.CueManager
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.MainActivity
import java.io.File
import kotlin.jvm.internal.Ref

class LocalTagReader(
        private val dialog: TagsDialog,
        private val audioPathList: MutableList<String>,
        private val totalFileSize: Ref.FloatRef,
        private val totalDuration: Ref.IntRef,
        private val bitrate: Ref.IntRef,
        private val sampleRate: Ref.IntRef
) : Function1<AbsAudio, Array<String?>> {
    override fun invoke(audio: AbsAudio) = readLocalTags(audio)

    private fun readLocalTags(audio: AbsAudio): Array<String?> {
        // slots: 0 artist, 1 title, 2 album, 3 genre, 4 track number, 5 year, 6 comment
        val ss = arrayOfNulls<String>(9)

        val path = audio.path
        // An empty path returns all-null slots and adds nothing to the totals.
        path.takeIf { it.isNotEmpty() }?.let {
            // The indices used below are 0 track number, 1 year, 2 duration, 3 bitrate and 4
            // sample rate.
            val audioData = MainActivity.getAudioInfo(path)
            val data: TagEncData
            if (audio is LocalAudioCue) {
                // A cue track with no stored cue path returns all-null slots and leaves every
                // total untouched.
                val cuePath = playlistDB().getCueFilePath(path, audio.trackNumber)
                        ?: return ss
                // Each cue file is parsed once per dialog: a cached CueManager is reused,
                // otherwise the file is opened and stored, and a failed open returns empty slots.
                var cueManager = dialog.mapCueContent[cuePath]
                if (cueManager == null)
                    cueManager = CueManager.open(cuePath)
                if (cueManager == null)
                    return ss
                if (!dialog.mapCueContent.containsKey(cuePath))
                    dialog.mapCueContent[cuePath] = cueManager
                val trackToHighlight = audio.trackNumber
                ss[0] = cueManager.getPerformer(trackToHighlight)
                ss[1] = cueManager.getTrackTitle(trackToHighlight)
                // For cue tracks the album slot holds the cue sheet's title, and the track number
                // comes from the audio rather than from the file.
                ss[2] = cueManager.title
                ss[3] = cueManager.getGenre(trackToHighlight)
                ss[4] = trackToHighlight.toString()
                ss[5] = cueManager.getDate(trackToHighlight)
                ss[6] = cueManager.getComment(trackToHighlight)
            }
            else {
                data = TagEncData.load(path)
                data.decryptTags()
                ss[0] = data.artist
                ss[1] = data.title
                ss[2] = data.album
                ss[3] = data.genre
                ss[4] = audioData[0].toString()
                ss[5] = audioData[1].toString()
                ss[6] = data.comment
            }

            val file = File(path)
            // File size is counted once per path, so several cue tracks from one file add its size
            // only once. Bytes become KiB: for example, 2,048,000 bytes adds 2000.0.
            if (!audioPathList.contains(path)) {
                audioPathList.add(path)
                totalFileSize.element += (file.length() / 1024f)
            }
            // A single audio adds its measured duration, while several audios each add their own
            // size.
            totalDuration.element += (if (dialog.audios.size == 1) audioData[2]
                    else audio.size)
            // These are overwritten on each call, so with several audios they hold the last
            // audio's values.
            bitrate.element = audioData[3]
            sampleRate.element = audioData[4]

            // Without an artist tag, splits at the first " - ": "A - B - C" gives artist "A" and
            // title "B - C". A hyphen inside a word, as in "Re-Run", is no separator.
            if (ss[0].isNullOrEmpty() && ss[1] != null) {
                val title = ss[1]!!
                val index = title.indexOf(" - ")
                if (index != -1) {
                    // split "artist - title" into separate fields
                    ss[0] = title.substring(0, index).trim()
                    ss[1] = title.substring(index + 3, title.length).trim()
                }
            }
        }

        return ss
    }
}
