package io.landaria.player.i

import android.content.Context
import io.landaria.player.logging.Logger
import io.landaria.player.tasks.StartupTask

/**
 * What start-up takes from a crash-handling module: the uncaught-exception handler, the logger
 * behind AppLogger and the reporter task.
 */
interface CrashHandlerModule {
    fun getUncaughtHandler(context: Context): Thread.UncaughtExceptionHandler?
    fun createLogger(): Logger
    fun createReporter(context: Context): StartupTask
}
