/*
 * Reads the state on each call: a nullable BarPlace for ids 0 and 1, otherwise a Number converted
 * to Int.
 */
package app.galrator.android.ui

import androidx.compose.runtime.State

internal class StateReader(private val state: State<*>, private val id: Int) :
    Function0<Any?> {
    override fun invoke(): Any? {
        return when (id) {
            0 -> state.value as BarPlace?
            1 -> state.value as BarPlace?
            else -> (state.value as Number).toInt()
        }
    }
}
