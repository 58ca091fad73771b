package io.landaria.player.Activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import io.landaria.player.Styleables

abstract class SlidingMenuActivity : ThemedActivity() {

    private lateinit var mHelper: com.jeremyfeinstein.slidingmenu.lib.e.a_2

    fun getSlidingMenu(): SlidingMenu {
        return mHelper.a()
    }

    fun showMenu() {
        mHelper.b()
    }

    fun showContent() {
        mHelper.c()
    }

    fun toggleMenu() {
        mHelper.d()
    }

    fun setBehindContentView(v: View, params: ViewGroup.LayoutParams = ViewGroup.LayoutParams(-1, -1)) {
        mHelper.b(v, params)
    }

    fun setSlidingEnabled2(b: Boolean) {
        mHelper.a().a(b)
    }

    override fun <T : View?> findViewById(id: Int): T? {
        var v: View? = super.findViewById(id)
        if (v == null) {
            v = mHelper.a(id)
        }
        return v as T
    }

    fun setBehindLayout(id: Int) {
        val inflater = layoutInflater

        val v = inflater.inflate(id, null)
        setBehindContentView(v = v)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mHelper = com.jeremyfeinstein.slidingmenu.lib.e.a_2(this)
        mHelper.a(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        ensureDefaultTheme()
        super.onPostCreate(savedInstanceState)
        mHelper.b(savedInstanceState)
    }

    private fun ensureDefaultTheme() {
        val array = obtainStyledAttributes(Styleables.AppCompatTheme)
        if (!array.hasValue(115)) {
            setTheme(2131296642)
        }
        array.recycle()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mHelper.c(outState)
    }

    fun setBehindContentView(view: View) {
        setBehindContentView(v = view)
    }

    override fun setContentView(view: View) {
        setContentView(view, ViewGroup.LayoutParams(-1, -1))
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        super.setContentView(view, params)
        mHelper.a(view, params)
    }
}
