/*
 * Activity base that combines the themed activity with a sliding menu drawn behind the main
 * content, through one SlidingActivityHelper. The helper is created in onCreate and must exist
 * before any other member runs, since every menu call, view lookup and setContentView goes through
 * it. Content views are given to the helper as the "above" view and behind views as the menu. The
 * helper is then finished in onPostCreate and saves its state with the activity.
 */
package io.landaria.player.Activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper
import io.landaria.player.R

abstract class SlidingMenuActivity : ThemedActivity() {

    /**
     * lateinit, so any use before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var mHelper: SlidingActivityHelper

    val slidingMenu: SlidingMenu
        get() = mHelper.slidingMenu

    fun showMenu() {
        mHelper.showMenu()
    }

    fun showContent() {
        mHelper.showContent()
    }

    fun toggleMenu() {
        mHelper.toggle()
    }

    /**
     * The -1 values are MATCH_PARENT, so the menu fills the behind area by default.
     */
    fun setBehindContentView(v: View, params: ViewGroup.LayoutParams = ViewGroup.LayoutParams(-1, -1)) {
        mHelper.setBehindContentView(v, params)
    }

    fun setSlidingEnabled(b: Boolean) {
        mHelper.slidingMenu.isSlidingEnabled = b
    }

    /**
     * Searches the activity's own views first, then the behind menu's views, so menu views can be
     * found by id too; the result is cast unchecked to T.
     */
    override fun <T : View?> findViewById(id: Int): T? {
        var v: View? = super.findViewById(id)
        if (v == null) {
            v = mHelper.findViewById(id)
        }
        return v as T
    }

    fun setBehindLayout(id: Int) {
        val inflater = layoutInflater

        // Inflated with a null parent, so the layout's own root layout params are dropped and
        // replaced by the defaults.
        val v = inflater.inflate(id, null)
        setBehindContentView(v = v)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before any setContentView in a subclass, because setContentView registers the
        // view with this helper.
        mHelper = SlidingActivityHelper(this)
        mHelper.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        ensureDefaultTheme()
        super.onPostCreate(savedInstanceState)
        mHelper.onPostCreate(savedInstanceState)
    }

    private fun ensureDefaultTheme() {
        val array = obtainStyledAttributes(R.styleable.AppCompatTheme)
        if (!array.hasValue(115)) {
            setTheme(2131296642)
        }
        // The styled attribute array must be recycled after reading.
        array.recycle()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mHelper.onSaveInstanceState(outState)
    }

    fun setBehindContentView(view: View) {
        setBehindContentView(v = view)
    }

    override fun setContentView(layoutResID: Int) {
        // Goes through the View overload, so every content view is registered with the helper and
        // sized MATCH_PARENT.
        setContentView(layoutInflater.inflate(layoutResID, null))
    }

    override fun setContentView(view: View) {
        setContentView(view, ViewGroup.LayoutParams(-1, -1))
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        super.setContentView(view, params)
        mHelper.registerAboveContentView(view, params)
    }
}
