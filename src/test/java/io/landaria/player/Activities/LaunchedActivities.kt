package io.landaria.player.Activities

import android.app.Activity
import android.content.Intent
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * Starts activities for a test and destroys them after it, so they stop listening to the event bus,
 * the service and their receivers before the next test runs in the same process.
 */
class LaunchedActivities : ExternalResource() {
    private val started = mutableListOf<ActivityController<*>>()

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
            Robolectric.buildActivity(type, intent).setup().also { started += it }

    override fun after() = started.asReversed().forEach { it.pause().stop().destroy() }
}
