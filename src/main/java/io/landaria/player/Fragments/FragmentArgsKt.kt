/*
 * Fills a fragment's arguments Bundle in place, creating and attaching one only when absent, and
 * returns the fragment.
 */
package io.landaria.player.Fragments

import android.os.Bundle
import androidx.fragment.app.Fragment

fun <T : Fragment> T.putArgs(block: Bundle.() -> Unit): T {
    val mustSetArgs = arguments == null
    val bundle = if (mustSetArgs) Bundle() else arguments!!
    bundle.block()
    if (mustSetArgs)
        arguments = bundle
    return this
}
