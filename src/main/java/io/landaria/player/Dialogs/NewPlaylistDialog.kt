/*
 * Shows a single-field naming dialog whose titles, hint, count line and left icon are chosen by an
 * integer type passed in the arguments. Entering a name and tapping save, or pressing a keyboard
 * action, asks the host's NewPlaylistCallbacks whether the name is taken. Only when it is free
 * does the dialog hide the keyboard, dismiss itself and report the name back. The field can also
 * be filled by speech recognition. Typed text survives recreation because it is written back into
 * the arguments bundle and read again when the view is built.
 */
package io.landaria.player.Dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ColorFilter
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.putArgs
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.StoreIntents
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.io
import io.landaria.player.Views.ClickDrawEditText

class NewPlaylistDialog : BaseColoredDialog(), View.OnClickListener {
    /**
     * Supplied by the host: isNameTaken is queried asynchronously on each save attempt, and
     * onPlaylistCreated receives the accepted name after the dialog is dismissed.
     */
    interface NewPlaylistCallbacks {
        fun isNameTaken(name: String): Observable<Boolean>
        fun onPlaylistCreated(name: String)
    }


    /**
     * Set through setNewPlaylistCallbacks; it must be set before the user saves, because onClick
     * and createPlaylist dereference it with !!.
     */
    private var callbacks: NewPlaylistCallbacks? = null
    private var editText: ClickDrawEditText? = null
    private lateinit var buttonSave: View
    private var errorView: TextView? = null


    override val layoutId: Int
        get() = R.layout.dialog_new_playlist

    /**
     * A negative count hides the label but keeps its space, since it uses INVISIBLE rather than
     * GONE; zero or more fills the format string, so the default count of 0 displays as 0.
     */
    private fun setCountText(view: TextView, resId: Int, count: Int) {
        if (count >= 0) {
            view.text = getString(resId, count)
        } else {
            view.visibility = View.INVISIBLE
        }
    }

    override fun getFixedWidth() = resources.getDimensionPixelSize(R.dimen.dialog_size)

    /**
     * Posting defers focus and the soft-keyboard request until the view is attached and laid out;
     * SHOW_IMPLICIT lets the system decline if a keyboard is not appropriate.
     */
    private fun showKeyboardLater(view: View) {
        view.post {
            view.requestFocus()
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the speech request started from the right-hand drawable is
        // handled.
        if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_CODE) return

        // The first recognition result replaces the field text; a missing or empty result list
        // leaves the text unchanged.
        val results = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) ?: return
        if (results.size > 0) {
            editText!!.setText(results[0])
        }
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        // coloredTheme comes from the base dialog; only then is the save button's background
        // tinted with the new filter.
        if (coloredTheme) {
            val background = buttonSave.background
            background.setColorFilter(colorFilter)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        buttonSave = view.findViewById(R.id.buttonSaveNewDialog)
        buttonSave.setOnClickListener(this)
        val textTitle = view.findViewById<TextView>(R.id.tvTitle)!!
        val textCount = view.findViewById<TextView>(R.id.count)!!
        val textSubTitle = view.findViewById<TextView>(R.id.tvSubTitle)!!
        var dR2 = 0
        editText = view.findViewById(R.id.edittext)
        val typedValue =
                ResourceUtils.resolveAttributeResourceId(R.attr.clear_content_icon_14dp, activity!!)

        // Count shown in the subtitle row; newInstance defaults it to 0.
        val total = arguments!!.getInt(EXTRA_COUNT)

        // Types 1 and 2 show a track count and a playlist icon, 3 and 6 show a count with no left
        // icon, 4 and 5 hide the count and use the new-playlist icon; any other type throws.
        when (arguments!!.getInt(TITLE)) {
            1 -> {
                editText!!.setHint(getString(R.string.playlist_name))
                textSubTitle.text = getString(R.string.add)
                textTitle.text = getString(R.string.playlist_name)

                dR2 = ResourceUtils.resolveAttributeResourceId(
                        R.attr.playlist_icon_14dp,
                        activity!!)
                setCountText(textCount, R.string.count_of_tracks, total)
            }

            2 -> {
                editText!!.setHint(getString(R.string.playlist_name))
                textTitle.text = getString(R.string.create_playlist)
                textSubTitle.text = getString(R.string.add)

                dR2 = ResourceUtils.resolveAttributeResourceId(
                        R.attr.playlist_icon_14dp,
                        activity!!)
                setCountText(textCount, R.string.count_of_tracks, total)
            }

            3 -> {
                editText!!.setHint(getString(R.string.new_name))
                textTitle.text = getString(R.string.new_name)
                textSubTitle.text = getString(R.string.rename)
                setCountText(textCount, R.string.remaned_song_into, total)
            }

            4 -> {
                textCount.visibility = View.INVISIBLE
                editText!!.setHint(getString(R.string.new_playlist))
                textTitle.text = getString(R.string.copy_playlist)
                textSubTitle.text = getString(R.string.create)
                dR2 = ResourceUtils.resolveAttributeResourceId(
                        R.attr.new_playlist_icon_14dp,
                        activity!!)
            }

            5 -> {
                textCount.visibility = View.INVISIBLE
                editText!!.setHint(getString(R.string.new_playlist))
                textTitle.text = getString(R.string.recovered_playlist)
                textSubTitle.text = getString(R.string.create)
                dR2 = ResourceUtils.resolveAttributeResourceId(
                        R.attr.new_playlist_icon_14dp,
                        activity!!)
            }

            6 -> {
                editText!!.setHint(getString(R.string.pattern_name))
                textTitle.text = getString(R.string.pattern_name)
                textSubTitle.text = getString(R.string.save)
                setCountText(textCount, R.string.add_change_tags_files, total)
            }
            else -> throw IllegalArgumentException("unknown type ")
        }

        // Without a left icon the field gets a themed margin instead
        if (dR2 == 0) {
            val margin = ResourceUtils.resolveDimenPixelSize(R.attr.edit_text_margin, context!!)
            if (margin != 0) {
                ViewUtils.setMargins(editText!!, margin)
            }
        }

        // On first creation this is the caller's initial title; after recreation it is the text
        // saved by onSaveInstanceState.
        editText!!.setText(arguments!!.getString(EXTRA_INIT_TITLE))
        // Left drawable is the per-type icon, where 0 means none, and the right drawable is the
        // themed attribute resolved above.
        editText!!.setCompoundDrawablesWithIntrinsicBounds(dR2, 0, typedValue, 0)

        errorView = view.findViewById(R.id.error_label)
        errorView!!.visibility = View.INVISIBLE

        // A tap on the right drawable starts speech recognition; if no activity can handle the
        // intent, the exception is caught and a toast is shown instead.
        editText!!.setDrawableClickListener {
            if (it == ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT) {
                try {
                    startActivityForResult(StoreIntents.createSpeechIntent("Say something..."), REQUEST_CODE)
                } catch (e: Exception) {
                    ToastHelper.showResource(R.string.not_found_exception)
                }
            }
        }

        // Done, search, go and next all behave like the save button; returning true consumes the
        // action so the IME does not also handle it.
        editText!!.setOnEditorActionListener { _v, actionId, _event ->
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                onClick(null)
                true
            } else false
        }

