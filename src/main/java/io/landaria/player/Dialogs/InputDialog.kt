/*
 * Shows a text-entry dialog whose title, hint, starting text and optional left-button label come
 * from the arguments bundle that newInstance builds. The save button and the keyboard actions Go,
 * Search, Done and Next all call submitInput. That method asks the InputListener to validate the
 * text, then saves and dismisses, or shows the returned error as a toast. The right drawable of
 * the edit box starts speech recognition, and the first phrase recognized replaces the text in
 * onActivityResult. setInputListener must be called before any submit or left-button click,
 * because listener is read with !!.
 */
package io.landaria.player.Dialogs

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.ColorFilter
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.StoreIntents
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Views.ClickDrawEditText

class InputDialog : BaseColoredDialog(), View.OnClickListener {
    /**
     * validate returns null for acceptable input or an error message to show. save is called only
     * after a null validation, and canDismiss decides whether the left button closes the dialog.
     */
    interface InputListener {
        fun validate(input: String): String?
        fun save(input: String)
        fun canDismiss(): Boolean
    }

    /**
     * Assigned in onViewCreated and then read with !!, so every method that uses it needs the view
     * to exist first.
     */
    private var editText: ClickDrawEditText? = null
    private lateinit var saveButton: View
    private var listener: InputListener? = null

    override val layoutId: Int
        get() = R.layout.dialog_input

    /**
     * If validate returns "Name is empty", that text is toasted and the dialog stays open. If it
     * returns null, save receives the same string and the dialog closes.
     */
    private fun submitInput() {
        val input = editText!!.text.toString()
        val error = listener!!.validate(input)
        if (error == null) {
            listener!!.save(input)
            dismiss()
        } else {
            ToastHelper.showText(error)
        }
    }

    override fun getFixedWidth() = resources.getDimensionPixelSize(R.dimen.dialog_list_width)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result of the speech recognition started from the right drawable
        if (resultCode == Activity.RESULT_OK && requestCode == 364) {
            // Both the intent and its results extra are asserted non-null. An empty list leaves
            // the current text unchanged.
            val result = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)!!
            if (result.size > 0) {
                editText!!.setText(result[0])
            }
        }
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        // The save button background is tinted only in the colored theme. A button with no
        // background is skipped.
        if (coloredTheme) {
            val background = saveButton.background
            background?.colorFilter = colorFilter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titleText = view.findViewById<TextView>(R.id.title)!!
        editText = view.findViewById<ClickDrawEditText>(R.id.input_box)
        titleText.text = arguments!!.getString("title")
        editText!!.hint = arguments!!.getString("hint")
        // The starting text is applied only on first creation, so text the view restores after
        // recreation is not overwritten.
        if (savedInstanceState == null) {
            editText!!.setText(arguments!!.getString("text"))
        }
        // A mic icon, resolved from the theme attribute, goes in the right position only. Zero for
        // left, top and bottom means no drawable there.
        editText!!.setCompoundDrawablesWithIntrinsicBounds(
            0, 0, ResourceUtils.resolveAttributeResourceId(R.attr.mic, activity!!), 0
        )
        saveButton = view.findViewById(R.id.buttonSaveNewDialog)!!
        saveButton.setOnClickListener(this)
        editText!!.setDrawableClickListener(object : ClickDrawEditText.DrawableClickListener {
            override fun onDrawableClick(target: ClickDrawEditText.DrawableClickListener.DrawablePosition) {
                if (target == ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT) {
                    try {
                        // The same request code is checked in onActivityResult. Any exception,
                        // such as no app handling the speech intent, shows the not-supported toast
                        // instead.
                        startActivityForResult(
                            StoreIntents.createSpeechIntent("Say something..."),
                            364
                        )
                    } catch (e: Exception) {
                        ToastHelper.showResource(R.string.speech_not_supported)
                    }
                }
            }
        })
        editText!!.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT
            ) {
                submitInput()
                // Returning true consumes the action, so the keyboard does not also perform its
                // default, such as moving focus on Next.
                return@setOnEditorActionListener true
            }
            false
        }
        val leftButton = view.findViewById<TextView>(R.id.left_button)!!
        val leftText = arguments!!.getString("leftText")
        // A null or empty label clears the button text and attaches no click listener, so the
        // button does nothing.
        if (TextUtils.isEmpty(leftText)) {
            leftButton.text = null
        } else {
            val textContent = SpannableString(leftText)
            val textUnderline = UnderlineSpan()
            // The underline covers the whole label, from 0 to its length.
            textContent.setSpan(textUnderline, 0, leftText!!.length, 0)
            leftButton.text = textContent
            leftButton.setOnClickListener(this)
        }
    }

    fun setInputListener(inputListener: InputListener) {
        this.listener = inputListener
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonSaveNewDialog -> submitInput()
            // The left button closes the dialog only when the listener allows it.
            R.id.left_button -> if (listener!!.canDismiss()) {
                this@InputDialog.dismiss()
            }
        }
    }

    companion object {
        /**
         * Stores the four strings under fixed keys that onViewCreated reads back. leftText may be
         * null.
         */
        fun newInstance(
            hintText: String,
            title: String,
            text: String,
            leftText: String?
        ): InputDialog {
            val createFolderDialog = InputDialog()
            val data = Bundle()
            data.putString("hint", hintText)
            data.putString("title", title)
            data.putString("text", text)
            data.putString("leftText", leftText)
            createFolderDialog.arguments = data
            return createFolderDialog
        }

        /**
         * Returns true when Color.parseColor accepts the text. For example, "#FF0000" gives true,
         * while "abc" throws IllegalArgumentException and gives false.
         */
        fun isColor(text: String): Boolean {
            return try {
                Color.parseColor(text)
                true
            } catch (e: IllegalArgumentException) {
                false
            }
        }
    }
}
