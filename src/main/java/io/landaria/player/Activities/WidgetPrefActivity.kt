/*
 * Builds the style screen of one widget kind, which the subclass names. WidgetPrefData loads that
 * kind's settings from the app preferences, and StyleRows adds controls that write each change
 * straight into the data's public fields by reflection. Nothing reaches the preferences until the
 * save button runs save, which stores the data, asks the widgets to refresh and closes the screen.
 * StyleRows also serves the notification screen, so every field name it builds, such as textLine0,
 * must exist on whichever data object it is given.
 */
package io.landaria.player.Activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.landaria.player.App
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Dialogs.ColorPickerDialog
import io.landaria.player.Helpers.WidgetHelper
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ResourceUtils

/**
 * Style screen of one home-screen widget kind (opened by the widget's settings button): cover,
 * colours and, per text line, what it shows and how.
 */
abstract class WidgetPrefActivity : AppCompatActivity() {
    /**
     * Each subclass supplies this name; it selects which stored settings are loaded and is handed
     * to the widget updater on save.
     */
    abstract val widgetName: String

    protected lateinit var data: WidgetPrefData
    protected lateinit var rows: StyleRows
    lateinit var checkCover: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come first, because every row built below reads its starting value from data.
        data = WidgetPrefData(App.preferences, widgetName)
        val root = StyleRows.createRoot(this)
        // rows must exist before initButtons runs, since that method adds its colour buttons
        // through it.
        rows = StyleRows(this, root, data)
        initButtons(root)
        // The 4x2 kind gets five text lines, kinds with text settings get three, and the rest get
        // two; line i uses colour field textColor$i.
        val lines = if (WidgetPrefData.isWidget4x2(widgetName)) 5 else if (WidgetPrefData.hasTextSettings(widgetName)) 3 else 2
        for (i in 0 until lines) rows.addLine(i, "textColor$i")
        rows.addSaveButton { save() }
    }

    /**
     * Subclasses may override this; it runs after data and rows are set and before the text lines,
     * so its controls appear above them. The cast relies on the root made by StyleRows.createRoot,
     * which is a LinearLayout.
     */
    open fun initButtons(view: View) {
        checkCover = CheckBox(this).apply {
            setText(R.string.style_show_cover)
            isChecked = data.coverShow
            // The box is checked before its listener is attached, so setting the start value
            // writes nothing back.
            setOnCheckedChangeListener { _, checked -> data.coverShow = checked }
        }
        (view as LinearLayout).addView(checkCover)
        rows.addColorButton(R.string.style_background, "background")
        rows.addColorButton(R.string.style_icons, "icons")
        rows.addColorButton(R.string.style_art_color, "artColor")
    }

    private fun save() {
        data.save(App.preferences)
        // With the service running, its widget updater is told which kind changed and the update
        // action is broadcast; otherwise WidgetHelper updates the widgets.
        if (PlayingService.isRunning) {
            PlayingService.instance.getWidgetUpdater().onWidgetNameChanged(widgetName)
            sendBroadcast(Intent("io.landaria.player.action.update_widget"))
        } else {
            WidgetHelper.updateWidgetOnly(this)
        }
        finish()
    }
}

/**
 * The rows of a widget or notification style screen. Values are the public fields textLineN,
 * textSizeN, textBoldN, textItalicN, textFontN and a colour field of data (WidgetPrefData or
 * NotifPrefData).
 */
class StyleRows(private val activity: AppCompatActivity, private val root: LinearLayout, private val data: Any) :
        ColorPickerDialog.OnColorSelectedListener {
    /**
     * A pair's position in this list is the dialog id of its picker, so onColorSelected can find
     * the button and field again.
     */
    private val colorFields = ArrayList<Pair<Button, String>>()

    /**
     * Looks up a public field by exact name on the runtime class of data; a misspelt or non-public
     * name makes getField throw NoSuchFieldException.
     */
    private fun field(name: String) = data.javaClass.getField(name)

    fun addColorButton(title: Int, fieldName: String) {
        val button = Button(activity)
        button.setText(title)
        button.setBackgroundColor(field(fieldName).getInt(data))
        val dialogId = colorFields.size
        colorFields.add(button to fieldName)
        button.setOnClickListener {
            // The picker opens with the field's current value, not the one the button showed when
            // it was made.
            val dialog = ColorPickerDialog.newInstance(field(fieldName).getInt(data), dialogId, true)
            dialog.setOnColorSelectedListener(this)
            dialog.showDialog(activity.supportFragmentManager, "ColorPickerDialog")
        }
        root.addView(button)
    }

    override fun onColorSelected(color: Int, hexStr: String, dialogId: Int) {
        val (button, fieldName) = colorFields[dialogId]
        field(fieldName).setInt(data, color)
        button.setBackgroundColor(color)
    }

    private fun spinner(entries: Int, fieldName: String): Spinner {
        val spinner = Spinner(activity)
        val adapter = ArrayAdapter.createFromResource(activity, entries, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // A stored index outside the entries is clamped; for example, 9 with 5 entries selects 4.
        spinner.setSelection(field(fieldName).getInt(data).coerceIn(0, adapter.count - 1))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner position itself is stored, so the order of the array resource gives
                // the stored int its meaning.
                field(fieldName).setInt(data, position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        return spinner
    }

    private fun checkBox(title: Int, fieldName: String) = CheckBox(activity).apply {
        setText(title)
        isChecked = field(fieldName).getBoolean(data)
        // As with the cover box, the start value is set before the listener, so building the row
        // writes nothing.
        setOnCheckedChangeListener { _, checked -> field(fieldName).setBoolean(data, checked) }
    }

    /**
     * Line i: content, font, size (0..10, added to each widget's base size), colour, bold, italic.
     */
    fun addLine(i: Int, colorField: String) {
        root.addView(TextView(activity).apply { text = activity.getString(R.string.style_line, i + 1) })
        root.addView(spinner(R.array.style_lines, "textLine$i"))
        root.addView(spinner(R.array.style_fonts, "textFont$i"))
        root.addView(TextView(activity).apply { setText(R.string.style_size) })
        root.addView(SeekBar(activity).apply {
            max = 10
            // Set before the listener is attached, so showing the stored size writes nothing back.
            progress = field("textSize$i").getInt(data)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    field("textSize$i").setInt(data, progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        })
        addColorButton(R.string.style_text_color, colorField)
        root.addView(checkBox(R.string.style_bold, "textBold$i"))
        root.addView(checkBox(R.string.style_italic, "textItalic$i"))
    }

    fun addSaveButton(onSave: () -> Unit) {
        root.addView(Button(activity).apply {
            setText(R.string.save)
            setOnClickListener { onSave() }
        })
    }

    companion object {
        /**
         * Sets a scrolling vertical list as the activity's content and returns the list.
         */
        fun createRoot(activity: AppCompatActivity): LinearLayout {
            val root = LinearLayout(activity)
            root.orientation = LinearLayout.VERTICAL
            // 16 dp of padding on every side, converted to pixels.
            val padding = ResourceUtils.dpToPxInt(16)
            root.setPadding(padding, padding, padding, padding)
            // The ScrollView becomes the content view, so the rows can grow taller than the
            // screen.
            activity.setContentView(ScrollView(activity).apply { addView(root) })
            return root
        }
    }
}
