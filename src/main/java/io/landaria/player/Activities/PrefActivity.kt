package io.landaria.player.Activities

import android.app.Activity
import android.os.Bundle
import io.landaria.player.R
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Utils.ResourceUtils

/**
 * The settings screen (menu item R.id.settings): hosts PrefFragment in the main layout.
 */
class PrefActivity : CoverActivity() {

    override fun initActivity(savedInstanceState: Bundle?) {
        super.initActivity(savedInstanceState)
        // After a restore the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.contentFrame, PrefFragment()).commit()
        }
        setResult(Activity.RESULT_OK)
        setTitleAndIcon(getString(R.string.settings), R.attr.ic_action_settings, true)
    }

    /**
     * Re-applies the current track's colour after the colour settings changed (updateColors has
     * rebuilt the colour lists) and tells the colour listeners.
     */
    fun refreshColors() {
        loadCurrentCover()
    }

    /**
     * Coloured themes tint the check boxes of the settings rows with the current colour.
     */
    fun shouldColorCheckbox(): Boolean = ResourceUtils.resolveBooleanAttr(R.attr.isColoredTheme, this)
}
