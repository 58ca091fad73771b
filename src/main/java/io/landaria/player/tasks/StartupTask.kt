package io.landaria.player.tasks

/**
 * A piece of work that start-up creates once and runs later (App keeps the crash reporter's one).
 */
interface StartupTask {
    fun execute()
}
