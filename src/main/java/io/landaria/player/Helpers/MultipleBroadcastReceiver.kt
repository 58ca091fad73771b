package io.landaria.player.Helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * One registered receiver serving several callbacks, each for its own actions. Register it with
 * filter after adding the callbacks.
 */
class MultipleBroadcastReceiver : BroadcastReceiver() {
    private val callbacks = ArrayList<Pair<Array<out String>, (Intent) -> Unit>>()

    fun addReceiver(callback: (Intent) -> Unit, vararg actions: String) {
        callbacks.add(actions to callback)
    }

    val filter: IntentFilter
        get() = IntentFilter().apply { callbacks.forEach { (actions, _) -> actions.forEach { addAction(it) } } }

    override fun onReceive(context: Context, intent: Intent) {
        callbacks.filter { intent.action in it.first }.forEach { it.second(intent) }
    }
}
