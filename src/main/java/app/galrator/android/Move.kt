/*
 * Whether this install is taking over the library of the other install (MOVING_IN), has handed its
 * own over (MOVED_OUT), or neither (NONE). GalratorApp decides the state at launch; Progress holds
 * the byte counters a running move fills and the move screen reads.
 */
package app.galrator.android

object Move {
    enum class State { NONE, MOVED_OUT, MOVING_IN }

    @Volatile
    var state = State.NONE

    /** Bytes to copy and bytes copied so far; written by the move, read by the screen. */
    class Progress {
        @Volatile var total = 0L
        @Volatile var done = 0L
    }
}
