/*
 * A log sink whose implementations write the six log methods; the remaining members are default
 * shorthands that forward to them, so an implementation only has to supply those six.
 */
package io.landaria.player.logging

/**
 * The sink behind AppLogger. Implementations write the log* members; the short forms AppLogger
 * calls forward to them.
 */
interface Logger {
    fun logEvent(tag: String, name: String, vararg args: Any?)
    fun logThrowable(tag: String, e: Throwable)
    fun logError(tag: String, name: String, e: Throwable)
    fun logDebug(tag: String, name: String, vararg args: Any?)
    fun logWarning(tag: String, name: String, vararg args: Any?)
    fun logInfo(tag: String, name: String, vararg args: Any?)

    fun debug(tag: String, value: String) = logDebug(tag, value)
    fun info(tag: String, value: String) = logInfo(tag, value)
    fun warn(tag: String, value: String) = logWarning(tag, value)
    /**
     * There is no separate verbose level; verbose lines go out as debug.
     */
    fun verbose(tag: String, value: String) = logDebug(tag, value)
    fun error(tag: String, value: String, e: Throwable) = logError(tag, value, e)
    fun logException(tag: String, e: Throwable) = logThrowable(tag, e)
    /**
     * The format string becomes the event name, and args are spread as its arguments.
     */
    fun logArgs(tag: String, format: String, vararg args: Any?) = logEvent(tag, format, *args)
}
