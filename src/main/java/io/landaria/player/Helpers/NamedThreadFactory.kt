/*
 * Creates threads for executors and names them "pool-N-thread-M". N counts factories across the
 * process and M counts threads within one factory, both starting at 1. Every thread is a daemon at
 * maximum priority, in the security manager's thread group if one is installed, otherwise in the
 * creating thread's group.
 */
package io.landaria.player.Helpers

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedThreadFactory : ThreadFactory {
    companion object ThreadFactoryCompanion {
        private val poolCounter = AtomicInteger(1)
    }

    private val threadCounter = AtomicInteger(1)

    private val threadGroup: ThreadGroup
    private val namePrefix: String

    init {
        val securityManager = System.getSecurityManager()

        threadGroup = if (securityManager != null) {
            securityManager.threadGroup
        } else {
            Thread.currentThread().threadGroup
        }
        namePrefix = "pool-" + poolCounter.getAndIncrement() +
                "-thread-"
    }

    override fun newThread(runnable: Runnable): Thread {
        // A stack size of 0 leaves the platform default. Daemon threads do not keep the JVM alive.
        return Thread(threadGroup, runnable,
                namePrefix + threadCounter.andIncrement,
                0).apply {
            if (!isDaemon) {
                isDaemon = true
            }
            if (priority != Thread.MAX_PRIORITY) {
                priority = Thread.MAX_PRIORITY
            }
        }
    }
}
