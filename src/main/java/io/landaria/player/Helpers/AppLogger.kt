/*
 * Process-wide logging facade that forwards each call to the Logger installed through setLogger
 * and tags every message with one fixed tag.
 */
package io.landaria.player.Helpers

import io.landaria.player.logging.Logger

object AppLogger {
    private val TAG = "splayer"
    /**
     * Null until setLogger runs; every method except warn uses !! and throws NullPointerException
     * if called before that, while warn then does nothing.
     */
    private var logger: Logger? = null

    fun setLogger(logger: Logger) {
        this.logger = logger
    }

    fun debug(value: String) {
        logger!!.debug(TAG, value)
    }

    fun logArgs(format: String, vararg args: Any?) {
        logger!!.logArgs(TAG, format, *args)
    }

    fun error(format: String, e: Throwable) {
        logger!!.error(TAG, format, e)
    }

    fun logException(e: Throwable) {
        logger!!.logException(TAG, e)
    }

    fun info(value: String) {
        logger!!.info(TAG, value)
    }

    fun warn(value: String) {
        logger?.warn(TAG, value)
    }

    fun verbose(value: String) {
        logger!!.verbose(TAG, value)
    }
}
