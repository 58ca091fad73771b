/*
 * Adds a search field to a toolbar and manages its end icons, voice input and forwarding of text
 * changes. The constructor inflates the layout, attaches it to the toolbar and registers itself as
 * text watcher and drawable click listener. afterTextChanged refreshes the icons and notifies the
 * optional listener. Tapping the right icon launches speech recognition when the field is empty
 * and clears it otherwise. The host activity must route results to handleActivityResult so the
 * recognized phrase reaches the field. detach removes the field from the toolbar.
 */
package io.landaria.player.Helpers

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.inflateView
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.StoreIntents
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Views.ClickDrawEditText

class SearchController(private val toolbar: Toolbar,
                       private val activity: AbsMainActivity
) : ActivityResultHandler, ClickDrawEditText.DrawableClickListener, TextWatcher {

    private var textListener: ((Editable) -> Unit)? = null
    private val containerSearch: ViewGroup
    val editText: ClickDrawEditText

    init {
        containerSearch = activity.inflateView(R.layout.search_layout) as ViewGroup
        editText = containerSearch.findViewById(R.id.editSearch)
        // updateDrawables reads text through editText, so editText must already be assigned here.
        updateDrawables(ResourceUtils.isTablet())
        editText.addTextChangedListener(this)
        editText.setDrawableClickListener(this)

        // Uses a fixed width when the search results feature is available; otherwise the field
        // fills the toolbar.
        val width = if (SearchResultFragment.isFeatureAvailable)
            activity.resources.getDimensionPixelSize(R.dimen.search_text_width)
        else ViewGroup.LayoutParams.MATCH_PARENT
        val params = Toolbar.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT

        toolbar.addView(containerSearch, params)
    }

    private fun updateDrawables(tablet: Boolean) {
        // The right icon follows the same rule as startVoiceOrClear: speech icon for empty text,
        // close icon once anything is typed.
        val right = if (text.isEmpty()) {
            ResourceUtils.resolveAttributeResourceId(R.attr.iconSpeach, activity)
        } else {
            ResourceUtils.resolveAttributeResourceId(R.attr.iconClose, activity)
        }
        // The left search icon always shows on tablets and elsewhere only while the activity does
        // not hide it; 0 means no drawable.
        val left = if (tablet || !activity.isSearchIconHidden()) {
            ResourceUtils.resolveAttributeResourceId(R.attr.iconSearch, activity)
        } else 0
        editText.setCompoundDrawablesWithIntrinsicBounds(left, 0, right, 0)
    }

    private fun startVoiceOrClear() {
        if (TextUtils.isEmpty(editText.text)) {
            try {
                val intent = StoreIntents.createSpeechIntent("Say something")
                // Request code 174 must match the check in handleActivityResult.
                activity.startActivityForResult(intent, 174)
            } catch (e: Exception) {
                ToastHelper.showResource(R.string.no_speech_support)
            }
        } else {
            // Clearing triggers afterTextChanged, which switches the icon back to speech and
            // notifies the listener.
            editText.setText("")
        }
    }

    fun detach() {
        toolbar.removeView(containerSearch)
    }

    override fun onDrawableClick(position: ClickDrawEditText.DrawableClickListener.DrawablePosition?) {
        // Taps on the left icon are ignored.
        if (position == ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT) {
            startVoiceOrClear()
        }
    }

    fun setText(s: String?) = editText.setText(s)

    fun setTextListener(listener: ((Editable) -> Unit)?) {
        textListener = listener
    }

    /**
     * Consumes request 174 whatever the result code; only RESULT_OK with at least one result
     * changes the text, and only the first match is used.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        // 174 is the request code of the speech recognition activity
        if (requestCode == 174) {
            if (resultCode == Activity.RESULT_OK) {
                val results = intent!!.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS)
                if (results != null && results.size > 0) {
                    // setText fires afterTextChanged, so the listener also sees the recognized
                    // text.
                    editText.setText(results[0])
                }
            }
            return true
        }
        return false
    }

    /**
     * Runs on every change, including programmatic setText calls.
     */
    override fun afterTextChanged(s: Editable) {
        updateDrawables(ResourceUtils.isTablet())
        textListener?.let { it(s) }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * A getter rather than a stored value, so it is usable during construction although declared
     * after init.
     */
    val text: String
        get() = editText.text.toString()

    fun showKeyboard() {
        AbsListFragment.showKeyboard(editText)
    }

    fun hideKeyboard() {
        AbsListFragment.hideKeyboard(editText)
    }
}