        // The keyboard is opened only on first creation, not when the dialog is restored.
        if (savedInstanceState == null) {
            showKeyboardLater(editText!!)
        }
    }

    fun setNewPlaylistCallbacks(newPlaylistCallbacks: NewPlaylistCallbacks) {
        callbacks = newPlaylistCallbacks
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val arguments = arguments
        // Writing into the arguments rather than outState lets the restored fragment pick the text
        // up through the same EXTRA_INIT_TITLE read in onViewCreated.
        arguments?.putString(EXTRA_INIT_TITLE, editText?.text?.toString())
    }

    /**
     * The keyboard is hidden before dismiss so it does not remain open over the host, and the
     * callback runs after the dialog is gone.
     */
    fun createPlaylist(name: String) {
        AbsListFragment.hideKeyboard(editText!!)

        dismiss()
        callbacks!!.onPlaylistCreated(name)
    }

    @SuppressLint("CheckResult")
    override fun onClick(v: View?) {
        // An empty field falls back to the hint, so saving untouched accepts the suggested name;
        // the empty-name error appears only if the hint is empty too.
        val name = with(editText!!.text.toString()) {
            if (isEmpty()) editText!!.hint.toString()
            else this
        }
        if (name.isEmpty()) {
            errorView!!.visibility = View.VISIBLE
            errorView!!.text = getString(R.string.empty_name)
        } else {
            // The check runs through the io() extension, and the subscription is bound to
            // ON_DESTROY so a late answer is dropped once the dialog is destroyed.
            callbacks!!.isNameTaken(name)
                    .io()
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe(Consumer {
                        if (it) {
                            errorView!!.visibility = View.VISIBLE
                            errorView!!.setText(R.string.name_is_taken)
                        } else {
                            createPlaylist(name)
                        }
                    })
        }
    }

    companion object {
        private const val TITLE = "title"
        private const val EXTRA_COUNT = "count"
        private const val EXTRA_INIT_TITLE = "init_title"

        private const val REQUEST_CODE = 364

        /**
         * type selects one of the six layouts handled in onViewCreated; a null initTitle leaves
         * the field empty.
         */
        fun newInstance(
                type: Int,
                initTitle: String? = null,
                plsCount: Int = 0
        ): NewPlaylistDialog =
                NewPlaylistDialog().putArgs {
                    putInt(TITLE, type)
                    putString(EXTRA_INIT_TITLE, initTitle)
                    putInt(EXTRA_COUNT, plsCount)
                }
    }
}
