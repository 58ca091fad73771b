/*
 * Carries a success flag and, optionally, the throwable behind a failure.
 */
package io.landaria.player.Datas.v

class ErrorResult constructor(
        val isSuccess: Boolean,
        val error: Throwable? = null)
