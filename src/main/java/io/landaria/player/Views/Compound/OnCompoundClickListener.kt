package io.landaria.player.Views.Compound

/**
 * Gets the header clicks of a CompoundExpandable. Returning true consumes the click, so the view
 * neither expands nor collapses.
 */
interface OnCompoundClickListener {
    fun onClick(view: CompoundExpandable): Boolean
}
