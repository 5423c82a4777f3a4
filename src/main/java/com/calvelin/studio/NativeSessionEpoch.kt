package com.calvelin.studio

/**
 * Epoch counter: an action passed to commit runs only if no close happened
 * since the epoch was captured.
 */
class NativeSessionEpoch {
    private val lock = Any()
    private var value = 0L

    fun capture(): Long = synchronized(lock) { value }

    /**
     * The action runs under the lock, so a close cannot slip between the check and the action.
     */
    fun <T> commit(expected: Long, action: () -> T): T = synchronized(lock) {
        if (expected != value) throw IllegalStateException("Entrada cancelada.")
        action()
    }

    fun close(action: () -> Unit) = synchronized(lock) {
        // Bumping the value first makes every epoch captured earlier fail in commit.
        value += 1
        action()
    }
}
