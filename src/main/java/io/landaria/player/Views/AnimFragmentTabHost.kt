package io.landaria.player.Views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.FragmentTabHost
import io.landaria.player.R

/**
 * FragmentTabHost of the equalizer screen.
 */
class AnimFragmentTabHost @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FragmentTabHost(context, attrs) {

    /**
     * Tab i's icon gets icons[i] as its background (selectors follow the selected tab); icons
     * beyond the tab count are not used.
     */
    fun setTabIcons(vararg icons: Int) {
        for (i in 0 until minOf(icons.size, tabWidget.tabCount)) {
            tabWidget.getChildTabViewAt(i).findViewById<View>(R.id.im_th_item)?.setBackgroundResource(icons[i])
        }
    }
}
