package io.landaria.player.Activities

/**
 * Why the site did not confirm a theme purchase: a message, the failure behind it, or both.
 */
class CheckSiteException(message: String?, cause: Throwable?) : Exception(message, cause)
