/*
 * Shows one track's lyrics in an editable dialog. onCreate reads the track from the arguments and
 * builds the LyricsManager, and onViewCreated relies on both. The view then subscribes to
 * loadLyrics, an Rx chain that tries each source in turn and keeps the first non-empty result.
 * That result fills the text, and a runnable posted to the text view sizes it and wires the
 * collapse and expand toggle. The save icon writes the edited text, or removes the lyrics when it
 * is blank.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.landaria.player.Datas.json.LyricsData
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Fragments.putArgs
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.LyricsManager
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.io
import io.landaria.player.vk.api.model.VkAudio
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * The lyrics of one track: from its file (or cue sheet), the saved choice, VK, else the first
 * result of a web search (kept as cached results). The text can be edited and saved back; an
 * emptied text removes the lyrics.
 */
class LyricsDialog : BaseColoredDialog(), View.OnClickListener {
    private lateinit var audio: AbsAudio
    private lateinit var lyricsManager: LyricsManager
    private lateinit var textLyrics: EditText
    /**
     * Null when no source found anything; passed to saveLyrics so a save can build on what was
     * loaded.
     */
    private var lyricsData: LyricsData? = null

    override val layoutId: Int
        get() = R.layout.dialog_lyrics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Either !! throws if the dialog was not built through newInstance with a "track"
        // argument.
        audio = arguments!!.getParcelable("track")!!
        lyricsManager = LyricsManager(audio)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.textTitle).text = audio.fullTitle
        textLyrics = view.findViewById(R.id.textLyrics)
        val imageSave = view.findViewById<ImageView>(R.id.imageSave)
        imageSave.setOnClickListener(this)
        // Collapsed until the runnable has measured the text; the tag holds the expanded state.
        val root = view.findViewById<View>(R.id.root)
        root.tag = false
        // A missing key reads as false, so the save icon stays hidden unless the caller passed
        // true.
        val saveHidden = !arguments!!.getBoolean("isAudioFromList")
        loadLyrics().bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).subscribe({ data ->
            lyricsData = data.takeUnless { it.isEmpty }
            textLyrics.setText(lyricsData?.lyrics)
            if (lyricsData == null) textLyrics.setHint(R.string.nothing_found)
            // Posted so that it runs after layout, when getHeight reports the text's full height.
            textLyrics.post(LyricsLayoutRunnable(textLyrics, null, root, view.findViewById(R.id.imageArrow),
                    view.findViewById(R.id.textLyricsShadow), saveHidden, imageSave))
        }, Errors.toastErrorHandler)
    }

    private fun loadLyrics(): Observable<LyricsData> {
        // The same query key is used both to look up and to store cached search results.
        val query = lyricsManager.identifier
        // made here, on the main thread, as the search's WebView is created on first use
        val search = (activity as? MainActivity)?.let { lyricsManager.searchLyrics(it, query).doOnNext { list -> lyricsManager.cacheSearchResults(list, query) } }
        // The file is checked before the saved lyrics; the empty placeholder keeps the chain going
        // to the next sources.
        return Observable.fromCallable { lyricsManager.loadLyricsFromFile() ?: lyricsManager.loadCachedLyrics() ?: LyricsData.empty() }
                .flatMap { found ->
                    if (found.isEmpty && audio is VkAudio) lyricsManager.loadVkLyrics().defaultIfEmpty(found) else Observable.just(found)
                }
                .flatMap { found ->
                    val results = lyricsManager.findCachedLyrics(query)?.let { Observable.just(it) } ?: search
                    if (!found.isEmpty || results == null) Observable.just(found)
                    else results.map { it.firstOrNull() ?: found }.defaultIfEmpty(found)
                }
                .io()
    }

    override fun onClick(v: View) {
        // Trimming makes whitespace-only text count as empty, which removes the lyrics instead of
        // saving blanks.
        val text = textLyrics.text.toString().trim()
        Completable.fromAction { if (text.isEmpty()) lyricsManager.removeLyrics() else lyricsManager.saveLyrics(lyricsData, text) }
                .io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({ ToastHelper.showResource(R.string.saved) }, Errors.toastErrorHandler)
    }

    private inner class LyricsLayoutRunnable(private val textLyrics: EditText, private val viewBackground: View?, private val root: View, private val imageArrow: ImageView, private val textLyricsShadow: View, private val saveHidden: Boolean, private val imageSave: ImageView) : Runnable {
        override fun run() {
            if (isInvalid) return

            // The text's own height before it is clamped; compared below to decide whether a
            // toggle is needed.
            val heightBefore = textLyrics.getHeight()
            val currentActivity = requireActivity()
            var height = ResourceUtils.resolveDimenPixelSize(2130772711, currentActivity)
            if (viewBackground != null) {
                val background = viewBackground.background
                height += background.intrinsicHeight
            }

            // The text is always set to the clamped height first, so the dialog opens collapsed.
            setSize(textLyrics, ViewGroup.LayoutParams.MATCH_PARENT, height)
            root.setVisibility(View.VISIBLE)

            // For example, text 200 px tall with a limit of 300 px fits whole, so there is nothing
            // to expand and no toggle is wired.
            if (heightBefore < height) {
                imageArrow.setVisibility(View.GONE)
                textLyricsShadow.setVisibility(View.GONE)
                if (!saveHidden) {
                    imageSave.setVisibility(View.VISIBLE)
                }
            } else {
                // Kept so expanding restores the full measured height, not the clamped one.
                val originalHeight = heightBefore
                // The view's tag holds the current state and is flipped on every click
                root.setOnClickListener({ view ->
                    val isVisible = view.tag as Boolean

                    // True means currently expanded; the first click reads false from
                    // onViewCreated and expands.
                    if (isVisible) {
                        ViewUtils.collapseWithRotation(textLyrics, imageArrow, height)
                        if (!saveHidden) {
                            imageSave.setVisibility(View.GONE)
                        }
                        textLyricsShadow.setVisibility(View.VISIBLE)
                    } else {
                        ViewUtils.expandWithRotation(textLyrics, imageArrow, originalHeight, height)
                        if (!saveHidden) {
                            imageSave.setVisibility(View.VISIBLE)
                        }
                        textLyricsShadow.setVisibility(View.GONE)
                    }


                    viewBackground?.setVisibility(if (isVisible) View.VISIBLE else View.GONE)

                    view.tag = !isVisible
                })

                // Taps on the text go to the root listener, so they toggle the view as well.
                textLyrics.setOnClickListener({ root.performClick() })
            }
        }

        private fun setSize(view: View, width: Int, height: Int) {
            ViewUtils.setSize(view, width, height)
        }

    }

    companion object {
        /**
         * isAudioFromList false hides the save button; the last argument is the caller's list
         * marker (icon or playlist id), kept with the other arguments.
         */
        fun newInstance(audio: AbsAudio, position: Int, isAudioFromList: Boolean, listId: Number) = LyricsDialog().putArgs {
            // Read back by onCreate under this key.
            putParcelable("track", audio)
            putInt("position", position)
            putBoolean("isAudioFromList", isAudioFromList)
            // The Number is stored as a long, so any fractional part is dropped.
            putLong("listId", listId.toLong())
        }

        fun showKeyboard(context: Context?, view: View) {
            // Focus is requested before the input method is asked; a null context or a missing
            // service skips the keyboard.
            view.requestFocus()
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
